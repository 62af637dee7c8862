package unnamed;

/** A mutable int reference that a lambda or helper can update for its caller. */
public final class IntRef {
    public int element;
}
