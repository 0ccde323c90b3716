/*
 * Keeps a folder's sort settings in that folder's property map and sorts album objects by them.
 * The fields are loaded once, on first use, while ordering is still null; each setter loads them,
 * changes one field and then writes the whole set back through the folder. sort chooses between
 * the engine-wide settings (milenix ordering) and the folder's own settings, builds a comparator
 * for files and, optionally, one for folders, and sort2 moves folders to the front before sorting
 * each group. Custom ordering leaves the array as it was given.
 */
package se.dradedex.milenix;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.dradedex.milenix.AlbumObject.Ordering;
import se.dradedex.util.IO;

public class AlbumObjectOrderer {

    /**
     * Keys in the folder property map; all values are stored as strings, with enum constants saved
     * by their name.
     */
    private static final String ORDERING_KEY = "ordering";

    private static final String REVERSE_ORDERING_KEY = "reverseOrdering";

    private static final String FOLDERS_FIRST_KEY = "foldersFirst";

    private static final String FOLDER_ORDERING_KEY = "folderOrdering";

    private static final String REVERSE_FOLDER_ORDERING_KEY = "reverseFolderOrdering";

    /**
     * Supplies the property map that is read and written, and also the engine used by the milenix
     * ordering.
     */
    private AlbumObjectImpl currentFolder;

    /**
     * Null means the settings have not been loaded yet, and readProperties uses it as that flag;
     * once loaded it holds the stored ordering or milenix.
     */
    private Ordering ordering = null;

    /**
     * Default for folders when no folderOrdering key is stored.
     */
    private Ordering folderOrdering = Ordering.date;

    private boolean foldersFirst;

    private boolean reverseOrdering;

    private boolean reverseFolderOrdering;

    public AlbumObjectOrderer(AlbumObjectImpl currentFolder) {
        this.currentFolder = currentFolder;
    }

    public AlbumObject.Ordering getFolderOrdering() {
        readProperties();
        return folderOrdering;
    }

    /**
     * Loading first matters even though only one field changes, because writeProperties rewrites
     * every key from the fields, and unloaded fields would overwrite the stored settings with
     * defaults.
     */
    public void setFolderOrdering(AlbumObject.Ordering folderOrdering)
            throws IOException {
        readProperties();
        this.folderOrdering = folderOrdering;
        writeProperties();
    }

    /**
     * @return the foldersFirst
     */
    public boolean isFoldersFirst() {
        readProperties();
        return foldersFirst;
    }

    /**
     * @param foldersFirst
     *            the foldersFirst to set
     */
    public void setFoldersFirst(boolean foldersFirst) throws IOException {
        readProperties();
        this.foldersFirst = foldersFirst;
        writeProperties();
    }

    public AlbumObject.Ordering getOrdering() {
        readProperties();
        return ordering;
    }

    public void setOrdering(AlbumObject.Ordering ordering) throws IOException {
        readProperties();
        this.ordering = ordering;
        writeProperties();
    }

    /**
     * @return the reverseFolderOrdering
     */
    public boolean isReverseFolderOrdering() {
        readProperties();
        return reverseFolderOrdering;
    }

    /**
     * @param reverseFolderOrdering
     *            the reverseFolderOrdering to set
     */
    public void setReverseFolderOrdering(boolean reverseFolderOrdering)
            throws IOException {
        readProperties();
        this.reverseFolderOrdering = reverseFolderOrdering;
        writeProperties();
    }

    /**
     * @return the reverseOrdering
     */
    public boolean isReverseOrdering() {
        readProperties();
        return reverseOrdering;
    }

    /**
     * @param reverseOrdering
     *            the reverseOrdering to set
     */
    public void setReverseOrdering(boolean reverseOrdering) throws IOException {
        readProperties();
        this.reverseOrdering = reverseOrdering;
        writeProperties();
    }

    /**
     * Engine settings replace the folder's own settings when the ordering is milenix.
     */
    private AlbumBean getEngine() {
        return currentFolder.factory.engine;
    }

