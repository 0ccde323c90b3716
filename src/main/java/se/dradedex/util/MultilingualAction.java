package se.dradedex.util;

import javax.swing.AbstractAction;

/**
 * An action that derives its name itself, in languageUpdated().
 */
public abstract class MultilingualAction extends AbstractAction implements Multilingual {
}
