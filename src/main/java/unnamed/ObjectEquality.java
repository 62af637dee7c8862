package unnamed;

import java.util.Objects;

/** Null-safe equality. */
public final class ObjectEquality {
    private ObjectEquality() {}

    public static boolean areEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }
}