    /**
     * Initialize and set ordering.
     */
    private void readProperties() {
        // Loads only once per instance, so later changes to the stored properties made elsewhere
        // are not picked up by these fields.
        if (ordering == null) {
            Map folderProperties = getFolderProperties();
            if (folderProperties.containsKey(ORDERING_KEY)) {
                // Enum valueOf throws IllegalArgumentException if the stored text is not the name
                // of an Ordering constant.
                ordering = Ordering.valueOf(((String) folderProperties
                        .get(ORDERING_KEY)));
            } else {
                // With no stored ordering the folder defers to the engine's settings in sort.
                ordering = Ordering.milenix;
            }
            String o = (String) folderProperties.get(FOLDER_ORDERING_KEY);
            if (o != null) {
                folderOrdering = Ordering.valueOf(o);
            }
            // A missing key reads as false, as does any value other than exactly "true".
            foldersFirst = isTrue(FOLDERS_FIRST_KEY, folderProperties);
            reverseOrdering = isTrue(REVERSE_ORDERING_KEY, folderProperties);
            reverseFolderOrdering = isTrue(REVERSE_FOLDER_ORDERING_KEY,
                    folderProperties);
        }
    }

    /**
     * Flags are stored only while true and removed otherwise, so a missing key and false mean the
     * same thing. Turning foldersFirst off removes only its own key and keeps folderOrdering, so a
     * later reload restores the previous folder ordering if foldersFirst is turned back on.
     */
    private void writeProperties() throws IOException {
        Map folderProperties = getFolderProperties();
        // This needs ordering to be non-null. Every setter runs readProperties before it changes a
        // field, so the stored settings are loaded first.
        folderProperties.put(ORDERING_KEY, ordering.name());
        if (reverseOrdering) {
            folderProperties.put(REVERSE_ORDERING_KEY, "" + reverseOrdering);
        } else {
            folderProperties.remove(REVERSE_ORDERING_KEY);
        }
        if (foldersFirst) {
            folderProperties.put(FOLDERS_FIRST_KEY, "" + foldersFirst);
            folderProperties.put(FOLDER_ORDERING_KEY, folderOrdering.name());
            folderProperties.put(REVERSE_FOLDER_ORDERING_KEY, ""
                    + reverseFolderOrdering);
        } else {
            folderProperties.remove(FOLDERS_FIRST_KEY);
        }
        setFolderProperties(folderProperties);
    }

    /**
     * Putting the literal first means a missing key, with a null value, gives false instead of an
     * exception.
     */
    private boolean isTrue(String key, Map folderProperties) {
        return "true".equals(folderProperties.get(key));
    }

    /**
     * If reading fails, an empty map is used, so every setting falls back to its default; a later
     * write would then pass this new map, holding only the keys written here.
     */
    private Map getFolderProperties() {
        try {
            return currentFolder.getFolderProperties();
        } catch (IOException ex) {
            return new HashMap();
        }
    }

    private void setFolderProperties(Map properties) throws IOException {
        currentFolder.setFolderProperties(properties);
    }

    /**
     * Maps the engine's ordering names to Ordering constants, and any name not listed here gives
     * simpleName.
     */
    private Ordering toOrdering(String mileNixOrdering) {
        switch (mileNixOrdering) {
        case "OrderByDate":
            return Ordering.date;
        case "OrderByAddedDate":
            return Ordering.addedDate;
        case "OrderByCameraDate":
            return Ordering.cameraDate;
        case "OrderByName":
            return Ordering.name;
        default:
            return Ordering.simpleName;
        }
    }

    /**
     * Sorting works on a copied array, so the caller's list keeps its order and a new ArrayList is
     * returned.
     */
    public List<AlbumObject> sort(List<AlbumObject> objects) {
        ArrayList<AlbumObject> list = new ArrayList<>();
        AlbumObject[] arr = objects.toArray(AlbumObject[]::new);
        list.addAll(Arrays.asList(sort(arr)));
        return list;
    }

