package unnamed;

/** A mutable reference cell that a lambda or helper can update for its caller. */
public final class ObjectCell {
    public Object value;
}
