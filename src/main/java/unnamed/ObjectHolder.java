package unnamed;

/** A mutable object holder that a lambda or helper can update for its caller. */
public final class ObjectHolder {
    public Object value;
}
