/*
 * Shows one location, passed in the fragment arguments, on an embedded map. onCreate reads the
 * place name and the latitude and longitude strings from the arguments. onCreateView fills the
 * labels, starts the MapView and, once the map is ready, adds a marker at the parsed point and
 * animates the camera to it; tapping the marker sends a geo: intent. The lifecycle overrides
 * forward each callback to the same MapView, so mapView must already be assigned in onCreateView
 * when they run. Fine-location permission is requested from the map callback, and its result only
 * sets the shared CommonUtilities.isLoadingVisible flag.
 */
package app.visitor;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;

import java.util.HashMap;

public class PanicLocationFragment extends Fragment {



    private ImageButton backButton;
    private SessionManager userSession;

    /**
     * Set from the FRAGMENT_FROM argument and used only in the log line.
     */
    private String fromScreen;

    private TextView hostNameText, locationText;

    private MapView mapView;
    private GoogleMap googleMap;

    /**
     * The coordinates are kept as the raw argument strings and are parsed only once the map is
     * ready.
     */
    private String latitudeText;
    private String longitudeText;

    private String locationName;

    /**
     * Request code that onRequestPermissionsResult matches to recognise its own location request.
     */
    private final static int PERMISSION_LOCATION = 1;

    // empty constructor required
    public PanicLocationFragment() {
        new com.loopj.android.http.RequestParams();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // MapView needs each host lifecycle event forwarded to it; mapView is assigned in
        // onCreateView, which runs before these callbacks.
        mapView.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
        // The map is also resumed right after creation in onCreateView; both calls go to the same
        // MapView.
        mapView.onResume();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String token ="",userType="",
                condoID="",userId="",companyID = "";
        new ProgressDialog(getActivity());
        userSession = new SessionManager(getActivity().getApplicationContext());
        userSession.checkLogin();
        // get user data from session
        HashMap<String, String> user = userSession.getUserDetails();
        // These session values are held only in locals and are not kept after onCreate returns.
        token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        condoID = user.get("condoid");
        companyID = user.get("companyid");

        Bundle bundle = getArguments();

        // Without arguments all three fields stay null, so the label is empty and the coordinate
        // parse fails, leaving the point at 0.0, 0.0.
        if (null != bundle) {

            fromScreen = bundle.getString("FRAGMENT_FROM");

            locationName = bundle.getString("Location");
            latitudeText = bundle.getString("Latitude");
            longitudeText = bundle.getString("Longitude");

            Log.d("PanicEventLocationFragment", "bundle: " + bundle+fromScreen);


        }


    }

    // The onCreateView method is called when Fragment should create its View object hierarchy,
    // either dynamically or via XML layout inflation.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Defines the xml file for the fragment
        View rootView = inflater.inflate(R.layout.fragment_panic_event_location, container, false);

        //toolbar title and button
        backButton = (ImageButton) rootView.findViewById(R.id.img_navigate_back);
        hostNameText = (TextView) rootView.findViewById(R.id.tv_host_name);
        // Views

        mapView = rootView.findViewById(R.id.mv_location);
        locationText = (TextView) rootView.findViewById(R.id.tv_location);


        hostNameText.setText(getResources().getString(R.string.txt_location));

        locationText.setText(locationName);

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                getActivity().getSupportFragmentManager().popBackStack();

            }
        });


        // The MapView must receive onCreate with the saved state before getMapAsync is called on
        // it.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();

        try {

            // An initialisation failure is only printed, and getMapAsync still runs.
            MapsInitializer.initialize(getActivity().getApplicationContext());


        } catch (Exception e) {
            e.printStackTrace();
        }

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap mMap) {
                // Stores the ready map in the field; the rest of this callback works on that
                // instance.
                googleMap = mMap;

                Double latitude = 0.0;
                Double longitude = 0.0;
                try {



                    // Each value keeps its parsed result until an exception occurs, so latitude
                    // "3.1" with longitude "abc" gives the point 3.1, 0.0. A null string also
                    // lands in the catch.
                    latitude = Double.parseDouble(latitudeText);
                    longitude = Double.parseDouble(longitudeText);


                } catch (Exception e){

                    Log.d("PanicEventLocationFragment", "Error :" + e.getMessage());
                }







                LatLng coordinate = new LatLng(latitude, longitude);

                MarkerOptions marker = new MarkerOptions();


                // мы указываем местоположение для маркера
                marker.position(coordinate);
                marker.title("Location");

                // добавляем маркер
                googleMap.addMarker(marker);

                // Final copies so the marker listener below can read the coordinates.
                final Double lat = latitude;
                final Double lon = longitude;

                mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                    @Override
                    public boolean onMarkerClick(Marker marker) {

                        // For 3.1 and 101.6 this builds "geo:3.1,101.6?q=3.1,101.6", so the same
                        // point is both the centre and the query.
                        String uri = "geo:" + lat + "," + lon + "?q=" + lat + "," + lon;
                              Intent  intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));


                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        PanicLocationFragment.this.startActivity(intent);


                        // Returning true consumes the tap, so the map's default marker handling
                        // (info window and centring) does not run.
                        return true;
                    }
                });





                // создаем объект CameraPosition
                CameraPosition.Builder builder;
                builder = new CameraPosition.Builder();


                // задаем центр текущего отображения с помощью объекта LatLng, который содержит координаты
                builder.target(coordinate);
                // задаем масштабирование
                builder.zoom(12);

                // Zoom 12 centred on the marker; the camera moves before the permission check, so
                // the marker view appears even without permission.
                CameraPosition cameraPosition = builder.build();

                // обновление позиции камеры
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));


                // Only the my-location layer depends on the permission. When it is missing, the
                // early return skips it, and it is not turned on later when the grant arrives.
                int hasFinePermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
                if (hasFinePermission != PackageManager.PERMISSION_GRANTED) {
                    // When a rationale should be shown, the request is sent again only if the user
                    // taps Retry in the dialog.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION))
                        showRetryDialog(PanicLocationFragment.this.getString(R.string.fine_location_cancel), (dialogInterface, i) ->


                                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_LOCATION)

                        );
                    else
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_LOCATION);
                    return;
                }


                // Reached only when fine location was already granted at map-ready time.
                CommonUtilities.isLoadingVisible = true;
                googleMap.setMyLocationEnabled(true);



            }



        });


        // Return the View for the fragment
        return rootView;
    }



    /**
     * The positive button has no listener, so it only closes the dialog; the negative "Retry"
     * button runs the given listener.
     */
    private void showRetryDialog(String message, DialogInterface.OnClickListener retry) {
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton("I'm sure", null)
                .setNegativeButton("Retry", retry)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {

        // Only PERMISSION_LOCATION is handled here; other request codes go to the superclass.
        switch (requestCode) {
            case PERMISSION_LOCATION: {
                // An empty result array, as when the request is interrupted, counts as not
                // granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    //Location Permission already(or just) granted
                    CommonUtilities.isLoadingVisible = true;

                } else {

                    //Location Permission not granted
                    CommonUtilities.isLoadingVisible = false;

                }

            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }


    }


}
