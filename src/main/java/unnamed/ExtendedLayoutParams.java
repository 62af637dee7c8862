/*
 * Layout parameters that add boolean and integer fields on top of LayoutParamsBase.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public final class ExtendedLayoutParams extends LayoutParamsBase {
    /**
     * These fields start as false or 0 in every constructor, because none of the constructors sets
     * them.
     */
    public boolean dirty;
    public int gravityFlags;
    public int gravityOffset;
    public boolean enabled;
    public boolean shown;
    public boolean visible;

    /**
     * Each constructor only passes its arguments on to LayoutParamsBase.
     */
    public ExtendedLayoutParams(int width, int height) {
        super(width, height);
    }

    public ExtendedLayoutParams(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendedLayoutParams(ViewGroup.LayoutParams layoutParams) {
        super(layoutParams);
    }
}
