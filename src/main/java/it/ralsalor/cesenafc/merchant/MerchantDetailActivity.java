/*
 * Shows one merchant's details taken from string extras on the launching Intent: name, address,
 * description, phone, email, transaction count and a small map at the merchant's coordinates.
 * onCreate reads the coordinates, requests the map asynchronously and fills each text view only
 * when its extra is non-empty, wiring the phone button and email row to dial and mail intents.
 * onMapReady later locks the map's gestures and places a marker at the stored coordinates. A
 * GoogleApiClient for location services is connected in onCreate, reconnected on suspension and
 * disconnected in onDestroy.
 */
package it.ralsalor.cesenafc.merchant;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.utils.GothamBoldButton;
import it.ralsalor.cesenafc.utils.GothamBoldTextView;
import it.ralsalor.cesenafc.utils.GothamBookTextView;

public class MerchantDetailActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ActivityCompat.OnRequestPermissionsResultCallback {

    private Bundle bundle;
    private GothamBoldButton bCall;
    private LinearLayout llMap, llTelephone, llEmail;
    private GothamBookTextView tvAddress, tvDescription, tvEmail, tvTelephone, tvTransactionsCount;
    private GothamBoldTextView tvName;
    private FusedLocationProviderClient flcClient;
    private SupportMapFragment mapFragment;
    private GoogleMap mapView;
    private Boolean mapAsyncDone = false;

