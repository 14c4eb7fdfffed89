/*
 * Takes one position snapshot in the constructor and exposes it through getters; nothing refreshes
 * it later, so a newer reading needs a new instance. canGetLocation reports only that a provider
 * was on, not that a fix was found, so it can be true while both coordinates are still 0.0. The
 * two alert methods share one dialog that differs only in its message and offers a jump to the
 * system location settings.
 */
package in.brarovia.trw;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * Reads the device position once, when built, from the last known location of the GPS or network
 * provider. Latitude and longitude stay 0.0 while no provider is on or none has a location yet.
 */
public class GPSTracker {
    Context mContext;
    public boolean isGPSEnabled = false;
    boolean isNetworkEnabled = false;
    boolean canGetLocation = false;
    double latitude = 0.0, longitude = 0.0;

    public GPSTracker(Context context) {
        mContext = context;
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // Provider states are read once here; turning location on later does not change this
        // object.
        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (isGPSEnabled || isNetworkEnabled) {
            canGetLocation = true;
            try {
                Location location = null;
                // GPS is asked first, and the network provider only when GPS gave nothing. With
                // both on and no GPS fix yet, the network's last location is used.
                if (isGPSEnabled) {
                    location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
                if (location == null && isNetworkEnabled) {
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
                if (location != null) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void showSettingsAlert() {
        showAlert("Location is off. Turn it on in Settings to send the location with the module's requests.");
    }

    public void showSettingsAlert_1() {
        showAlert("Location is off. Turn it on in Settings to register the license.");
    }

    private void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Location Settings");
        builder.setMessage(message);
        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancel only closes the dialog; location stays off and nothing else runs.
                dialog.cancel();
            }
        });
        builder.show();
    }
}
