/*
 * Declares three result kinds; getEntries returns the Kotlin EnumEntries list, built once from
 * values() in declaration order.
 */
package com.renlalia.speech_to_text;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ResultType {
    partial,
    intermediate,
    finalResult;

    private static final EnumEntries<ResultType> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<ResultType> getEntries() {
        return ENTRIES;
    }
}
