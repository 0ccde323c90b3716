/*
 * Swing tree node for a remote filesystem that fetches a directory's children lazily, on the first
 * call to getChildCount or getPlainFileCount, and keeps them until invalidate. In normal mode, the
 * "slides", "thumbs" and "res" subfolders are hidden and mark the node as an album, and plain
 * files are only counted. In advanced mode, plain files become leaf children and album detection
 * is off. A node's remote path is built from the tree path below the root, placed under the
 * context's base path. treePath maps such a slash path back onto tree nodes, loading children as
 * it goes.
 */
package se.dradedex.milenix;

import info.cqs.remotefs.RemoteFSBean;
import info.cqs.remotefs.RemoteFSException;
import info.cqs.remotefs.RemoteFile;

import java.awt.Cursor;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import se.dradedex.util.IO;

public class RemoteFSNode extends DefaultMutableTreeNode {

    /**
     * Stays true after a failed fetch, so a failure is not retried until invalidate.
     */
    private boolean childrenDefined = false;
    private boolean albumChecked = false;
	/** Name of this node in the remote filesystem. May differ from the user object */
    private String remoteName;
    private long remoteSize;
    /**
     * Counts non-directory, non-link entries in both modes, even when they are not added as
     * children.
     */
    private int plainFileCount = 0;
    private boolean link;
    private boolean leaf;
    private boolean album;
    /**
     * Null until first computed.
     */
    private Boolean passwordProtected;
    private RemoteFSContext context;

    public RemoteFSNode(String name, String remoteName, RemoteFSContext context) {
        // this(...) first stores name as remoteName, and the line below then replaces it.
        this(name, false, false, context);
        this.remoteName = remoteName;
        if (remoteName == null) {
            // No remote name - suppress lookup of children.
            childrenDefined = true;
        }
    }

    public RemoteFSNode(String name, boolean link, boolean leaf, RemoteFSContext context) {
        this.remoteName = name;
        this.link = link;
        this.leaf = leaf;
        this.context = context;
        super.setUserObject(name);
    }

    public RemoteFSNode(RemoteFile remoteFile, boolean leaf, RemoteFSContext context) {
		this.remoteName = remoteFile.getName();
        this.remoteSize = remoteFile.size();
		this.link = remoteFile.isLink();
        this.leaf = leaf;
        this.context = context;
		super.setUserObject(remoteName);
    }

    /** True if the parent has more than 10 children, in which case album discovery is skipped */
    public boolean isLateDiscovery() {
        // Calling getChildCount on the parent may trigger the parent's own remote fetch.
        RemoteFSNode parent = (RemoteFSNode)getParent();
        return (parent != null && parent.getChildCount() > 10);
    }

    @Override
    public void setUserObject(Object userObject) {
        super.setUserObject(userObject);
    }


    @Override
    public boolean isLeaf() {
        return leaf;
    }

    public boolean isLink() {
        return link;
    }

    public long getSize() {
        return remoteSize;
    }

    public boolean isPasswordProtected() {
        // Leaf nodes are never looked up and report false. Directories look their path up again
        // while albumChecked is false.
        if (!leaf && (passwordProtected == null || !albumChecked)) {
            String path = remotePath(new TreePath(getPath()), context);
            passwordProtected = context.getProtectedPaths().contains(path);
        }
        return passwordProtected != null ? passwordProtected : false;
    }

	public boolean isAlbum() {
		// Advanced mode always reports false here, whatever defineChildNodes found.
		if (context.isAdvancedMode()) return false;
		// The remote check runs once per node until invalidateNodeOnly clears albumChecked. When
		// it fails, the error is printed, false is returned and the check is not repeated.
		if (!isLateDiscovery() && !albumChecked) {
			albumChecked = true;
			try {
				discover();
			} catch (RemoteFSException|IOException ex) {
				ex.printStackTrace(System.err);
				return false;
			}
		}
		return album;

	}

	private void discover() throws IOException, RemoteFSException {
		String path = remotePath(new TreePath(getPath()), context);
		// The node is an album exactly when a "thumbs" subdirectory exists remotely. This
		// overwrites any value set while listing children.
		album =  context.getRemoteFS().existsDirectory(IO.combinePaths(path, "thumbs"));
	}

    public boolean areChildrenDefined() {
        return (childrenDefined);
    }

    @Override
    public int getChildCount() {
        if (! childrenDefined) {
            defineChildNodes();
        }
        return super.getChildCount();
    }

    public int getPlainFileCount() {
        if (!childrenDefined) {
            defineChildNodes();
        }
        return plainFileCount;
    }

