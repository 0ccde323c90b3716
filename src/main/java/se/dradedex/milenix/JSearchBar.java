/*
 * Search overlay for the main window: a large text field whose SearchSupport offers matches from
 * settings windows, projects and, optionally, album objects. The bar closes when the field loses
 * focus or Escape is pressed, and an accepted result runs only after the bar has closed.
 */
package se.dradedex.milenix;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import se.dradedex.component.JIconTextField;
import se.dradedex.component.JModalPanel;
import se.dradedex.component.search.AlbumObjectTarget;
import se.dradedex.component.search.ProjectTarget;
import se.dradedex.component.search.SearchSupport;
import se.dradedex.component.search.Target;
import se.dradedex.component.search.UITarget;
import se.dradedex.util.LambdaAction;

public class JSearchBar extends JModalPanel<MileNixFrame> {

    private JIconTextField searchField;
    private SearchSupport searchSupport;

    public JSearchBar(MileNixFrame window) {
        super(window);
        searchField = new JIconTextField(16);
        searchField.setIcon(Icons.toolbar("btn-view"));
        searchField.setFont(searchField.getFont().deriveFont(20f));
        searchField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                close();
            }
        });
        // Escape closes the bar through the field's keymap.
        searchField.getKeymap().addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), new LambdaAction<>(() -> close()));
        searchSupport = new SearchSupport(searchField) {
            @Override
            protected void acceptedListItem(InputEvent ie, Target selected) {
                JSearchBar.this.close();
                SwingUtilities.invokeLater(() -> {
                    // Defer action until after closing
                    super.acceptedListItem(ie, selected);
                });
            }
        };
        add(searchField);
        validate();
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            searchSupport.setProviders(new ArrayList<>());
            searchSupport.addProvider(new UITarget.Provider(window.mainSettingsPanel));
            searchSupport.addProvider(new UITarget.Provider(window.settingsWindow));
            searchSupport.addProvider(new UITarget.Provider(window.preferencesWindow));
            searchSupport.addProvider(new UITarget.Provider(window.shareWindow));
            searchSupport.addProvider(new UITarget.Provider(window.publishWizard));
            searchSupport.addProvider(new ProjectTarget.Provider());
            if (Config.getConfig().isIndexAlbumObjects()) {
                // Opt-in
                searchSupport.addProvider(new AlbumObjectTarget.Provider());
            }
            searchField.requestFocusInWindow();
        }
    }

}
