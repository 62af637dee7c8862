package unnamed;

/** String concatenation where either side may be null. */
public final class TextConcat {
    private TextConcat() {}

    public static String concat(String first, Object second) {
        return String.valueOf(first) + second;
    }
}