    /**
     * Sorts the array in place and returns the same array.
     */
    public AlbumObject[] sort(AlbumObject[] objects) {
        readProperties();
        // The milenix ordering takes the image order, reversal and folders-first setting from the
        // engine instead of from the folder properties. In that case folders are always sorted by
        // name, ascending.
        if (getOrdering() == Ordering.milenix) {
            Ordering imageOrdering = toOrdering(getEngine()
                    .getImageOrdering());
            // In this mode the reverse flag applies to files only, because folders are always
            // sorted by name, ascending.
            boolean reverseOrder = getEngine().isReverseOrder();
            boolean directoriesFirst = getEngine().isDirectoriesFirst();
            Comparator customImageOrdering = getEngine()
                    .getCustomImageOrdering();
            Comparator fileComparator;
            // The engine's custom comparator compares File objects, so it is wrapped to compare
            // album objects by their files; the engine's reverse flag is not applied to it.
            if (customImageOrdering != null) {
                fileComparator = new CustomComparator(customImageOrdering);
            } else {
                fileComparator = getComparator(imageOrdering, reverseOrder);
            }
            sort2(objects, fileComparator,
                    directoriesFirst ? new NameComparator(false) : null);
        } else if (getOrdering() != Ordering.custom) {
            Comparator fileComparator = getComparator(getOrdering(),
                    isReverseOrdering());
            Comparator directoryComparator = null;
            // Without foldersFirst there is no folder comparator, so folders are mixed in with the
            // files and sorted by the file comparator.
            if (isFoldersFirst()) {
                directoryComparator = getComparator(getFolderOrdering(),
                        isReverseFolderOrdering());
            }
            sort2(objects, fileComparator, directoryComparator);
        }
        return objects;
    }

    /**
     * With a folder comparator, the first sort groups the objects and the scan finds where the
     * folders end. For example, [file a, folder B, file c, folder D] becomes [B, D, a, c] with i =
     * 2, so the range 0..2 is sorted by the folder comparator and the range 2..4 by the object
     * comparator.
     */
    private static AlbumObject[] sort2(AlbumObject[] objects,
            Comparator<AlbumObject> objectComparator, Comparator folderComparator) {
        if (folderComparator == null) {
            Arrays.sort(objects, objectComparator);
        } else {
            Arrays.sort(objects, AlbumObject.Ordering.foldersFirst
                    .getComparator());
            int i;
            // The split depends on the folders being contiguous at the front; if every object is a
            // folder, i ends at objects.length and the file range is empty.
            for (i = 0; i < objects.length; i++) {
                if (!objects[i].isFolder()) {
                    break;
                }
            }
            Arrays.sort(objects, 0, i, folderComparator);
            Arrays.sort(objects, i, objects.length, objectComparator);
        }
        return objects;
    }

    /**
     * Get comparator based on ordering setting.
     */
    static Comparator<AlbumObject> getComparator(Ordering ordering,
            boolean reverse) {
        switch (ordering) {
        case date:
            return new LastModifiedDateComparator(reverse);
        case name:
            return new NameComparator(reverse);
        case cameraDate:
            return new CameraDateComparator(reverse);
        case addedDate:
            return new AddedDateComparator(reverse);
        case rating:
            return new RatingComparator(reverse);
        case title:
            return new TitleComparator(reverse);
        case comment:
            return new CommentComparator(reverse);
        case category:
            return new CategoryComparator(reverse);
        case extension:
            return new FileExtentionComparator(reverse);
        case foldersFirst:
            return new FoldersFirstComparator(reverse);
        default:
            return new SimpleFileNameComparator(reverse);
        }
    }

    private static class CustomComparator implements Comparator<AlbumObject> {
        Comparator fileComparator;

        public CustomComparator(Comparator fileComparator) {
            this.fileComparator = fileComparator;
        }

        public int compare(AlbumObject o1, AlbumObject o2) {
            // Delegates entirely to the wrapped comparator, which sees only the two files.
            return fileComparator.compare(o1.getFile(), o2.getFile());
        }
    }

    private static class SimpleFileNameComparator implements
            Comparator<AlbumObject> {
        boolean reverseOrder;

        public SimpleFileNameComparator(boolean reverseOrder) {
            this.reverseOrder = reverseOrder;
        }

        public int compare(AlbumObject o1, AlbumObject o2) {
            // A plain case-insensitive comparison, so "pic10" sorts before "pic9"; NameComparator
            // is the one that handles numbers.
            int diff = o1.getName().compareToIgnoreCase(o2.getName());
            if (reverseOrder) {
                diff *= -1;
            }
            return diff;
        }
    }

