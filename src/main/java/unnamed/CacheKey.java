/*
 * Value key whose equality and hash depend only on the KeyValue taken from a FieldSource.
 */
package unnamed;

import java.util.Arrays;

public final class CacheKey {
    public final KeyValue key;

    public CacheKey(FieldSource source) {
        this.key = (KeyValue) source.value;
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof CacheKey)) return false;
        CacheKey that = (CacheKey) other;
        // The two null comparisons always hold, so equality rests on key alone.
        return EqualityUtil.areEqual(key, that.key) && EqualityUtil.areEqual(null, null) && EqualityUtil.areEqual(null, null);
    }

    @Override
    public final int hashCode() {
        // The hash covers key plus two constant nulls, so equal keys give equal hashes.
        return Arrays.hashCode(new Object[]{key, null, null});
    }
}
