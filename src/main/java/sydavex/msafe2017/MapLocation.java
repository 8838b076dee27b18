/*
 * Shows the coordinates already held in config at once, then registers this activity with every
 * enabled location provider. Each fix overwrites config.latt and config.longi and redraws the
 * text. Updates start in onCreate, are retried after the permission dialog answers, and are
 * removed in onDestroy.
 */
package sydavex.msafe2017;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import sydavex.msafe2017.clsumum.config;

/**
 * Stand-in for the map: shows the position that the location providers report and keeps each fix
 * in config.latt and config.longi. Back closes it.
 */
public class MapLocation extends AppCompatActivity implements LocationListener {
    TextView myText;
    LocationManager locationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myText = new TextView(this);
        myText.setPadding(32, 32, 32, 32);
        setContentView(myText);
        // Runs before any fix arrives, so the screen starts with whatever coordinates config
        // already holds.
        showLocation();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        startUpdates();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Ignores the request code and results and simply calls startUpdates again, which checks
        // the permissions afresh.
        startUpdates();
    }

    private void startUpdates() {
        // On API 23 and up, updates need either fine or coarse location granted. With neither,
        // only fine is requested and the method returns; onRequestPermissionsResult later retries.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
            return;
        }
        // Only enabled providers are asked. A minimum time of 0 and a distance of 0 request every
        // fix each provider reports.
        for (String aprovider : locationManager.getProviders(true)) {
            locationManager.requestLocationUpdates(aprovider, 0, 0, this);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters from all providers, so the manager stops calling back into a destroyed
        // activity.
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    private void showLocation() {
        myText.setText("Latitude: " + config.latt + "\nLongitude: " + config.longi);
    }

    public void onLocationChanged(Location location) {
        config.latt = location.getLatitude();
        config.longi = location.getLongitude();
        showLocation();
    }

    public void onProviderDisabled(String provider) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
