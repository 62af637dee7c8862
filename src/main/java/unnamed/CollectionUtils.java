package unnamed;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** Last element and joining of collections. */
public final class CollectionUtils {
    private CollectionUtils() {}

    public static <T> T lastOrNull(List<? extends T> list) {
        return CollectionsKt.lastOrNull(list);
    }

    /**
     * Joins the items with the separator. The mask says which of the other arguments were given;
     * 62 means only the separator was, so the defaults stand for the rest.
     */
    public static String joinToString(Iterable<?> items, CharSequence separator, CharSequence prefix,
            CharSequence postfix, Object transform, int mask) {
        return ListJoins.joinToString(items, separator, prefix, postfix, transform, mask);
    }
}
