/*
 * Bridges a Consumer location result back to MainActivity's static handler, carrying the request
 * state captured when the adapter was built.
 */
package unnamed;

import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;

import com.sydetro.sydetro_app.MainActivity;

import java.util.function.Consumer;

// Location callback that hands the fetched location and captured state to MainActivity.
public final class LocationCallbackAdapter implements Consumer {
   public final Session session;
   public final Callback callback;
   public final String requestKey;
   public final MainActivity activity;
   public final String endpoint;
   public final String authToken;
   public final Handler handler;
   public final LocationManager locationManager;

   /**
    * Takes locationManager first, unlike the field order, so callers must follow this parameter
    * order rather than the field listing.
    */
   public LocationCallbackAdapter(LocationManager locationManager, Session session, Callback callback, String requestKey, MainActivity activity, String endpoint, String authToken, Handler handler) {
      this.session = session;
      this.callback = callback;
      this.requestKey = requestKey;
      this.activity = activity;
      this.endpoint = endpoint;
      this.authToken = authToken;
      this.handler = handler;
      this.locationManager = locationManager;
   }
   @Override public final void accept(Object obj) {
      LocationManager locationManager = this.locationManager;
      // Casting to Location throws ClassCastException for any other type, while a null passes
      // through to the handler unchanged.
      Location location = (Location)obj;
      // All captured values plus the location go out in one static call; the adapter itself only
      // holds the final fields set at construction.
      MainActivity.onLocationFetched(this.session, this.callback, this.requestKey, this.activity, this.endpoint, this.authToken, this.handler, locationManager, location);
   }
}