    private static class FileExtentionComparator implements
            Comparator<AlbumObject> {
        boolean reverseOrder;

        public FileExtentionComparator(boolean reverseOrder) {
            this.reverseOrder = reverseOrder;
        }

        public int compare(AlbumObject o1, AlbumObject o2) {
            // Only extensions are compared, so objects with the same extension tie and
            // Arrays.sort, being stable, keeps their earlier order.
            int diff = IO.extensionOf(o1.getName()).compareToIgnoreCase(
                    IO.extensionOf(o2.getName()));
            if (reverseOrder) {
                diff *= -1;
            }
            return diff;
        }
    }

    private static class FoldersFirstComparator implements
            Comparator<AlbumObject> {

        boolean reverseOrder;

        public FoldersFirstComparator(boolean reverseOrder) {
            this.reverseOrder = reverseOrder;
        }

        /**
         * A folder against a file gives -1, a file against a folder gives 1, and two folders or
         * two files tie at 0. Reversing puts files first.
         */
        public int compare(AlbumObject o1, AlbumObject o2) {
            int diff = 0;
            if (o1.isFolder()) {
                diff--;
            }
            if (o2.isFolder()) {
                diff++;
            }
            if (reverseOrder) {
                diff *= -1;
            }
            return diff;
        }
    }

    /**
     * The file names will be ordered so that for instance testpic10 comes after
     * testpic9. Names without digits will be ordered as usual with String
     * compare.
     */
    private static class NameComparator implements Comparator<AlbumObject> {
        boolean reverseOrder;

        public NameComparator(boolean reverseOrder) {
            this.reverseOrder = reverseOrder;
        }

        @SuppressWarnings("empty-statement")
        public int compare(AlbumObject o1, AlbumObject o2) {
            // Uppercasing both names makes letter comparisons ignore case.
            char[] c1 = o1.getName().toUpperCase().toCharArray();
            char[] c2 = o2.getName().toUpperCase().toCharArray();
            int diff = 0;
            // Two indexes are needed because matching digit runs can have different lengths, as in
            // "A7B" against "A007B".
            for (int i = 0, j = 0; i < c1.length && j < c2.length;) {
                if (Character.isDigit(c1[i]) && Character.isDigit(c2[j])) {
                    // String first sorts 1, 2, 25, 3. We want 1, 2, 3, 25
                    int startI = i;
                    int startJ = j;
                    for (; i < c1.length && Character.isDigit(c1[i]); i++)
                        ;
                    for (; j < c2.length && Character.isDigit(c2[j]); j++)
                        ;
                    // BigInteger parses digit runs of any length without overflow; runs with
                    // leading zeros, such as "007" and "7", have the same value and count as equal
                    // here.
                    BigInteger num1 = new BigInteger(new String(c1, startI, i
                            - startI));
                    BigInteger num2 = new BigInteger(new String(c2, startJ, j
                            - startJ));
                    if (num1.compareTo(num2) < 0) {
                        diff = -1;
                    } else if (num1.compareTo(num2) > 0) {
                        diff = 1;
                    }
                    if (diff != 0) {
                        break;
                    }
                    // i and j already point past the numbers
                } else {
                    // The difference of two uppercased chars decides the order when at least one
                    // of them is not a digit.
                    diff = c1[i] - c2[j];
                    if (diff != 0) {
                        break;
                    }
                    i++;
                    j++;
                }
            }
            // If everything compared was equal, the shorter name comes first: "PIC" against "PIC1"
            // gives 3 - 4 = -1, and "A7" against "A007" gives 2 - 4 = -2.
            if (diff == 0) {
                diff = c1.length - c2.length;
            }
            if (reverseOrder) {
                diff *= -1;
            }
            return diff;
        }
    }

    private static class LastModifiedDateComparator implements
            Comparator<AlbumObject> {
        boolean reverseOrder;

        public LastModifiedDateComparator(boolean reverseOrder) {
            this.reverseOrder = reverseOrder;
        }

        public int compare(AlbumObject o1, AlbumObject o2) {
            // The long difference is clamped to -1, 0 or 1 before the int cast, because casting a
            // large millisecond difference directly could cut off high bits and flip the sign.
            long diff = o1.getFile().lastModified() - o2.getFile().lastModified();
            if (diff < 0) {
                diff = -1;
            }
            if (diff > 0) {
                diff = 1;
            }
            if (reverseOrder) {
                diff *= -1;
            }
            return (int) diff;
        }
    }

