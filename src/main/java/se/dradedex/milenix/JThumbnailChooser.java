/*
 * Shows a thumbnail of an album object's representing image, with previous and next buttons that
 * step through every displayable image under it. The shared root field is read by both actions and
 * by renderImage. setAlbumObject attaches a listener to the root, so any change to its
 * representing object or its children re-enables both buttons and redraws the thumbnail.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import se.dradedex.component.JPlainButton;

public class JThumbnailChooser extends JComponent {

	public static final int IMAGE_SIZE = 160;

	public static final int BORDER_SIZE = 10;

	/**
	 * Bounds passed to getRepresentingIcon, so thumbnails fit a 160 by 160 box.
	 */
	private static final Dimension imageBounds = new Dimension(IMAGE_SIZE, IMAGE_SIZE);

	private AlbumObject root;

	PropertyChangeListener representingAlbumObjectListener;

	JLabel imageLabel = new JLabel();

	/**
	 * Moves the root's representing object to the previous image in depth-first order. When there
	 * is none, the action disables itself; a successful move re-enables next.
	 */
	Action previousAction = new AbstractAction("", Icons.tiny("arrow-left")) {

		public void actionPerformed(ActionEvent e) {
			root.getChildren();
			AlbumObject rep = findClosestAlbumObject(root.getRepresentingAlbumObject(true), true);
			if (rep != null) {
				root.setRepresentingAlbumObject(rep);
				nextAction.setEnabled(true);
			} else {
				setEnabled(false);
			}
		}
	};

	Action nextAction = new AbstractAction("", Icons.tiny("arrow-right")) {

		public void actionPerformed(ActionEvent e) {
			root.getChildren();
			AlbumObject rep = findClosestAlbumObject(root.getRepresentingAlbumObject(true), false);
			if (rep != null) {
				root.setRepresentingAlbumObject(rep);
				previousAction.setEnabled(true);
			} else {
				setEnabled(false);
			}
		}
	};

	/**
	 * Starts empty: with a null root both actions are disabled and no image is drawn.
	 */
	public JThumbnailChooser() {
		init();
		setAlbumObject(null);
	}

	public JThumbnailChooser(AlbumObject root) {
		init();
		setAlbumObject(root);
		renderImage();
	}

	/**
	 * Builds the full ordered list on every call and returns the neighbour of rep by identity, or
	 * null. For the list [x, y, z], previous from y gives x and next from y gives z. Previous from
	 * x gives null because last is still unset, next from z gives null, and a rep not in the list
	 * gives null either way.
	 */
	private AlbumObject findClosestAlbumObject(AlbumObject rep, boolean previous) {
		List<AlbumObject> list = new java.util.LinkedList<>();
		buildList(root, list);
		AlbumObject last = null;
		boolean returnThis = false;
		for (AlbumObject ao : list) {
			if (returnThis) {
				return ao;
			}
			if (ao == rep) {
				if (previous) {
					return last;
				}
				returnThis = true;
			}
			last = ao;
		}
		return null;
	}

	/**
	 * Depth-first walk: folders are recursed into but never added, and non-folder items without a
	 * displayable image are skipped. For example, root [A(folder: x, y), z] yields [x, y, z].
	 */
	private void buildList(AlbumObject folder, List<AlbumObject> list) {
		List<AlbumObject> children = folder.getChildren();
		for (AlbumObject ao : children) {
			if (ao.isFolder()) {
				buildList(ao, list);
			} else if (ao.hasDisplayableImage()) {
				list.add(ao);
			}
		}
	}

	public void setAlbumObject(AlbumObject ao) {
		this.root = ao;
		// The IgnoreOrdering resource stays open while the children are checked and the listeners
		// are attached, and closes when the block ends.
		try (IgnoreOrdering _ignore = new IgnoreOrdering(ao)) {
			boolean hasChildren = (ao != null && ao.getChildren(false) != null);
			previousAction.setEnabled(hasChildren);
			nextAction.setEnabled(hasChildren);
			if (hasChildren) {
				renderImage();
				// One listener is kept and registered for both properties, so a change to either
				// redraws the thumbnail and re-enables both buttons.
				representingAlbumObjectListener = evt -> {
					previousAction.setEnabled(true);
					nextAction.setEnabled(true);
					renderImage();
				};
				root.addPropertyChangeListener("representingAlbumObject", representingAlbumObjectListener);
				root.addPropertyChangeListener("children", representingAlbumObjectListener);
			} else {
				representingAlbumObjectListener = null;
				imageLabel.setIcon(null);
			}
		}
	}

	public AlbumObject getAlbumObject() {
		return root;
	}

	private void renderImage() {
		try {
			// On an IOException the label shows "Broken" and keeps whatever icon it had before.
			AlbumObject rep = root.getRepresentingAlbumObject(true);
			if (rep != null) {
				imageLabel.setIcon(rep.getRepresentingIcon(imageBounds, false));
			} else {
				imageLabel.setIcon(null);
			}
		} catch (IOException ex){
			imageLabel.setText("Broken");
		}
	}

	private void init() {
		setLayout(new BorderLayout());        
        setOpaque(true);
        setBackground(MileNixColor.text);
        setBorder(BorderFactory.createLineBorder(Color.lightGray));

        // Matches IMAGE_SIZE, so the layout reserves the full thumbnail box even before an icon is
        // set.
        imageLabel.setPreferredSize(new Dimension(160, 160));
		imageLabel.setOpaque(true);
		imageLabel.setBackground(MileNixColor.text);
		imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
		JPanel imagePanel = new JPanel(new BorderLayout());
		imagePanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
		imagePanel.setBackground(MileNixColor.text);
		imagePanel.setOpaque(true);
		imagePanel.add(imageLabel, BorderLayout.CENTER);
		add(imagePanel, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel(new BorderLayout());
		buttonPanel.setBackground(MileNixColor.text);
		JPlainButton previousButton = new JPlainButton(previousAction);
		// The previous button gets 20 pixels of padding on its inner side and the next button 20
		// on its inner side, against 6 on the other sides, which separates the two arrows.
		previousButton.setRealBorder(BorderFactory.createEmptyBorder(6, 6, 6, 20));
		JPlainButton nextButton = new JPlainButton(nextAction);
		nextButton.setRealBorder(BorderFactory.createEmptyBorder(6, 20, 6, 6));
		buttonPanel.add(previousButton, BorderLayout.WEST);
		buttonPanel.add(nextButton, BorderLayout.EAST);
		add(buttonPanel, BorderLayout.SOUTH);
	}
}
