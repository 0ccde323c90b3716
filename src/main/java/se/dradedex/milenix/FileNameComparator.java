/*
 * Orders File objects by upper-cased name, with runs of digits compared as whole numbers so names
 * sort naturally; the constructor flag negates every result for descending order.
 */
package se.dradedex.milenix;

import java.io.File;
import java.math.BigInteger;
import java.util.Comparator;

/**
 * Alphanumeric comparator for file names, for more natural sorting (treats
 * numbers as such, so that e.g. "Example 2" will sort before "Example 10")
 *
 */
public class FileNameComparator implements Comparator {
    boolean reverseOrder;

    public FileNameComparator(boolean reverseOrder) {
        this.reverseOrder = reverseOrder;
    }

    @Override
    public int compare(Object o1, Object o2) {
        char[] c1 = ((File) o1).getName().toUpperCase().toCharArray();
        char[] c2 = ((File) o2).getName().toUpperCase().toCharArray();

        int diff = 0;
        // Both names are walked in step; when both positions hold a digit, the whole digit runs
        // are parsed as BigInteger, so "IMG10" against "IMG9" compares 10 with 9 and returns 1,
        // and long runs cannot overflow.
        for (int i = 0, j = 0; i < c1.length && j < c2.length; ) {
            if (Character.isDigit(c1[i]) && Character.isDigit(c2[j])) {
                int si = i;
                int sj = j;

                while (i < c1.length && Character.isDigit(c1[i])) i++;
                while (j < c2.length && Character.isDigit(c2[j])) j++;

                BigInteger n1 = new BigInteger(new String(c1, si, i - si));
                BigInteger n2 = new BigInteger(new String(c2, sj, j - sj));
                if (n1.compareTo(n2) < 0) {
                    diff = -1;
                } else if (n1.compareTo(n2) > 0) {
                    diff = 1;
                }
            } else {
                diff = c1[i] - c2[j];
                i++;
                j++;
            }

            if (diff != 0) {
                break;
            }
        }

        // If every compared part matched, the shorter name sorts first: "A01" against "A1" is
        // equal numerically, then gives 3 - 2 = 1.
        if (diff == 0)
            diff = c1.length - c2.length;

        return reverseOrder ? -diff : diff;
    }
}