    private static class AddedDateComparator implements Comparator<AlbumObject> {
        boolean reverseOrder;

        public AddedDateComparator(boolean reverseOrder) {
            this.reverseOrder = reverseOrder;
        }

        public int compare(AlbumObject o1, AlbumObject o2) {
            // Clamped to -1, 0 or 1 for the same reason as the modified-date comparison.
            long diff = o1.getWhenAdded() - o2.getWhenAdded();
            if (diff < 0) {
                diff = -1;
            }
            if (diff > 0) {
                diff = 1;
            }
            if (reverseOrder) {
                diff *= -1;
            }
            return (int) diff;
        }
    }

    private static class CameraDateComparator implements
            Comparator<AlbumObject> {
        boolean reverseOrder;

        public CameraDateComparator(boolean reverseOrder) {
            this.reverseOrder = reverseOrder;
        }

        public int compare(AlbumObject o1, AlbumObject o2) {
            long d1 = o1.getCameraDate();
            long d2 = o2.getCameraDate();
            // A camera date of 0 falls back to the object's last-modified time, so objects without
            // a camera date still get a place in the timeline.
            if (d1 == 0) {
                d1 = o1.getLastModified();
            }
            if (d2 == 0) {
                d2 = o2.getLastModified();
            }
            long diff = d1 - d2;
            if (diff < 0) {
                diff = -1;
            }
            if (diff > 0) {
                diff = 1;
            }
            if (reverseOrder) {
                diff *= -1;
            }
            return (int) diff;
        }
    }

    private static class RatingComparator implements Comparator<AlbumObject> {

        boolean reverseOrder;

        public RatingComparator(boolean reverseOrder) {
            this.reverseOrder = reverseOrder;
        }

        public int compare(AlbumObject o1, AlbumObject o2) {
            int diff = o1.getRating() - o2.getRating();
            // With reverse false, the negated difference puts higher ratings first: ratings 5 and
            // 3 give diff 2, which returns -2, so 5 comes first. Reverse gives ascending ratings.
            return reverseOrder ? diff : -diff;
        }
    }

    /**
     * Returns s1 unless it is empty, which lets titles and comments fall back to the object's
     * name.
     */
    private static String get(String s1, String s2) {
        return s1.length() > 0 ? s1 : s2;
    }

    private static class TitleComparator implements Comparator<AlbumObject> {
        boolean reverseOrder;

        public TitleComparator(boolean reverseOrder) {
            this.reverseOrder = reverseOrder;
        }

        public int compare(AlbumObject o1, AlbumObject o2) {
            // Objects without a title sort by name, mixed in with the titled objects.
            int diff = get(o1.getTitle(), o1.getName()).compareToIgnoreCase(
                    get(o2.getTitle(), o2.getName()));
            if (reverseOrder) {
                diff *= -1;
            }
            return diff;
        }
    }

    private static class CommentComparator implements Comparator<AlbumObject> {
        boolean reverseOrder;

        public CommentComparator(boolean reverseOrder) {
            this.reverseOrder = reverseOrder;
        }

        public int compare(AlbumObject o1, AlbumObject o2) {
            // Works like the title comparison, using the comment text with the name as fallback.
            int diff = get(o1.getComment(), o1.getName()).compareToIgnoreCase(
                    get(o2.getComment(), o2.getName()));
            if (reverseOrder) {
                diff *= -1;
            }
            return diff;
        }
    }

    private static class CategoryComparator implements Comparator<AlbumObject> {
        boolean reverseOrder;

        public CategoryComparator(boolean reverseOrder) {
            this.reverseOrder = reverseOrder;
        }

        public int compare(AlbumObject o1, AlbumObject o2) {
            // Compares one combined key, made of the category text, extension and name joined with
            // no separator, case-insensitively.
            int diff = (o1.getCategory().toString()
                    + IO.extensionOf(o1.getName()) + o1.getName())
                    .compareToIgnoreCase(o2.getCategory().toString()
                            + IO.extensionOf(o2.getName()) + o2.getName());
            if (reverseOrder) {
                diff *= -1;
            }
            return diff;
        }
    }

}
