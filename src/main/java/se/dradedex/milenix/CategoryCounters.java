/*
 * Counts album objects per category in a map, adding one per add call or merging in another
 * counter's counts. The total is summed over all categories when asked, and the file count is that
 * total minus the folder count.
 */
package se.dradedex.milenix;

import java.util.HashMap;
import java.util.Map;

/**
 * Number of album objects per category. Files are all objects that are not folders.
 */
public class CategoryCounters {

    private final Map<Category, Integer> counts = new HashMap<>();

    public void add(Category category) {
        counts.merge(category, 1, Integer::sum);
    }

    public void add(CategoryCounters other) {
        other.counts.forEach((category, n) -> counts.merge(category, n, Integer::sum));
    }

    public int getCount(Category category) {
        return counts.getOrDefault(category, 0);
    }

    public int getTotalCount() {
        int total = 0;
        for (int n : counts.values()) {
            total += n;
        }
        return total;
    }

    public int getFileCount() {
        // For example, 2 folders and 5 images give 7 minus 2, so 5.
        return getTotalCount() - getCount(Category.folder);
    }

    @Override
    public String toString() {
        return counts.toString();
    }
}
