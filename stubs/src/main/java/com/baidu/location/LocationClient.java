/*
 * Stand-in for the Baidu location SDK's LocationClient (com.baidu.location): while started, tells its
 * listeners on the main thread Android's newest last known location, at once and then every scanSpan ms.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            BDLocation location = lastKnownLocation();
            if (location != null) {
                for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners))
                    listener.onReceiveLocation(location);
            }
            if (started && option.getScanSpan() >= 1000)
                handler.postDelayed(this, option.getScanSpan());
        }
    };

    public LocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        started = true;
        reportNow();
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(report);
    }

    /** Asks for a report now; 0 when asked, 1 when the client is not started. */
    public int requestLocation() {
        if (!started)
            return 1;
        reportNow();
        return 0;
    }

    private void reportNow() {
        handler.removeCallbacks(report);
        handler.post(report);
    }

    private BDLocation lastKnownLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        // Only cached fixes from the device's enabled providers are read, whereas the Baidu SDK
        // works out a fresh position itself.
        for (String provider : manager.getProviders(true)) {
            if (!option.isOpenGps() && LocationManager.GPS_PROVIDER.equals(provider))
                continue;
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime()))
                    best = location;
            } catch (SecurityException e) {
                // no location permission: this provider tells nothing
            }
        }
        // The coordinates go out as the device gives them; the Baidu SDK converts them to the
        // coorType set on the option.
        return best == null ? null : new BDLocation(best.getLatitude(), best.getLongitude());
    }
}
