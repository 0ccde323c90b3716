package se.dradedex.milenix;

import java.io.File;
import java.util.AbstractCollection;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;
import java.util.Spliterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import se.dradedex.io.LinkFile;

/**
 * A collection of all objects in a tree or forest.
 * <p>
 * The iterator performs a depth first traversal of the tree. The collection may be constructed with
 * either a single folder, whose descendants are traversed, or a collection of root objects, which
 * are returned along with their descendants.
 * <p>
 * Note that each folder's <code>getChildren()</code> method will be called before fetching the next
 * object.
 * <p>
 * Depending on the include options, excluded objects and hidden folders are skipped.
 */
public class TreeCollection extends AbstractCollection<AlbumObject> {
  /**
   * Exactly one of folder and objects is set. With folder, only its descendants are returned, not
   * the folder itself; with objects, the roots are returned as well.
   */
  private AlbumObject folder;
  private Collection<AlbumObject> objects;
  private EnumSet<IncludeOption> opts = EnumSet.noneOf(IncludeOption.class);
  private boolean ordered = true;

  public TreeCollection(AlbumObject folder) {
    this.folder = folder;
  }

  public TreeCollection(AlbumObject folder, EnumSet<IncludeOption> opts) {
    this.folder = folder;
    this.opts = opts;
  }

  public TreeCollection(Collection<AlbumObject> objects) {
    this.objects = objects;
  }

  public TreeCollection(Collection<AlbumObject> objects, EnumSet<IncludeOption> opts) {
    this.objects = objects;
    this.opts = opts;
  }

  /**
   * Creates a collection from the specified root objects.
   *
   * @param objects the root objects.
   * @return the created collection
   */
  public static TreeCollection of(Collection<AlbumObject> objects) {
    return new TreeCollection(objects);
  }

  /**
   * Creates a collection from the specified root objects.
   *
   * @param objects the root objects.
   * @return the created collection
   */
  public static TreeCollection of(AlbumObject[] objects) {
    return new TreeCollection(Arrays.asList(objects));
  }

  /**
   * Children are fetched anew on each call, so each iterator sees the tree as it is at the time of
   * the call.
   */
  private Collection<AlbumObject> source() {
    return folder != null ? folder.getChildren(ordered) : objects;
  }

  /**
   * Checks whether or not iteration order is defined.
   *
   * @return true if iteration order is defined, false otherwise.
   */
  public boolean isOrdered() {
    return ordered;
  }

  /**
   * Sets whether or not iteration order is defined. By default, children are fetched in order.
   *
   * @param ordered if false, iteration order is undefined.
   * @return <code>this</code>
   */
  public TreeCollection ordered(boolean ordered) {
    this.ordered = ordered;
    return this;
  }

  @Override
  public Spliterator<AlbumObject> spliterator() {
    try {
      return new TreeSpliterator(filterIncludedAndVisible(source()).spliterator());
    }
    catch (NullPointerException ex) {
      throw new IllegalArgumentException("Null getChildren() for " + folder.getFile().getAbsolutePath());
    }
  }

  @Override
  public Iterator<AlbumObject> iterator() {
    return new TreeIterator(filterIncludedAndVisible(source()).iterator());
  }


  /**
   * Returns the size of this collection. Since sub-trees only can be calculated during iteration,
   * this is an O(n) operation.
   *
   * @return the size calculated in O(n) time.
   */
  @Override
  public int size() {
    int count = 0;
    for (Iterator<AlbumObject> it = iterator(); it.hasNext(); ) {
      it.next();
      ++count;
    }
    return count;
  }

  private class TreeIterator implements Iterator<AlbumObject> {
    private Iterator<AlbumObject> it;
    private final Deque<Iterator<AlbumObject>> stack = new ArrayDeque<>();
    /**
     * Folders are tracked by link target, so a link that points back to an ancestor or to an
     * already seen folder is returned but not descended into. This prevents endless cycles.
     */
    private final Set<File> visited = new HashSet<>();

    public TreeIterator(Iterator<AlbumObject> it) {
      this.it = it;
    }

    @Override
    public boolean hasNext() {
      if (it.hasNext()) {
        return true;
      }
      // The inner loop variable shadows the field. Any parked parent iterator with items left
      // means there are more elements.
      for (Iterator it : stack) {
        if (it.hasNext()) {
          return true;
        }
      }
      return false;
    }

    @Override
    public AlbumObject next() {
      if (it.hasNext()) {
        AlbumObject next = it.next();
        File targetDir = LinkFile.targetOf(next.getFile());
        if (next.isFolder() && !visited.contains(targetDir)) {
          visited.add(targetDir);
          List<AlbumObject> children = next.getChildren(ordered);
          if (children != null) {
            // The parent iterator is parked and the children are traversed next. This gives
            // depth-first order with each folder before its contents.
            stack.push(it);
            it = filterIncludedAndVisible(children).iterator();
          }
        }
        return next;
      }
      else if (!stack.isEmpty()) {
        // When the current level is used up, traversal resumes in the parent and recurses until an
        // item is found or the stack is empty.
        it = stack.pop();
        return next();
      }
      else {
        throw new NoSuchElementException();
      }
    }
  };

