// Stands in for com.inet.jortho.SpellChecker (JOrtho under its original package): a bridge to io.github.geniot.jortho, the same library on Maven Central.
package com.inet.jortho;

import java.util.Locale;

/**
 * Hands on to io.github.geniot.jortho.SpellChecker.
 */
public class SpellChecker {

    private SpellChecker() {
    }

    /**
     * Makes the dictionary of locale the active one.
     * @throws IllegalArgumentException if no dictionary is registered for locale
     */
    public static void setCurrentLocale(Locale locale) {
        io.github.geniot.jortho.SpellChecker.setCurrentLocale(locale);
    }
}
