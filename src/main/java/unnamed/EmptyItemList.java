package unnamed;

import java.util.Collections;
import java.util.List;

/** The shared empty, read-only list of items. */
public final class EmptyItemList {
    public static final List INSTANCE = Collections.emptyList();

    private EmptyItemList() {}
}
