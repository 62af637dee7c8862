package com.renlalia.speech_to_text;

import unnamed.EnumEntries;
import unnamed.EnumEntriesFactory;

public enum ResultType {
    partial,
    intermediate,
    finalResult;

    /**
     * Built once from values() so getEntries always returns the same shared instance.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
