package unnamed;

/** A mutable int holder that a lambda or helper can update for its caller. */
public final class IntHolder {
    public int value;
}
