package se.dradedex.component;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.MutableComboBoxModel;

import se.dradedex.util.Item;

/**
 * Removes the named entries from a combo box (matched by their shown text, or an Item's value). A
 * removed entry that is selected stays, so a stored choice is still shown.
 */
public class ComboBoxFilter {

	private final Set<String> hidden;

	public ComboBoxFilter(JComboBox<?> combo, String... hiddenNames) {
		hidden = new HashSet<>(Arrays.asList(hiddenNames));
		// A model that cannot be changed is left as is. The hidden set is still filled, so
		// isHidden works.
		if (!(combo.getModel() instanceof MutableComboBoxModel)) {
			return;
		}
		MutableComboBoxModel<?> model = (MutableComboBoxModel<?>) combo.getModel();
		Object selected = model.getSelectedItem();
		// Walks backward so that removing index i leaves the indices still to visit unchanged.
		for (int i = model.getSize() - 1; i >= 0; i--) {
			Object element = model.getElementAt(i);
			// This is an identity comparison, so only the selected object itself is kept.
			if (isHidden(element) && element != selected) {
				model.removeElementAt(i);
			}
		}
	}

	public boolean isHidden(Object element) {
		if (element == null) {
			return false;
		}
		if (element instanceof Item && ((Item) element).value != null && hidden.contains(((Item) element).value.toString())) {
			return true;
		}
		return hidden.contains(element.toString());
	}
}
