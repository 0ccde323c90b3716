/*
 * Renders RemoteFSNode cells in a JTree, so every value passed to it must be a RemoteFSNode. A
 * cell gets a tooltip built from file counts or byte size, and a base icon chosen in order of
 * root, album, leaf, expanded and collapsed. Link, lock and web-root badges are then drawn onto a
 * new image around that icon. isAlbum and isPasswordProtected are asked for each painted cell, so
 * the first paint of a node can reach the remote server.
 */
package se.dradedex.milenix;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;

import se.dradedex.util.DataSizeFormatter;

public class RemoteFSTreeCellRenderer extends DefaultTreeCellRenderer {

    /**
     * Only passed as the component argument to paintIcon when badges are drawn.
     */
    private Component comp = new JPanel();

    private Icon serverIcon = Icons.small("server");

    private Icon earthIcon = Icons.get("earth_mini", 10);

    private Icon linkIcon = Icons.tiny("link-windows");

    private Icon lockIcon = Icons.get("lock_mini", 14);

    private Icon albumIcon = Icons.small("book");

    private Icon nodeIcon = Icons.get("node", 14);

    /**
     * Compared by identity to mark the web root with the earth badge.
     */
    TreeNode webRootNode;

    private Icon rootIcon;

    /**
     * Smallest canvas for the earth badge, which is drawn at (7,7).
     */
    private final static int ICON_SIZE = 18;

    /** Creates a new instance of RemoteFSTreeCellRenderer */
    public RemoteFSTreeCellRenderer() {
        super();
        setRootIcon(serverIcon);
    }

    public void setWebRoot(TreeNode webRootNode) {
        this.webRootNode = webRootNode;
    }

    public TreeNode getWebRoot() {
        return webRootNode;
    }

    public void setRootIcon(Icon rootIcon) {
        this.rootIcon = rootIcon;
    }

    public Icon getRootIcon() {
        return rootIcon;
    }

    private ImageIcon addEarthIcon(Icon bgIcon) {
        // The canvas grows to at least 18 by 18, so a 16 by 16 icon becomes 18 by 18 with room for
        // the badge.
        BufferedImage bi = new BufferedImage(Math.max(bgIcon.getIconWidth(), ICON_SIZE), Math.max(bgIcon.getIconHeight(), ICON_SIZE),
                BufferedImage.TYPE_4BYTE_ABGR);
        Graphics g = bi.getGraphics();
        bgIcon.paintIcon(comp, g, 0, 0);
        earthIcon.paintIcon(comp, g, 7, 7);
        g.dispose();
        return new ImageIcon(bi);
    }

    private ImageIcon addLinkIcon(Icon bgIcon) {
        // The width is kept and the height is raised to at least 16, leaving room for the link
        // badge drawn at (0,7).
        BufferedImage bi = new BufferedImage(bgIcon.getIconWidth(), (bgIcon.getIconHeight() < 16 ? 16 : bgIcon.getIconHeight()), BufferedImage.TYPE_4BYTE_ABGR);
        Graphics g = bi.getGraphics();
        bgIcon.paintIcon(comp, g, 0, 0);
        linkIcon.paintIcon(comp, g, 0, 7);
        g.dispose();
        return new ImageIcon(bi);
    }

    private ImageIcon addLockIcon(Icon bgIcon) {
        BufferedImage bi = new BufferedImage(bgIcon.getIconWidth(), (bgIcon.getIconHeight() < 16 ? 16 : bgIcon.getIconHeight()), BufferedImage.TYPE_4BYTE_ABGR);
        Graphics g = bi.getGraphics();
        bgIcon.paintIcon(comp, g, 0, 0);
        lockIcon.paintIcon(comp, g, 3, 1);
        g.dispose();
        return new ImageIcon(bi);
    }

    @Override
    public Component getTreeCellRendererComponent(javax.swing.JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        String stringValue = tree.convertValueToText(value, sel, expanded, leaf, row, hasFocus);
        this.hasFocus = hasFocus;
        setText(stringValue);
        RemoteFSNode node = (RemoteFSNode) value;
        // Counts are only shown once children are loaded, so hovering never triggers a fetch here.
        // In advanced mode, where files are children, 5 children with 3 files read "3 files. 2
        // directories".
        if (node.areChildrenDefined()) {
            setToolTipText(node.getPlainFileCount() + " files. "
                    + (node.getChildCount() - node.getPlainFileCount()) + " directories");
        } else if (node.isLeaf()) {
            setToolTipText(node.getSize() + " bytes (" + DataSizeFormatter.formatBytes(node.getSize()) + ")");
        } else {
            setToolTipText(null);
        }
        if (sel) {
            setForeground(getTextSelectionColor());
        } else {
            setForeground(getTextNonSelectionColor());
        }
        if (!tree.isEnabled()) {
            setEnabled(false);
            // The root is tested before album, so the root never shows the album icon.
            if (node.isRoot()) {
                setDisabledIcon(getRootIcon());
            } else if (node.isAlbum()) {
                setDisabledIcon(albumIcon);
            } else if (leaf) {
                setDisabledIcon(getLeafIcon());
            } else if (expanded) {
                setDisabledIcon(getOpenIcon());
            } else {
                setDisabledIcon(getClosedIcon());
            }
            // Each badge wraps the image from the step before, so the badges stack in the order
            // link, lock, earth.
            if (node.isLink()) {
                setDisabledIcon(addLinkIcon(getDisabledIcon()));
            }
            if (node.isPasswordProtected()) {
                setDisabledIcon(addLockIcon(getDisabledIcon()));
            }
            if (node == webRootNode) {
                setDisabledIcon(addEarthIcon(getDisabledIcon()));
            }
        } else {
            setEnabled(true);
            if (node.isRoot()) {
                setIcon(getRootIcon());
            } else if (node.isAlbum()) {
                setIcon(albumIcon);
            } else if (leaf) {
                setIcon(getLeafIcon());
            } else if (expanded) {
                setIcon(getOpenIcon());
            } else {
                setIcon(getClosedIcon());
            }
            // Falls back to the node icon when the look and feel gives no icon. The disabled
            // branch has no such fallback.
            if (getIcon() == null) {
                setIcon(nodeIcon);
            }
            if (node.isLink()) {
                setIcon(addLinkIcon(getIcon()));
            }
            if (node.isPasswordProtected()) {
                setIcon(addLockIcon(getIcon()));
            }
            if (node == webRootNode) {
                setIcon(addEarthIcon(getIcon()));
            }
        }
        setComponentOrientation(tree.getComponentOrientation());
        // Stored for DefaultTreeCellRenderer's paint, which draws the selection background from
        // it.
        selected = sel;
        return this;
    }
}
