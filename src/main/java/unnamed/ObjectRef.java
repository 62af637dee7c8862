package unnamed;

/** A mutable object reference that a lambda or helper can update for its caller. */
public final class ObjectRef {
    public Object element;
}
