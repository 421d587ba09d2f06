// Stand-in for Minecraft's non-null list: a list over a delegate (fixed-size from withSize, growing from create) that refuses null elements.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class NonNullList<E> extends AbstractList<E> {
    private final List<E> items;
    private final E defaultValue;

    protected NonNullList(List<E> items, E defaultValue) {
        this.items = items;
        this.defaultValue = defaultValue;
    }

    public static <E> NonNullList<E> create() {
        return new NonNullList<>(new ArrayList<>(), null);
    }

    @SuppressWarnings("unchecked")
    public static <E> NonNullList<E> withSize(int size, E fill) {
        Object[] items = new Object[size];
        Arrays.fill(items, Objects.requireNonNull(fill));
        return new NonNullList<>((List<E>) Arrays.asList(items), fill);
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public E set(int index, E element) {
        return items.set(index, Objects.requireNonNull(element));
    }

    @Override
    public void add(int index, E element) {
        items.add(index, Objects.requireNonNull(element));
    }

    @Override
    public E remove(int index) {
        return items.remove(index);
    }

    /** A fixed-size list is refilled with its default value; a growing one is emptied. */
    @Override
    public void clear() {
        if (defaultValue == null) {
            items.clear();
        } else {
            items.replaceAll(element -> defaultValue);
        }
    }

    @Override
    public int size() {
        return items.size();
    }
}
