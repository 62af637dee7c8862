package unnamed;

import kotlin.text.StringsKt;

/** Text checks: blank, contains, trim and suffix removal. */
public final class BlankTextChecker {
    private BlankTextChecker() {}

    public static boolean isBlank(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    public static boolean contains(CharSequence text, CharSequence other, boolean ignoreCase) {
        return StringsKt.contains(text, other, ignoreCase);
    }

    public static CharSequence trim(CharSequence text) {
        return StringsKt.trim(text);
    }

    public static String removeSuffix(String text, CharSequence suffix) {
        return StringsKt.removeSuffix(text, suffix);
    }
}