    private void defineChildNodes() {
        // Set before fetching, so a call that reaches getChildCount again during the fetch does
        // not start a second one.
        childrenDefined = true;
        plainFileCount = 0;
        String path = remotePath(new TreePath(getPath()), context);
        if (context.getOwningWindow() != null) context.getOwningWindow().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
			album = false;
            // The remote filesystem keeps a current directory, so it must be set before getFiles
            // lists entries.
            context.getRemoteFS().setDirectory(path);
            RemoteFile[] files = context.getRemoteFS().getFiles(RemoteFSBean.noDotDotDotFileFilter);
            Arrays.sort(files, (o1, o2) -> (o1.getKey().compareToIgnoreCase(o2.getKey())));
            for (RemoteFile file : files) {
                if (file.isDirectory() || file.isLink()) {
					String name = file.getName();
					// Example in normal mode: entries a, thumbs, slides and x.jpg give the single
					// child a, album = true and plainFileCount = 1.
					if (!context.isAdvancedMode() && (name.equals("slides") || name.equals("thumbs") || name.equals("res"))) {
						album = true;
					} else {
						this.add(new RemoteFSNode(file, false, context));
					}
                } else {
                    if (!file.isDirectory() && context.isAdvancedMode()) {
						add(new RemoteFSNode(file, true, context));
                    }
                    plainFileCount++;
                }
            }
        } catch (RemoteFSException | IOException ex) {
            ex.printStackTrace(System.err);
        } finally {
            if (context.getOwningWindow() != null) context.getOwningWindow().setCursor(Cursor.getDefaultCursor());
        }
    }

    public boolean isRealDirectory() {
        // False for a null or empty remote name, as with the placeholder constructor.
        return (remoteName != null && remoteName.length() > 0);
    }

    public String getRemoteName() {
        return remoteName;
    }

    public void setRemoteName(String remoteName) {
        this.remoteName = remoteName;
    }


    /** Invalidate the node and its descendants to refetch them on next traversal */
    public void invalidate() {
        // albumChecked is left alone, so album and password state are only recomputed after
        // invalidateNodeOnly.
        removeAllChildren();
        childrenDefined = false;
    }

	/** Ensure that the node is recalculated, but leave the descendants as they are */
    public void invalidateNodeOnly() {
        albumChecked = false;
    }

    public String remotePath() {
        return remotePath(new TreePath(getPath()), context);
    }

	public String oldRemotePath() {
		return oldRemotePath(new TreePath(getPath()), context);
	}

    public static String remotePath(TreePath tp, RemoteFSContext context) {
        StringBuilder buf = new StringBuilder();
        Object[] path = tp.getPath();
        // Index 0 is the root (the host) and is skipped. The remaining nodes' toString values are
        // joined with '/' and then placed under "/" plus the base path.
        for (int i = 1; i < path.length; i++) {
            if (i > 1) {
                buf.append('/');
            }
            buf.append(path[i]);
        }
        String p = IO.combinePaths("/", context.getBasePath());
        p = IO.combinePaths(p, buf.toString());
        RemoteFSNode node = (RemoteFSNode) tp.getLastPathComponent();
        return p;
    }

	/**
	 * Same as remotePath but built from each node's remoteName, which can differ from the
	 * displayed user object.
	 */
	public static String oldRemotePath(TreePath tp, RemoteFSContext context) {
        StringBuilder buf = new StringBuilder();
        Object[] nodes = tp.getPath();
        for (int i = 1; i < nodes.length; i++) {  // First is hostname
			if (i > 1) {
                buf.append('/');
            }
            buf.append(((RemoteFSNode)nodes[i]).getRemoteName());
        }
        String p = IO.combinePaths("/", context.getBasePath());
        p = IO.combinePaths(p, buf.toString());
        RemoteFSNode node = (RemoteFSNode) tp.getLastPathComponent();
        return p;
    }

    public static TreePath treePath(String remotePath, javax.swing.tree.TreeModel model) {
        // StringTokenizer skips empty segments, so leading, trailing or doubled slashes have no
        // effect.
        StringTokenizer pathComponents = new StringTokenizer(remotePath, "/");
        TreePath tp = new TreePath(model.getRoot());
        while (pathComponents.hasMoreTokens()) {
            String pathComponent = pathComponents.nextToken();
            TreeNode tn = (TreeNode)tp.getLastPathComponent();
            // Forces lazy loading of the children
            tn.getChildCount();
            Enumeration children = tn.children();
            TreeNode found = null;
            while (children.hasMoreElements()) {
                TreeNode child = (TreeNode)children.nextElement();
                if (pathComponent.equals(child.toString())) {
                    found = child;
                    tp = tp.pathByAddingChild(child);
                    break;
                }
            }
            // When a component has no matching child, the path matched so far is returned rather
            // than null.
            if (found == null) {
                return tp;
            }
        }
        return tp;
    }

}
