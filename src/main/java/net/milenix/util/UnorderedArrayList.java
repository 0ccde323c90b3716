package net.milenix.util;

import java.util.ArrayList;

/**
 * A list whose order is the order items were found in, not yet sorted; its type marks it so.
 */
public class UnorderedArrayList<E> extends ArrayList<E> {
}
