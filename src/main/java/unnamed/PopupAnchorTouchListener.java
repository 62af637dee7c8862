/*
 * Touch-forwarding listener tied to a PopupHost: the dropdown helper is the forwarding target, and
 * a forwarded tap places the host's popup.
 */
package unnamed;

// Forwarding listener that shows the host's popup when it is not already showing.
public final class PopupAnchorTouchListener extends AnchoredTouchListener {
   public final PopupHost host;
   public final DropdownHelper dropdownHelper;

   /**
    * The dialogRef given to the superclass can differ from host, which is the one onForwardingTap
    * acts on.
    */
   public PopupAnchorTouchListener(PopupHost host, PopupHost dialogRef, DropdownHelper dropdownHelper) {
      super(dialogRef);
      this.host = host;
      this.dropdownHelper = dropdownHelper;
   }
   @Override public final TouchListener getListener() {
      return this.dropdownHelper;
   }

   @Override
   public final boolean onForwardingTap() {
      PopupHost host = this.host;
      // Places the popup only when it is hidden; returning true either way reports the tap as
      // handled.
      if (!host.getInternalPopup().isShowing()) {
         host.positioner.place(PopupPositions.leftOf(host), PopupPositions.topOf(host));
      }
      return true;
   }
}
