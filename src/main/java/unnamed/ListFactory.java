package unnamed;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** Read-only lists made from arrays. */
public final class ListFactory {
    private ListFactory() {}

    public static <T> List<T> listOf(T[] elements) {
        return CollectionsKt.listOf(elements);
    }
}