  private class TreeSpliterator implements Spliterator<AlbumObject>, Consumer<AlbumObject> {
    private Spliterator<AlbumObject> it;
    private final Deque<Spliterator<AlbumObject>> stack = new ArrayDeque<>();
    private final Queue<AlbumObject> queue = new LinkedList<>();
    /**
     * The visited map is shared by all split parts, so a folder reached by two parallel parts is
     * expanded only once.
     */
    private final ConcurrentHashMap<File, Boolean> visited;

    private AlbumObject currentAO;

    public TreeSpliterator(Spliterator<AlbumObject> it, ConcurrentHashMap<File, Boolean> visited) {
      this.it = it;
      this.visited = visited;
    }

    public TreeSpliterator(Spliterator<AlbumObject> it) {
      this(it, new ConcurrentHashMap<File, Boolean>()); 
    }

    @Override
    public boolean tryAdvance(Consumer<? super AlbumObject> action) {
      // Items pulled ahead during trySplit are queued and are handed out before traversal
      // continues.
      AlbumObject queued = queue.poll();
      if (queued != null) {
        action.accept(queued);
        return true;
      }
      else {
        return doTryAdvance(action);
      }
    }

    private boolean doTryAdvance(Consumer<? super AlbumObject> action) {
      boolean ret = it.tryAdvance(this);
      if (ret) {
        // The folder is passed to the action before it is expanded, which keeps pre-order.
        action.accept(currentAO);
        File targetDir = LinkFile.targetOf(currentAO.getFile());
        if (currentAO.isFolder() && visited.putIfAbsent(targetDir, Boolean.TRUE) == null) {
          List<AlbumObject> children = currentAO.getChildren(ordered);
          if (children != null) {
            stack.push(it);
            it = filterIncludedAndVisible(children).spliterator();
            // A child list with no folders is wrapped as leaf-only. That lets splits be handed out
            // without the tree wrapper and stops trySplit from draining it.
            if (!children.stream().filter(ao -> ao.isFolder()).findAny().isPresent()) {
              it = new LeafOnlySpliterator<>(it);
            }
          }
        }
      }
      else if (!stack.isEmpty()) {
        it = stack.pop();
        return doTryAdvance(action);
      }
      return ret;
    }

    /**
     * Leaf-only parts need no descent unless items pulled ahead must go with them. Other parts are
     * wrapped with the shared visited map so they still expand subfolders.
     */
    private final Spliterator<AlbumObject> wrap(Spliterator<AlbumObject> sub) {
      if (sub instanceof LeafOnlySpliterator && queue.isEmpty()) {
        return sub;
      }
      TreeSpliterator split = new TreeSpliterator(sub, visited);
      // Items pulled ahead come before the split part, so they are handed out with it.
      split.queue.addAll(queue);
      queue.clear();
      return split;
    }

    @Override
    public Spliterator<AlbumObject> trySplit() {
      Spliterator<AlbumObject> sub = it.trySplit();
      if (sub != null) {
        return wrap(sub);
      }
      else if (!(it instanceof LeafOnlySpliterator)) {
        // When the current level cannot split, items are pulled ahead into the queue. This
        // descends until some deeper level can split.
        while (doTryAdvance(ao -> queue.add(ao))) {
          sub = trySplit();
          if (sub != null) {
            return wrap(sub);
          }
        }
      }
      return null;
    }

    @Override
    public long estimateSize() {
      // The size cannot be known before traversal, so it is reported as unknown.
      return Long.MAX_VALUE;
    }

    @Override
    public int characteristics() {
      return Spliterator.DISTINCT | Spliterator.ORDERED | Spliterator.NONNULL;
    }

    @Override
    public void accept(AlbumObject ao) {
      currentAO = ao;
    }
  }

  /**
   * Filters the collection so it only contains the objects that are included (or allowed by the
   * include options) and folders that are visible (or allowed by the include options).
   *
   * @param all the objects to filter.
   */
  private Collection<AlbumObject> filterIncludedAndVisible(Collection<AlbumObject> all) {
    // With both options set, nothing is filtered and the original collection is returned as it is.
    if (opts.contains(IncludeOption.EXCLUDED) && opts.contains(IncludeOption.HIDDEN)) {
      return all;
    }
    else {
      return all.stream()
              .filter(ao -> (opts.contains(IncludeOption.EXCLUDED)
                      || opts.contains(IncludeOption.EXCLUDED_FILES) && !ao.isFolder()
                      || ao.isIncluded())
                      && (opts.contains(IncludeOption.HIDDEN) || !ao.isFolder() || !ao.isHidden()))
              .collect(Collectors.toList());
    }
  }

  /**
   * Wraps a spliterator over objects among which there are no folders, marking it as not needing
   * tree traversal. Sub spliterators obtained by splitting are wrapped as well.
   */
  private final static class LeafOnlySpliterator<AlbumObject> implements Spliterator<AlbumObject> {
    Spliterator<AlbumObject> split;

    public LeafOnlySpliterator(Spliterator<AlbumObject> split) {
      this.split = split;
    }

    @Override
    public boolean tryAdvance(Consumer<? super AlbumObject> action) {
      return split.tryAdvance(action);
    }

    @Override
    public Spliterator<AlbumObject> trySplit() {
      Spliterator<AlbumObject> sub = split.trySplit();
      return sub != null ? new LeafOnlySpliterator<>(sub) : null;
    }

    @Override
    public long estimateSize() {
      return split.estimateSize();
    }

    @Override
    public int characteristics() {
      return split.characteristics();
    }
  }
}
