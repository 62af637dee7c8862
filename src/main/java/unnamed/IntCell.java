package unnamed;

/** A mutable int cell that a lambda or helper can update for its caller. */
public final class IntCell {
    public int value;
}
