/*
 * Keeps a most-recently-used list of project files in a singleton that is created on first use.
 * The list is backed by a UTF-8 text file in the config directory, with one absolute path per
 * line, and can be migrated once from an older properties file in the user's home directory. The
 * file is read once, at construction, and written by a shutdown hook and by replaceFile. A save is
 * skipped when the list's hash still matches the hash taken at load. Listeners are notified of
 * structural changes and renames, and the listener list is replaced with a copy on each add or
 * remove.
 */
package se.dradedex.milenix;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import se.dradedex.util.IO;

public class RecentProjectFiles {
	
	private static RecentProjectFiles theInstance;
	
	private File storeFile;
	private ArrayList<File> files;
	private transient ArrayList<Listener> listeners;
	/**
	 * Hash of the list as read from disk. It stays 0 when the store file was never read, since an
	 * empty ArrayList hashes to 1.
	 */
	private int loadedHashCode;
	
	public static RecentProjectFiles getInstance() {
		if (theInstance == null) {
			theInstance = new RecentProjectFiles(convertConfigFile("recent-projects.txt", ".milenix-recent-projects.properties"));
		}
		return theInstance;
	}
	
	/** Create an instance using the specified configuration file. */
	private RecentProjectFiles(File storeFile) {
		this.storeFile = storeFile;
		init();
	}

	private int getMaxFiles() {
		int maxFiles = Config.getConfig().getRecentProjects();
		// A configured limit of 0 means there is no limit.
		return (maxFiles == 0) ? Integer.MAX_VALUE : maxFiles;
	}


	private static File convertConfigFile(String newName, String oldName) {
		File oldFile = new File(System.getProperty("user.home"), oldName); 
		File newFile = new File(MiniConfig.getMiniConfig().configDir, newName);
		MiniConfig.getMiniConfig().configDir.mkdir();
		// Migration only happens while the new file does not exist yet. It reads the keys File1,
		// File2, ... up to the first missing index, and the new file is returned even if reading
		// fails.
		if (!newFile.exists() && oldFile.exists()) {
			try {
				ArrayList<File> files = new ArrayList<>();
				Properties props = new Properties();
				try (FileInputStream fis = new FileInputStream(oldFile)) {props.load(fis);}
				for (int i = 1;; i++) {
					String name = props.getProperty("File" + i);
					if (name == null) {
						break;
					}
					files.add(new File(name));
				}
				save(files, newFile);
			} catch (IOException e) {
			}
		}
		return newFile;
	}


	public List<File> getFiles() {
		return files;
	}

	/** Load from configuration. */
	private void init() {
		files = new ArrayList<>();
		try (
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(storeFile), "UTF-8"))
		) {
			String line;
			while ((line = reader.readLine()) != null) {
				files.add(new File(line));
			}
			// Only reached after a successful read, so a missing store file leaves loadedHashCode
			// at 0.
			loadedHashCode = files.hashCode();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// Save on shutdown
		Runtime.getRuntime().addShutdownHook(new Thread(){
			@Override
			public void run() {
				save();
			}
		});
	}
	
	/**
	 * Only the first matching entry is replaced. Listeners are notified and a save is attempted
	 * even when no entry matched.
	 */
	public void replaceFile(File oldFile, File newFile) {
		for (int i = 0; i < files.size(); i++) {
			File f = files.get(i);
			if (f.equals(oldFile)) {
				files.set(i, newFile);
				break;
			}
		}
		fireProjectFileRenamed(oldFile, newFile);
		save();
	}
	
	public boolean save() {
		if (files.hashCode() == loadedHashCode) {
			return false;
		}
		// Do NOT overwrite the file with an empty list
        if (files.isEmpty() && loadedHashCode == 0) {
        	return false;
        }
		save(files, storeFile);
		return true;
	}

	/**
	 * An empty list is never written. The text goes to a ".tmp" sibling first, and it replaces
	 * dest only if the temporary file holds more than 10 bytes.
	 */
	private static void save(ArrayList<File> files, File dest) {
		if (files.isEmpty()) {
			return;
		}
		File tmp = new File(dest.getParentFile(), dest.getName() + ".tmp");
		StringBuilder buf = new StringBuilder();
		try {
			for (File f : files) {
				buf.append(f.getAbsolutePath());
				buf.append("\r\n");
			}
			IO.writeTextFile(buf.toString(), tmp, "UTF-8");
			// If there is a disk full error at this point the original file will not be lost
			if (tmp.length() > 10) {
				dest.delete();
				tmp.renameTo(dest);
			} else {
				tmp.delete();
			}
		} catch (IOException ex) {
			System.err.println(ex);
		}
	}
	
    public void addFile(File file) {
    	// Moves an existing entry to the front instead of duplicating it. Because at most one
    	// entry is added, trimming one from the end is enough to stay within the limit.
    	files.remove(file); // First remove any items with equal filenames
    	files.add(0, file);
    	if (files.size() > getMaxFiles()) {
    		files.remove(files.size() - 1);
    	}
    	fireStructureChanged();
	}
    
	public void removeFile(File file) {
		files.remove(file);
    	fireStructureChanged();
	}

	public void clear() {
    	files.clear();
    	// The store file is deleted at once, and a later save of the empty list writes nothing, so
    	// the file stays absent.
    	storeFile.delete();
    	fireStructureChanged();
	}
	
	/**
	 * Listeners are changed by building a new list and swapping it in, so the fire methods keep
	 * iterating their own list even if listeners are added or removed meanwhile.
	 */
	public synchronized void removeListener(Listener l) {
		if (listeners != null && listeners.contains(l)) {
			ArrayList<Listener> list = new ArrayList<>(listeners);
			list.remove(l);
			listeners = list;
		}
	}

	public synchronized void addListener(Listener l) {
		ArrayList<Listener> list = (listeners == null) ? new ArrayList<Listener>(2)
				: new ArrayList<>(listeners);
		if (!list.contains(l)) {
			list.add(l);
			listeners = list;
		}
	}

	protected void fireStructureChanged() {
		if (listeners != null) {
			for (Listener l : listeners) {
				l.structureChanged(this);
			}
		}
	}
	
	protected void fireProjectFileRenamed(File oldName, File newName) {
		if (listeners != null) {
			for (Listener l : listeners) {
				l.projectFileRenamed(this, oldName, newName);
			}
		}
	}

	public interface Listener {
		void structureChanged(RecentProjectFiles eSource);
		void projectFileRenamed(RecentProjectFiles eSource, File oldName, File newName);
	}
}
