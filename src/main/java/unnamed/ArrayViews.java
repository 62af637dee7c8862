package unnamed;

import java.util.List;

import kotlin.collections.ArraysKt;

/** List views of arrays. */
public final class ArrayViews {
    private ArrayViews() {}

    public static <T> List<T> asList(T[] elements) {
        return ArraysKt.asList(elements);
    }
}
