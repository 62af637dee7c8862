/*
 * Adapts the platform back-invoked callback to one of three target types, chosen by an integer
 * kind.
 */
package unnamed;

import android.window.OnBackInvokedCallback;

public final class BackCallbackAdapter implements OnBackInvokedCallback {
   public final int kind;
   public final Object target;

   public BackCallbackAdapter(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   public final void onBackInvoked() {
      // Kind 0 casts to Lifecycle, 1 to Callback2, any other to Runnable; a mismatched target
      // throws ClassCastException.
      switch (this.kind) {
            case 0 -> ((Lifecycle)this.target).dispatch();
            case 1 -> ((Callback2)this.target).invoke();
            default -> ((Runnable)this.target).run();
      };
   }
}
