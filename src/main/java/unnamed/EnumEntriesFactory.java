package unnamed;

/** Makes the entries list of an enum from its values(). */
public final class EnumEntriesFactory {
    private EnumEntriesFactory() {}

    public static <E extends Enum<E>> EnumEntries<E> enumEntries(E[] values) {
        return new EnumEntries<>(values);
    }
}
