/*
 * Shows one listing's location on a Google map with a single titled marker. createIntent converts
 * the listing into a Location, serializes it to JSON with Gson and stores it as an intent extra.
 * onCreate decodes that extra into place and then asks the map fragment for its map
 * asynchronously. onMapReady runs later and only then adds the marker and moves the camera, so
 * place is already set by the time the map arrives.
 */
package com.ralmevan.geappkit.listingkit.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.listingkit.model.ListingInfo;
import com.ralmevan.geappkit.listingkit.model.Location;
import com.ralmevan.geappkit.ui.BaseActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;

public class PlaceActivity extends BaseActivity implements OnMapReadyCallback {
  private Location place;
  private GoogleMap map;

  /**
   * The extra key must match the one read in onCreate. Only what the Location constructor copies
   * from the ListingInfo reaches this activity.
   */
  public static Intent createIntent(Context context, ListingInfo listingInfo) {
    Intent intent = new Intent(context, PlaceActivity.class);
    Gson gson = new Gson();
    String json = gson.toJson(new Location(listingInfo), Location.class);
    intent.putExtra("com.ralmevan.geappkit.place", json);
    return intent;
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_place);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    // If the extra is missing, place stays null and the map opens with no marker and the default
    // camera.
    String json = getIntent().getStringExtra("com.ralmevan.geappkit.place");
    if (json != null) {
      Gson gson = new Gson();
      place = gson.fromJson(json, Location.class);
    }

    SupportMapFragment mapFragment =
        (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
    // getMapAsync returns at once; the marker and camera work waits for onMapReady.
    mapFragment.getMapAsync(this);
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    // The up arrow enabled in onCreate arrives as android.R.id.home, and finishing returns to the
    // previous screen.
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override public void onMapReady(GoogleMap googleMap) {
    map = googleMap;
    if (place != null) {
      LatLng center = new LatLng(place.getLatitude(), place.getLongitude());
      MarkerOptions markerOptions = new MarkerOptions()
          .position(center)
          .title(place.getName());
      map.addMarker(markerOptions);
      // moveCamera jumps to the marker without animation, using 18.0f as the zoom level.
      map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 18.0f));
    }
  }
}
