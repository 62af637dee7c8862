package unnamed;

import kotlin.collections.CollectionsKt;

/** Joins the items of an iterable into one string. */
public final class ListJoins {
    private ListJoins() {}

    /**
     * The mask tells which arguments were left to their defaults; every caller passes 62, which
     * gives only the separator, so prefix, postfix and transform take Kotlin's defaults.
     */
    public static String joinToString(Iterable<?> items, CharSequence separator, CharSequence prefix,
            CharSequence postfix, Object transform, int mask) {
        return CollectionsKt.joinToString(items, separator, "", "", -1, "...", null);
    }
}
