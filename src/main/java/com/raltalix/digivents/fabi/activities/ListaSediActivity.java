/*
 * Lists offices (Sede) fetched from a remote service, either as a searchable list or as map
 * markers, and once a device location is known, sorts them by distance and shows each distance in
 * km. onStart checks the location permission and calls start, which enqueues the Retrofit request.
 * On an answer the list adapter is set, the map is loaded asynchronously, and onMapReady asks for
 * one location fix, whose arrival calls showMap and showSedi. mSedi, mLocation, gMap and
 * mMarkerSede are shared by these callbacks; showSedi returns early when the fetch gave no list.
 * Tapping a list row or a marker puts that office in the application data and opens
 * OggettoActivity.
 */
package com.raltalix.digivents.fabi.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.activities.DeaActivity;
import com.raltalix.digivents.activities.OggettoActivity;
import com.raltalix.digivents.fabi.dto.Sede;
import com.raltalix.digivents.fabi.services.FabiService;
import com.raltalix.digivents.fabi.services.ServiceFactory;
import com.raltalix.digivents.fabi.services.ServiceResponse;
import com.raltalix.digivents.ui.components.fontawesome.TextAwesome;
import com.raltalix.digivents.utils.PermissionsUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ListaSediActivity extends DeaActivity
{
    /**
     * Assigned in onMapReady and null until the map has loaded.
     */
    private GoogleMap gMap;
    private MapView mvMap;
    private ListView lvList;
    private RelativeLayout llList;
    /**
     * The list as received from the service; showSedi sorts a copy, so this order is kept.
     */
    private List<Sede> mSedi;

    /**
     * The device fix, or the fallback that showMap sets when none is known; both the distance sort
     * and the km labels measure from it.
     */
    private Location mLocation;
    private LocationManager mLocationManager;
    private LocationListener mLocationListener;

    /**
     * Links each map marker back to its office so a marker tap can open it; emptied and refilled
     * in showSedi.
     */
    private Map<Marker, Sede> mMarkerSede;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sedi_activity_fabi);

        lvList = (ListView) findViewById(R.id.lvList);
        llList = (RelativeLayout) findViewById(R.id.llList);

        mvMap = (MapView) findViewById(R.id.mvMap);
        // MapView needs its host's lifecycle forwarded: onCreate here, then onResume, onPause,
        // onDestroy and onLowMemory below.
        mvMap.onCreate(savedInstanceState);

        mMarkerSede = new HashMap<>();

        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
            {
                // getItemAtPosition goes through the adapter's getItem, which reads the filtered
                // list, so the position matches the row shown even while a search is active.
                Sede s = (Sede)(parent.getItemAtPosition(position));

                Intent i = new Intent(ListaSediActivity.this, OggettoActivity.class);
                // One object is passed with id 1, matching the single entry placed in the
                // application data.
                i.putExtra("IdOggetto", 1L);

                ArrayList<Map<String, Object>> items = new ArrayList<>();
                items.add(s.toObject(1L));
                getApplicationData().setOggetti(items);

                startActivity(i);
            }
        });

        EditText et = (EditText)findViewById(R.id.etSearch);
        et.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // No adapter exists until the service answers, so typing before then filters
                // nothing.
                SediAdapter sa = (SediAdapter)lvList.getAdapter();
                if (sa != null)
                    sa.getFilter().filter(s);
            }
        });

        findViewById(R.id.button_extra).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The toggle ignores v and decides from the list's current visibility.
                swithcMapList(v);
            }
        });
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // onStart runs each time the activity becomes visible, so the list is fetched again each
        // time. When the check fails, start is reached instead through onRequestPermissionsResult.
        if (PermissionsUtils.checkForPermissionsLocation(this))
        {
            start();
        }
    }

    private void start()
    {
        FabiService service = ServiceFactory.getService();
        Call<ServiceResponse<List<Sede>>> call = service.getListaSedi();
        // The dialog is dismissed on every path: a null body, after the map is requested, or a
        // failure.
        final ProgressDialog progress = Utility.showWaitDialog(this, true);
        call.enqueue(new Callback<ServiceResponse<List<Sede>>>()
        {
            @Override
            public void onResponse(Call<ServiceResponse<List<Sede>>> call, Response<ServiceResponse<List<Sede>>> response)
            {
                // Retrofit gives a null body for a non-2xx response; the HTTP message is shown and
                // no map is loaded.
                if (response.body() == null)
                {
                    progress.dismiss();
                    Utility.showAlert(ListaSediActivity.this, response.message());
                    return;
                }
                if (response.body().status.equalsIgnoreCase("ok"))
                {
                    mSedi = response.body().result;
                    lvList.setAdapter(new SediAdapter(ListaSediActivity.this, mSedi));
                    // The list is hidden first so that swithcMapList, finding it hidden, calls
                    // showList; the list ends up visible with the map icon on the button.
                    llList.setVisibility(View.GONE);

                    swithcMapList(null);
                }
                else
                {
                    // A status other than "ok" (compared ignoring case) leaves mSedi unchanged.
                    Utility.showAlert(ListaSediActivity.this, response.body().error);
                }

                showList();

                // The map is loaded even after an error status; the callback runs on the main
                // thread once the map is ready.
                mvMap.getMapAsync(new OnMapReadyCallback()
                {
                    @Override
                    public void onMapReady(GoogleMap googleMap)
                    {
                        gMap = googleMap;
                        // Without the location permission the list loads, but no position is asked for.
                        boolean located = ContextCompat.checkSelfPermission(ListaSediActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                        gMap.getUiSettings().setMyLocationButtonEnabled(false);
                        // Showing the own-location layer needs a granted location permission,
                        // hence the flag; its built-in button stays hidden.
                        gMap.setMyLocationEnabled(located);
                        gMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
                        {
                            @Override
                            public boolean onMarkerClick(Marker marker)
                            {
                                // Markers not stored in mMarkerSede, such as "Me", give null and
                                // open nothing.
                                Sede s = mMarkerSede.get(marker);

                                if(s != null)
                                {
                                    Intent i = new Intent(ListaSediActivity.this, OggettoActivity.class);
                                    i.putExtra("IdOggetto", 1L);

                                    ArrayList<Map<String, Object>> items = new ArrayList<>();
                                    items.add(s.toObject(1L));
                                    getApplicationData().setOggetti(items);

                                    startActivity(i);
                                }

                                // Returning false keeps the map's default marker handling,
                                // centring on it and showing its title.
                                return false;
                            }
                        });

                        try
                        {
                            // Readies the factory classes, such as BitmapDescriptorFactory used
                            // for the marker icons; an exception is only printed.
                            MapsInitializer.initialize(ListaSediActivity.this);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        if (mLocationManager != null && located)
                        {
                            // Fine accuracy with cost allowed and no altitude, bearing or speed;
                            // the manager picks the provider that best matches.
                            Criteria crit = new Criteria();
                            crit.setAccuracy(Criteria.ACCURACY_FINE);
                            crit.setAltitudeRequired(false);
                            crit.setBearingRequired(false);
                            crit.setSpeedRequired(false);
                            crit.setCostAllowed(true);
                            // Asks for one fix, delivered on the calling thread's looper. A
                            // pending request is removed in onDestroy.
                            if (mLocationListener != null)
                                mLocationManager.removeUpdates(mLocationListener);
                            mLocationListener = new LocationListener()
                            {
                                @Override
                                public void onLocationChanged(Location location)
                                {
                                    // This "Me" marker is wiped by gMap.clear in showSedi, which
                                    // adds it again.
                                    mLocation = location;
                                    gMap.addMarker(new MarkerOptions()
                                            .position(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()))
                                            .title("Me")
                                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.me_marker)));

                                    // showMap centres on the new fix, and showSedi re-sorts the
                                    // list and redraws every marker.
                                    showMap();
                                    showSedi();
                                }

                                @Override
                                public void onStatusChanged(String provider, int status, Bundle extras)
                                {

                                }

                                @Override
                                public void onProviderEnabled(String provider)
                                {

                                }

                                @Override
                                public void onProviderDisabled(String provider)
                                {

                                }
                            };
                            // onMapReady runs on the main thread, so the fix arrives on the main
                            // looper.
                            mLocationManager.requestSingleUpdate(crit, mLocationListener, Looper.myLooper());
                        }
                        else
                        {
                            // Without a location manager or permission, no fix ever arrives and
                            // the list stays visible.
                            showList();
                        }
                    }
                });

                progress.dismiss();
            }

            @Override
            public void onFailure(Call<ServiceResponse<List<Sede>>> call, Throwable t)
            {
                progress.dismiss();
                Utility.showAlert(ListaSediActivity.this, t.toString());
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == PermissionsUtils.REQUEST_LOCATION)
        {
            // Runs for REQUEST_LOCATION whether or not the permission was granted; without it the
            // list still loads and onMapReady asks for no fix.
            start();
        } else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected boolean showShareButton()
    {
        return true;
    }

    private void showMap()
    {
        llList.setVisibility(View.GONE);
        mvMap.setVisibility(View.VISIBLE);

        // default position when no location is known
        if (mLocation == null)
        {
            // Fixed fallback coordinates. Once set, mLocation is no longer null, so later sorting
            // and list distances measure from this point.
            mLocation = new Location("");
            mLocation.setLatitude(41.90278349999999);
            mLocation.setLongitude(12.496365500000024);
        }

        // Zoom 10. If the map is not ready yet, the camera is left as it is.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()), 10);
        if (gMap != null)
            gMap.animateCamera(cameraUpdate);

        TextAwesome ta = (TextAwesome) findViewById(R.id.button_extra);
        // While the map is visible the button shows the list icon, and showList sets it back to
        // the map icon.
        ta.setText(R.string.fa_list);
    }

    private void showList()
    {
        llList.setVisibility(View.VISIBLE);
        mvMap.setVisibility(View.GONE);

        TextAwesome ta = (TextAwesome) findViewById(R.id.button_extra);
        ta.setText(R.string.fa_map_marker);
    }

    public void swithcMapList(View v)
    {
        // Only the list's visibility decides the switch, so a null view is accepted.
        if(llList.getVisibility() == View.VISIBLE)
        {
            showMap();
        }
        else
        {
            showList();
        }
    }

    public void showSedi()
    {
        List<Sede> sedi;

        if (mSedi == null)
            return;

        // Example: with offices 3 km and 1 km from mLocation, the copy puts the 1 km one first,
        // while mSedi keeps the service order.
        if (mLocation != null)
        {
            sedi = new ArrayList<>();
            sedi.addAll(mSedi);
            Collections.sort(sedi, new Comparator<Sede>()
            {
                @Override
                public int compare(Sede lhs, Sede rhs)
                {
                    Location l = new Location("");
                    l.setLatitude(lhs.getLatitudine());
                    l.setLongitude(lhs.getLongitudine());

                    Location r = new Location("");
                    r.setLatitude(rhs.getLatitudine());
                    r.setLongitude(rhs.getLongitudine());

                    // Distances are in metres; Float.compareTo orders them ascending. Two Location
                    // objects are built for every comparison.
                    return new Float(l.distanceTo(mLocation)).compareTo(new Float(r.distanceTo(mLocation)));
                }
            });
        }
        else
        {
            sedi = mSedi;
        }

        // A new adapter drops any active search filter, though the text stays in the search field.
        lvList.setAdapter(new SediAdapter(this, sedi));

        // The map and mMarkerSede are cleared together, so no key stays for a marker that is gone.
        if (gMap != null)
            gMap.clear();
        if (mMarkerSede != null)
            mMarkerSede.clear();

        if (mLocation != null)
            gMap.addMarker(new MarkerOptions()
                    .position(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()))
                    .title("Me")
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.me_marker)));

        for (Sede s : sedi)
        {
            // Each office gets a marker titled with its city, and the pair is stored for
            // onMarkerClick.
            Marker marker = gMap.addMarker(new MarkerOptions()
                    .position(new LatLng(s.getLatitudine(), s.getLongitudine()))
                    .title(s.getCitta())
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker)));

            mMarkerSede.put(marker, s);
        }
    }

    /**
     * data is the full list and filteredData the shown subset. getItem and getCount read
     * filteredData, so the rows follow the filter rather than the list given to super.
     */
    class SediAdapter extends ArrayAdapter<Sede>
    {
        private List<Sede> data;
        private List<Sede> filteredData;

        public SediAdapter(Context ctx, List<Sede> sedi)
        {
            super(ctx, 0, sedi);
            data = sedi;
            filteredData = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            ViewHolder holder;

            // A new row view is inflated only when none is recycled; its holder is kept in the tag
            // so later calls skip findViewById.
            if (v == null)
            {
                v = LayoutInflater.from(ListaSediActivity.this).inflate(R.layout.com_raltalix_simple_tworow_layout, parent, false);
                holder = new ViewHolder();

                holder.tvTitle = (TextView)v.findViewById(R.id.tvSimpleDescrizione);
                holder.tvText = (TextView)v.findViewById(R.id.tvSimpleDescrizione2);

                v.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)v.getTag();
            }

            Sede s = getItem(position);
            holder.tvTitle.setText(s.getCitta());

            String distance = "";
            if(mLocation != null)
            {
                Location l = new Location("");
                l.setLatitude(s.getLatitudine());
                l.setLongitude(s.getLongitudine());
                // Example: distanceTo gives metres, say 1234.5678, which divides to 1.2345678 km
                // and rounds HALF_UP at scale 2 to 1.23, shown as " (1.23 Km)".
                BigDecimal d = new BigDecimal(l.distanceTo(mLocation));
                d = d.divide(new BigDecimal("1000")).setScale(2, BigDecimal.ROUND_HALF_UP);
                distance = " ("+d+" Km)";
            }

            holder.tvText.setText(s.getIndirizzo()+distance);

            return v;
        }

        @Override
        public Sede getItem(int position)
        {
            return filteredData.get(position);
        }

        @Override
        public int getCount()
        {
            return filteredData.size();
        }

        @Override
        public Filter getFilter()
        {
            // A new filter is returned on each call. It reads data, not filteredData, so each
            // search starts from the full list.
            return new SedeFilter();
        }

        class ViewHolder
        {
            TextView tvTitle;
            TextView tvText;
        }

        class SedeFilter extends Filter
        {

            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                FilterResults result = new FilterResults();

                ArrayList<Sede> sedi = new ArrayList<>();
                for(Sede s : data)
                {
                    // Case-insensitive prefix match on the city; an empty text matches every
                    // office. performFiltering runs off the main thread, and publishResults runs
                    // back on it.
                    if(s.getCitta().toLowerCase().startsWith(constraint.toString().toLowerCase()))
                        sedi.add(s);
                }

                result.count = sedi.size();
                result.values = sedi;

                return result;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                // The adapter swaps in the matching subset and redraws.
                filteredData =(List<Sede>)results.values;
                SediAdapter.this.notifyDataSetChanged();
            }

        }
    }

    @Override
    public void onResume() {
        // MapView lifecycle forwarding, as set up in onCreate.
        mvMap.onResume();
        super.onResume();
    }
    @Override
    public void onPause() {
        mvMap.onPause();
        super.onPause();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mLocationManager != null && mLocationListener != null)
            mLocationManager.removeUpdates(mLocationListener);
        mvMap.onDestroy();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mvMap.onLowMemory();
    }

    public void back(View v)
    {
        // Behaves like the system back key.
        onBackPressed();
    }
}
