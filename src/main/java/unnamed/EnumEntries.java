package unnamed;

import java.util.AbstractList;

/** The constants of an enum as a read-only list. */
public final class EnumEntries<E extends Enum<E>> extends AbstractList<E> {
    private final E[] entries;

    EnumEntries(E[] entries) {
        this.entries = entries.clone();
    }

    @Override
    public E get(int index) {
        return entries[index];
    }

    @Override
    public int size() {
        return entries.length;
    }
}
