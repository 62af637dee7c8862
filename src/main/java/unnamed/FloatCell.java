package unnamed;

/** A mutable float cell that a lambda or helper can update for its caller. */
public final class FloatCell {
    public float value;
}
