/*
 * Asks for fine location permission when it is missing and passes the outcome to startLocation or
 * stopLocation, which are empty here and meant to be overridden. requestLocation calls
 * startLocation at once when the permission is already held. Otherwise the system prompt answers
 * through onRequestPermissionsResult.
 */
package com.sylerio.plaguemanagement.activity;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Screen that uses the device location: requestLocation asks for fine location permission and ends in
 * startLocation (granted) or stopLocation (refused).
 */
public class BaseLocationActivity extends AppCompatActivity {
  private static final int LOCATION_PERMISSION_REQUEST = 0;

  public void requestLocation() {
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
      startLocation();
    } else {
      ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == LOCATION_PERMISSION_REQUEST) {
      // An empty result array, which Android delivers when the request is interrupted, counts as
      // refused.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        startLocation();
      } else {
        stopLocation();
      }
    }
  }

  public void startLocation() {
  }

  public void stopLocation() {
  }
}
