package unnamed;

/** A mutable float holder that a lambda or helper can update for its caller. */
public final class FloatHolder {
    public float value;
}
