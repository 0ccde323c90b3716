package se.dradedex.milenix.io;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.AbstractCollection;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * The given files and folders and everything beneath them, depth first, read lazily while
 * iterating. With a filter, only accepted entries are listed and only accepted folders are entered.
 * A folder that cannot be listed ends the iteration with an UncheckedIOException.
 */
public class FileTreeCollection extends AbstractCollection<File> {

	private final File[] roots;
	private final FileFilter filter;

	public FileTreeCollection(File root) {
		this(new File[] { root }, null);
	}

	public FileTreeCollection(File[] roots, FileFilter filter) {
		this.roots = roots;
		this.filter = filter;
	}

	private boolean accept(File f) {
		return filter == null || filter.accept(f);
	}

	@Override
	public Iterator<File> iterator() {
		return new Iterator<File>() {
			// Each iterator has its own stack and reads the disk again, so iterators are
			// independent.
			private final Deque<File> pending = new ArrayDeque<>(Arrays.asList(roots));
			private File next;

			@Override
			public boolean hasNext() {
				while (next == null && !pending.isEmpty()) {
					File f = pending.pop();
					// A rejected folder is skipped with its whole subtree, since its children are
					// never pushed.
					if (!accept(f)) {
						continue;
					}
					if (f.isDirectory()) {
						File[] children = f.listFiles();
						// listFiles returns null when the folder cannot be read.
						if (children == null) {
							throw new UncheckedIOException(new IOException("Can't list folder " + f));
						}
						// The children are sorted and then pushed in reverse, so they pop in
						// sorted order. For example, a, b, c pops a first.
						Arrays.sort(children);
						for (int i = children.length - 1; i >= 0; i--) {
							pending.push(children[i]);
						}
					}
					// A folder is returned before its contents.
					next = f;
				}
				return next != null;
			}

			@Override
			public File next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				File f = next;
				next = null;
				return f;
			}
		};
	}

	/**
	 * Counts by walking the whole tree.
	 */
	@Override
	public int size() {
		int n = 0;
		// Like iteration, counting can throw UncheckedIOException on an unreadable folder.
		for (Iterator<File> it = iterator(); it.hasNext(); it.next()) {
			n++;
		}
		return n;
	}

	@Override
	public Spliterator<File> spliterator() {
		// DISTINCT holds only when no root lies inside another root.
		return Spliterators.spliteratorUnknownSize(iterator(), Spliterator.ORDERED | Spliterator.NONNULL | Spliterator.DISTINCT);
	}

	@Override
	public Stream<File> stream() {
		return StreamSupport.stream(spliterator(), false);
	}
}
