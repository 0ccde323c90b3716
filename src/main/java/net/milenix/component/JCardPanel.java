/*
 * Panel whose CardLayout shows one child at a time. Each added child is tagged with its layout key
 * in a client property, and setSelectedCard reads that tag to switch the layout and fires a
 * selectedCard property change.
 */
package net.milenix.component;

import java.awt.CardLayout;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class JCardPanel extends JPanel {
    /**
     * Field initializers run after super(new CardLayout()), so getLayout() here returns that
     * layout.
     */
    private final CardLayout cardLayout = (CardLayout)getLayout();
    private JComponent selectedCard;
    private static final String CARD_KEY = "cardKey";

    public JCardPanel() {
        super(new CardLayout());
    }

    @Override
    protected void addImpl(Component comp, Object constraints, int index) {
        String cardKey = "";
        if (constraints instanceof String) {
            cardKey = (String)constraints;
        }
        else {
            // Without a string constraint, the child's identity hash serves as its layout key.
            cardKey = String.valueOf(System.identityHashCode(comp));
        }
        ((JComponent)comp).putClientProperty(CARD_KEY, cardKey);
        super.addImpl(comp, cardKey, index);
        // The first card added becomes the selected one.
        if (getComponentCount() == 1) setSelectedCard((JComponent)comp);
    }

    @Override
    public void remove(Component comp) {
        super.remove(comp);
        if (selectedCard == comp) selectedCard = null;
    }

    public JComponent getSelectedCard() {
        return selectedCard;
    }

    public void setSelectedCard(JComponent card) {
        String cardKey = (String)card.getClientProperty(CARD_KEY);
        // Only children added through addImpl carry the key.
        if (cardKey == null) throw new IllegalArgumentException("Component not added earlier");
        JComponent oldCard = selectedCard;
        cardLayout.show(this, cardKey);
        selectedCard = card;
        firePropertyChange("selectedCard", oldCard, card);
    }
}
