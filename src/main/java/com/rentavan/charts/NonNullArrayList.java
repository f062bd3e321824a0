package com.rentavan.charts;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A subclass of {@link ArrayList} whose add, addAll and set operations reject null elements
 * ({@link NullPointerException} will be thrown).
 *
 * @param <E> The element type.
 */
class NonNullArrayList<E> extends ArrayList<E> {

    /**
     * Changing this breaks deserialisation of instances serialised earlier.
     */
    private static final long serialVersionUID = 8109538979144194735L;

    /**
     * Creates an {@link NonNullArrayList} with the elements of the specified collection in the
     * order they are returned by the collection's iterator.
     *
     * @param c the collection whose elements are to be placed into this list
     * @param <E> The element type.
     * @return {@link NonNullArrayList} of the specified collection.
     */
    static <E> NonNullArrayList<E> copyOf(Collection<? extends E> c) {
        return new NonNullArrayList<E>(c);
    }

    private NonNullArrayList(Collection<? extends E> c) {
        super(c);
    }

    NonNullArrayList() {}

    @Override
    public boolean add(E object) {
        rejectNull(object == null);
        return super.add(object);
    }

    @Override
    public void add(int index, E object) {
        rejectNull(object == null);
        super.add(index, object);
    }

    @Override
    public boolean addAll(Collection<? extends E> collection) {
        // Checks before adding, so a rejected collection leaves the list unchanged. A null
        // collection throws when iterated.
        rejectNull(containsNull(collection));
        return super.addAll(collection);
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> collection) {
        rejectNull(containsNull(collection));
        return super.addAll(index, collection);
    }

    @Override
    public E set(int index, E object) {
        rejectNull(object == null);
        return super.set(index, object);
    }

    /**
     * Throws before the superclass call, so the list is never modified when a null is rejected.
     */
    private void rejectNull(boolean condition) {
        if (condition) {
            throw new NullPointerException("Cannot add null elements.");
        }
    }

    private static boolean containsNull(Collection<?> collection) {
        for (Object element : collection) {
            if (element == null) {
                return true;
            }
        }
        return false;
    }
}
