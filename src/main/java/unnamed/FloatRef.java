package unnamed;

/** A mutable float reference that a lambda or helper can update for its caller. */
public final class FloatRef {
    public float element;
}