    /**
     * Start at 0.0 and are replaced in onCreate from the extras before the map is requested, so
     * onMapReady sees the merchant's values.
     */
    private Double latitude = 0.0;
    private Double longitude = 0.0;
    private GoogleApiClient gacClient;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant_detail);

        // Every text and coordinate below is read from these extras; the emptiness checks use
        // getIntent().getStringExtra, which reads the same extras.
        bundle = getIntent().getExtras();

        bCall = (GothamBoldButton) findViewById(R.id.bCall);

        // Both coordinates must be present as numeric strings: Double.parseDouble throws
        // NullPointerException on null and NumberFormatException on text such as "abc", ending
        // onCreate.
        latitude = Double.parseDouble(bundle.getString("merchantLatitude"));
        longitude = Double.parseDouble(bundle.getString("merchantLongitude"));
        flcClient = LocationServices.getFusedLocationProviderClient(this);

        llTelephone = (LinearLayout) findViewById(R.id.llTelephone);
        llEmail = (LinearLayout) findViewById(R.id.llEmail);
        llMap = (LinearLayout) findViewById(R.id.llMap);

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fMap);
        // Returns at once; onMapReady is called back later with the map.
        mapFragment.getMapAsync(this);
        mapAsyncDone = true;

        tvAddress = (GothamBookTextView) findViewById(R.id.tvAddress);
        tvDescription = (GothamBookTextView) findViewById(R.id.tvDescription);
        tvEmail = (GothamBookTextView) findViewById(R.id.tvEmail);
        tvName = (GothamBoldTextView) findViewById(R.id.tvName);
        tvTelephone = (GothamBookTextView) findViewById(R.id.tvTelephone);
        tvTransactionsCount = (GothamBookTextView) findViewById(R.id.tvTransactionsCount);


        // Location services client; onConnectionSuspended reconnects it and onDestroy disconnects it.
        gacClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        gacClient.connect();

        // Nome esercente
        if (!TextUtils.isEmpty(getIntent().getStringExtra("merchantName"))) {
            tvName.setVisibility(View.VISIBLE);
            tvName.setText(bundle.getString("merchantName"));
        }

        // Indirizzo esercente
        if (!TextUtils.isEmpty(getIntent().getStringExtra("merchantCompleteAddress"))) {
            tvAddress.setVisibility(View.VISIBLE);
            tvAddress.setText(bundle.getString("merchantCompleteAddress"));
        }

        // Descrizione esercente
        if (!TextUtils.isEmpty(getIntent().getStringExtra("merchantDescription"))) {
            tvDescription.setVisibility(View.VISIBLE);
            tvDescription.setText(bundle.getString("merchantDescription"));
        }

        // Check telefono
        if (!TextUtils.isEmpty(getIntent().getStringExtra("merchantTelephone"))) {
            bCall.setVisibility(View.VISIBLE);
            llTelephone.setVisibility(View.VISIBLE);
            tvTelephone.setText(bundle.getString("merchantTelephone"));
            // The number is read again from the extras at click time and prefixed with tel:, so
            // ACTION_DIAL opens the dialer with it filled in without placing the call.
            bCall.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + bundle.getString("merchantTelephone")));
                    startActivity(intent);
                }
            });
        }

        // Check email
        if (!TextUtils.isEmpty(getIntent().getStringExtra("merchantEmail"))) {
            llEmail.setVisibility(View.VISIBLE);
            tvEmail.setText(bundle.getString("merchantEmail"));

            llEmail.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // A mailto: URI with ACTION_SENDTO lets email apps answer;
                    // FLAG_ACTIVITY_NEW_TASK starts the chosen app in a new task.
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("mailto:" + bundle.getString("merchantEmail")));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
        }

        // Check numero transazioni
        if (!TextUtils.isEmpty(getIntent().getStringExtra("merchantTransactionsCount"))) {
            try {
                // Shown only for counts above 1: "0" or "1" hides the view, "3" shows it; a
                // non-numeric value throws, is ignored below, and leaves the view as the layout
                // set it.
                if (Integer.parseInt(getIntent().getStringExtra("merchantTransactionsCount")) > 1) {
                    tvTransactionsCount.setVisibility(View.VISIBLE);
                    // From API 24 Html.fromHtml takes a mode flag, and FROM_HTML_MODE_LEGACY keeps
                    // the older parsing; earlier versions use the one-argument form. The count is
                    // first formatted into the transactions_count string resource.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        tvTransactionsCount.setText(Html.fromHtml(String.format(getString(R.string.transactions_count), bundle.getString("merchantTransactionsCount")), Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        tvTransactionsCount.setText(Html.fromHtml(String.format(getString(R.string.transactions_count), bundle.getString("merchantTransactionsCount"))));
                    }
                } else {
                    tvTransactionsCount.setVisibility(View.GONE);
                }
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map row stays hidden until a map exists to show in it.
        llMap.setVisibility(View.VISIBLE);
        mapView = googleMap;

        // A first marker and zoom 15 are set at (0, 0); the merchant's own coordinates are applied
        // by _updateMarkerPosition at the end of this method.
        LatLng oLocation = new LatLng(0, 0);
        mapView.addMarker(new MarkerOptions().position(oLocation));
        mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(oLocation, 15));      // Zoom livello 15

        // Two camera animations are started: a one-step zoom-in, then a 2000 ms animation to level
        // 15 with no completion callback.
        mapView.animateCamera(CameraUpdateFactory.zoomIn());
        mapView.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);

        UiSettings uSettings = mapView.getUiSettings();
        // Scrolling, rotation, zooming and the my-location button are all off, so the map acts as
        // a fixed preview; only the map toolbar stays on.
        uSettings.setScrollGesturesEnabled(false);
        uSettings.setRotateGesturesEnabled(false);
        uSettings.setZoomControlsEnabled(false);
        uSettings.setZoomGesturesEnabled(false);
        uSettings.setMyLocationButtonEnabled(false);
        uSettings.setMapToolbarEnabled(true);

        _updateMarkerPosition(latitude, longitude);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the location services client connected in onCreate.
        gacClient.disconnect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Nothing
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects at once on any suspension, whatever the cause code.
        gacClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Nothing
    }

    /**
     * Reads mapView, so it can run only after onMapReady has set it; adds a marker with an empty
     * title at the given point and moves the camera there without changing the zoom level.
     */
    private void _updateMarkerPosition(Double latitude, Double longitude) {
        LatLng oLocation = new LatLng(latitude, longitude);
        mapView.addMarker(new MarkerOptions().position(oLocation).title(""));
        mapView.moveCamera(CameraUpdateFactory.newLatLng(oLocation));
    }
}
