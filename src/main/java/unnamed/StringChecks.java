package unnamed;

import kotlin.text.StringsKt;

/** Whether a text is empty or only white space. */
public final class StringChecks {
    private StringChecks() {}

    public static boolean isBlank(CharSequence text) {
        return StringsKt.isBlank(text);
    }
}
