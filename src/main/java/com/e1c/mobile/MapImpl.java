/*
 * An Activity that shows a full-screen Google map with one titled marker per point, plus static
 * helpers for a Play services check and for geocoding. show() packs a native pointer, the titles
 * and the flat coordinate array into Intent extras and starts the Activity. onCreate reads those
 * extras back into two parallel lists and asks the map fragment for its map asynchronously.
 * onMapReady stores the map once, fits the camera to the points and adds the markers. finish()
 * hands the stored pointer to NativeOnFinish before the Activity closes.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.LatLngBounds.Builder;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MapImpl extends FragmentActivity
	implements OnMapReadyCallback
{

	/**
	 * Called from finish() with the pointer that loadMarkers read from the "native" extra.
	 */
	private native void NativeOnFinish(long nativePtr);

	/**
	 * Stays 0 when the Intent carries no extras, and finish() then passes 0 to the native side.
	 */
	private long nativePtr = 0;

	@Keep
	public static void show(long nativePtr, String titles[], double coords[])
	{
		// coords holds one latitude/longitude pair per title, laid out flat; for example, titles
		// {"A","B"} go with coords {lat A, lng A, lat B, lng B}.
		final Activity activity = App.sActivity;
		Intent intent = new Intent(activity, MapImpl.class);

		Bundle b = new Bundle();
		b.putLong("native", nativePtr);
		b.putStringArray("titles", titles);
		b.putDoubleArray("coords", coords);
		intent.putExtras(b);

		activity.startActivity(intent);
	}

	@Keep
	public static boolean checkPlayServices()
	{
		Activity activity = App.sActivity;
		// Returns true only on SUCCESS; any other code shows the Play services error dialog for
		// that code, with request code 1, and returns false.
		final int resultCode =
			GooglePlayServicesUtil.isGooglePlayServicesAvailable(
				activity.getApplicationContext());
		if (resultCode != ConnectionResult.SUCCESS) {
			GooglePlayServicesUtil.getErrorDialog(resultCode, activity, 1).show();
			return false;
		}
		return true;
	}

	void setFullscreen()
	{
		// Android accepts requestWindowFeature only before content is set, which is why onCreate
		// calls this before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Parallel to markerOptions: the same index holds a point and the marker built from it.
	 */
	private final ArrayList<LatLng> latLngs = new ArrayList<LatLng>();
	private ArrayList<MarkerOptions> markerOptions = new ArrayList<MarkerOptions>();

	void loadMarkers()
	{
		Bundle b = getIntent().getExtras();
		if (b != null) {
			nativePtr = b.getLong("native");
			String titles[] = b.getStringArray("titles");
			double coords[] = b.getDoubleArray("coords");
			// Title i takes coords[2i] and coords[2i+1], so coords needs at least twice as many
			// values as there are titles; for example, i = 1 reads coords[2] and coords[3]. With
			// null or empty coords no markers are built, and the camera is left where it is.
			if ((coords != null) && (coords.length > 0)) {
				for (int i = 0; i < titles.length; ++i) {
					LatLng latLng = new LatLng(coords[(i * 2)], coords[(i * 2) + 1]);
					latLngs.add(latLng);
					markerOptions.add(new MarkerOptions().position(latLng).title(titles[i]));
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setFullscreen();

		setContentView(R.layout.map_impl);

		// The lists must be filled before the map callback reads them.
		loadMarkers();

		initMap();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// onCreate has already asked once; the null check in initMap keeps further requests cheap
		// until the map arrives.
		initMap();
	};

	private GoogleMap map;

	private void initMap()
	{
		// map is assigned only in onMapReady, so every call before then issues another
		// getMapAsync.
		if (map == null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			SupportMapFragment mapFragment = (SupportMapFragment) fragmentManager.findFragmentById(R.id.map);
			mapFragment.getMapAsync(this);
		}
	};

	@Override
	public void onMapReady(GoogleMap map)
	{
		// onCreate and onResume may both have asked for the map before it came; the markers are
		// added once.
		if (this.map != null)
			return;
		this.map = map;
		fitCameraToMarkers();
	};

	private void fitCameraToMarkers()
	{
		if (!latLngs.isEmpty()) {
			// Waits for the first camera change, by which time the map has been laid out;
			// newLatLngBounds with only a padding needs the map's size. The move uses 50 px of
			// padding around the bounds of all points.
			this.map.setOnCameraChangeListener(new OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition position)
				{
					Builder bounds = new LatLngBounds.Builder();
					for (LatLng latLng : latLngs)
						bounds.include(latLng);
					map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 50));

					// The bounds move itself fires this second listener once. When the points are
					// very close together, as with a single marker, the fit can zoom in past 17.
					// In that case the camera is pulled back to zoom 17 on the same target. The
					// listener is then removed, so later user gestures are left alone.
					map.setOnCameraChangeListener(new OnCameraChangeListener() {
						@Override
						public void onCameraChange(CameraPosition position)
						{
							if (position.zoom > 17) {
								map.moveCamera(CameraUpdateFactory.newLatLngZoom(position.target, 17));
							}
							map.setOnCameraChangeListener(null);
						}
					});
				}
			});
		}

		// Markers are added immediately, whether or not the camera fit is still pending.
		for (final MarkerOptions markerOption : markerOptions) {
			map.addMarker(markerOption);
		}
	}

	@Override
	public void finish()
	{
		// Notifies the native side before the Activity is finished, on every call to finish().
		NativeOnFinish(nativePtr);
		super.finish();
	}

	@Keep
	public static Geocoder getGeoCoder()
	{
		// Each call returns a new Geocoder bound to App.sActivity.
		return new Geocoder(App.sActivity);
	}

	@Keep
	public static Address getAddressByLocation(Geocoder geocoder, double latitude, double longitude)
	{
		try {
			// Asks for at most one result and returns it, or returns null when the list is empty
			// or anything is thrown. Geocoder throws, for example, IOException when the service is
			// unavailable and IllegalArgumentException for out-of-range coordinates.
			List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);

			if (addresses.size() > 0)
				return addresses.get(0);

			return null;

		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	@Keep
	public static Address getLocationByAddress(Geocoder geocoder, String addressString)
	{
		try {
			// Only IOException is caught here, so any other exception from getFromLocationName
			// reaches the caller; an empty result gives null.
			List<Address> addresses = geocoder.getFromLocationName(addressString, 1);

			if (addresses.size() > 0)
				return addresses.get(0);

			return null;

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

}
