/*
 * An immutable value holding one back-navigation gesture sample, with equality and hashing over
 * all five fields and a readable string form.
 */
package unnamed;

public final class NavigationEvent {
    public final int swipeEdge;
    public final long frameTimeMillis;
    public final float touchX;
    public final float touchY;
    public final float progress;

    /**
     * The parameter order differs from the field order: progress comes first, then touchX, touchY,
     * swipeEdge and frameTimeMillis.
     */
    public NavigationEvent(float progress, float touchX, float touchY, int swipeEdge, long frameTimeMillis) {
        this.swipeEdge = swipeEdge;
        this.progress = progress;
        this.touchX = touchX;
        this.touchY = touchY;
        this.frameTimeMillis = frameTimeMillis;
    }

    @Override
    public boolean equals(Object other) {
        // The same reference returns true at once; otherwise the other object must have exactly
        // this runtime class before its fields are compared.
        if (this != other) {
            if (other != null && this.getClass() == other.getClass()) {
                NavigationEvent event = (NavigationEvent) other;
                if (this.touchX == event.touchX && this.touchY == event.touchY
                        && this.progress == event.progress
                        && this.swipeEdge == event.swipeEdge
                        && this.frameTimeMillis == event.frameTimeMillis) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the fields as a base-31 polynomial in the order touchX, touchY, progress,
        // swipeEdge, frameTimeMillis; with all floats 0, swipeEdge 1 and frameTimeMillis 0 this
        // gives (((0*31+0)*31+0)*31+1)*31+0 = 31.
        int result = Float.hashCode(this.touchX);
        result *= 31;
        result += Float.hashCode(this.touchY);
        result *= 31;
        result += Float.hashCode(this.progress);
        result *= 31;
        result += Integer.hashCode(this.swipeEdge);
        result *= 31;
        result += Long.hashCode(this.frameTimeMillis);
        return result;
    }

    @Override
    public String toString() {
        return "NavigationEvent(touchX=" + this.touchX
                + ", touchY=" + this.touchY
                + ", progress=" + this.progress
                + ", swipeEdge=" + this.swipeEdge
                + ", frameTimeMillis=" + this.frameTimeMillis + ")";
    }
}
