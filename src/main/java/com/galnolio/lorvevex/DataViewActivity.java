package com.galnolio.lorvevex;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.maps.CameraUpdateFactory;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;

import app.lorvevex.core.CallNumberClickListener;
import app.lorvevex.core.LorveVexDatabaseHelper;
import app.lorvevex.core.TranslateAnimator;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import util.DateUtil;

/**
 * Shows a map marker for each located message of the session user in the current period, and
 * highlights the message passed as the "id" extra.
 */
public class DataViewActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, OnMapReadyCallback, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener {
    /**
     * These four maps are keyed by the message _id.
     */
    public HashMap<Integer, HashMap<String, String>> messageDetails;
    public HashMap<Integer, Marker> markers;
    public HashMap<Integer, Float> markerZIndexes;
    public HashMap<Integer, Integer> markerTypes;
    public View dataTableContainer, mapView;
    public TextView nameView, timeView, voltageView, versionView, messageCountView;
    public TextView adView, sView, nView, tView, koView, aView, lView;
    public TranslateAnimator showPanel, hidePanel;
    /**
     * ids and positions are parallel lists, newest message first, so index i in both lists refers
     * to the same message.
     */
    public ArrayList<Integer> ids;
    public ArrayList<double[]> positions;
    public boolean mapRequested = false;
    public GoogleMap googleMap = null;
    public Intent launchIntent;
    public static boolean resumed = false;
    /**
     * -1 means no "id" extra was given. In that case onMapReady places no markers and registers no
     * listeners.
     */
    public int selectedId = -1;
    public boolean loaded = false;
    public float zIndex = 0;

    @Override
    public final boolean onNavigationItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.messages_list) {
            startActivity(new Intent(this, MessagesActivity.class));
            finish();
        }
        // The two checks are independent. The drawer is closed in every case.
        if (itemId == R.id.exit) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("exit", "1");
            startActivity(intent);
            finish();
        }
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
        return true;
    }

    @Override
    public final void onMapReady(GoogleMap map) {
        // The map is stored before the early return so that requestMap will not ask for it again.
        googleMap = map;
        int selectId = selectedId;
        if (selectId == -1) {
            return;
        }
        ArrayList<Integer> bIdArray = ids;
        ArrayList<double[]> bLocationArray = positions;
        LatLng location;
        float markerZIndex;
        int lastMarkerId = -1;
        // Example: with 3 positions, zIndex is 4 and markerZIndex starts at 3. Markers get 3, 2
        // and 1, and the selected marker gets 4.
        markerZIndex = (zIndex = bLocationArray.size() + 1) - 1;
        LatLng lastMarkerLocation = null;
        int id, size = bIdArray.size(), locationSize = bLocationArray.size();
        // Only indices that also exist in ids get a marker. Both lists are filled together, so
        // their sizes match.
        for (int i = 0; i < locationSize; i++) {
            int markerType = 0;
            location = new LatLng(bLocationArray.get(i)[0], bLocationArray.get(i)[1]);
            if (i < size) {
                id = bIdArray.get(i);
                // The selected marker is added after the loop so that it receives the highest
                // value (zIndex) and type 1.
                if (id == selectId) {
                    lastMarkerLocation = location;
                    lastMarkerId = id;
                    markerZIndexes.put(id, markerZIndex);
                    // Index 0 is the newest message and gets type 2. For the selected id, type 2
                    // is only recorded and never drawn.
                    if (i == 0) {
                        markerType = 2;
                    }
                    markerTypes.put(id, markerType);
                    // markerZIndex still drops for the deferred marker, so the markers after it
                    // keep their values.
                    markerZIndex -= 1;
                } else {
                    if (i == 0) {
                        markerType = 2;
                    }
                    addMarker(map, id, location, markerZIndex, markerType);
                    markerZIndexes.put(id, markerZIndex);
                    markerTypes.put(id, markerType);
                    markerZIndex -= 1;
                }
            }
        }
        // The camera moves only if the selected id was found among the loaded messages.
        if (lastMarkerLocation != null) {
            addMarker(map, lastMarkerId, lastMarkerLocation, zIndex, 1);
            map.moveCamera(CameraUpdateFactory.newLatLng(lastMarkerLocation));
        }
        googleMap.setOnMarkerClickListener(this);
        googleMap.setOnMapClickListener(this);
    }

    /**
     * Shows the tapped message's details and makes it the selected one: its marker gets type 1 on
     * top, and the one selected before gets back its recorded type and value.
     */
    @Override
    public final boolean onMarkerClick(Marker marker) {
        int id = (Integer) marker.getTag();
        HashMap<String, String> details = messageDetails.get(id);
        if (details != null) {
            nameView.setText(details.get("name"));
            timeView.setText(details.get("time"));
            voltageView.setText(details.get("voltage"));
            versionView.setText(details.get("version"));
            messageCountView.setText(details.get("messageCount"));
            adView.setText(details.get("ad"));
            sView.setText(details.get("s"));
            nView.setText(details.get("n"));
            tView.setText(details.get("t"));
            koView.setText(details.get("ko"));
            aView.setText(details.get("a"));
            lView.setText(details.get("l"));
        }
        if (id != selectedId) {
            Marker previous = markers.get(selectedId);
            if (previous != null)
                setMarkerIcon(previous, markerZIndexes.get(selectedId), markerTypes.get(selectedId));
            selectedId = id;
            setMarkerIcon(marker, zIndex, 1);
        }
        showPanel.animatorSet.start();
        return true;
    }

    @Override
    public final void onMapClick(LatLng point) {
        hidePanel.animatorSet.start();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_data_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().hide();
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle mDToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(mDToggle);
        mDToggle.syncState();
        ((NavigationView) findViewById(R.id.nav_view)).setNavigationItemSelectedListener(this);
        mapView = findViewById(R.id.map);
        dataTableContainer = findViewById(R.id.data_table_container);
        nameView = (TextView) findViewById(R.id.text_view_data_name);
        timeView = (TextView) findViewById(R.id.text_view_data_time);
        voltageView = (TextView) findViewById(R.id.text_view_data_battery_voltage);
        versionView = (TextView) findViewById(R.id.text_view_data_version);
        messageCountView = (TextView) findViewById(R.id.text_view_data_message_count);
        adView = (TextView) findViewById(R.id.text_view_data_ad);
        sView = (TextView) findViewById(R.id.text_view_data_s);
        nView = (TextView) findViewById(R.id.text_view_data_n);
        tView = (TextView) findViewById(R.id.text_view_data_t);
        koView = (TextView) findViewById(R.id.text_view_data_ko);
        aView = (TextView) findViewById(R.id.text_view_data_a);
        lView = (TextView) findViewById(R.id.text_view_data_l);
        launchIntent = getIntent();
        // Without the extra, selectedId stays -1.
        if (launchIntent.hasExtra("id"))
            selectedId = launchIntent.getIntExtra("id", -1);
        float width = getResources().getDimension(R.dimen.data_table_width);
        // The panel slides in from -width to 0 and slides out from 0 to -width.
        showPanel = new TranslateAnimator(dataTableContainer, -width, 0, 1, 1);
        hidePanel = new TranslateAnimator(dataTableContainer, 0, -width, 2, 2);
        ((ImageView) findViewById(R.id.phone_call_button)).setOnClickListener(new CallNumberClickListener(this));
        markers = new HashMap<>();
        markerZIndexes = new HashMap<>();
        markerTypes = new HashMap<>();
        ids = new ArrayList<>();
        positions = new ArrayList<>();
        messageDetails = new HashMap<>();
        // Aliases for the fields. Inside the if-block below, the name ids refers to a local map
        // keyed by imei instead.
        ArrayList<Integer> bIdArray = ids;
        ArrayList<double[]> bLocationArray = positions;
        long time, from;
        SQLiteOpenHelper helper = new LorveVexDatabaseHelper(this);
        SQLiteDatabase db = helper.getWritableDatabase();
        int user_id = 0, id;
        Cursor cursor;
        cursor = db.query("main", null, null, null, null, null, null);
        // The session_user of the last row wins. 0 (also the value when there are no rows) means
        // no user, and nothing is loaded.
        while (cursor.moveToNext()) {
            user_id = cursor.getInt(cursor.getColumnIndexOrThrow("session_user"));
        }
        cursor.close();
        if (user_id != 0) {
            time = System.currentTimeMillis();
            // The window runs from the start of the current period up to now.
            from = DateUtil.periodStart(time);
            String message_time, imei;
            String[] selectArgs;
            HashMap<String, String> value;
            bIdArray.clear();
            bLocationArray.clear();
            messageDetails.clear();
            HashMap<String, Integer> counts = new HashMap<>();
            HashMap<String, ArrayList<Integer>> ids = new HashMap<>();
            ArrayList<Integer> idArray;
            cursor = db.query("messages", null, "user_id = ? AND message_time BETWEEN ? AND ?",
                    new String[]{String.valueOf(user_id), String.valueOf(from), String.valueOf(time)},
                    null, null, "message_time desc");
            String[] location = {"", ""};
            while (cursor.moveToNext()) {
                id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                location[0] = cursor.getString(cursor.getColumnIndexOrThrow("lat"));
                location[1] = cursor.getString(cursor.getColumnIndexOrThrow("lng"));
                // Rows with an empty lat or lng are skipped entirely. They get no marker and are
                // not counted in messageCount.
                if (location[0].equals("") || location[1].equals(""))
                    continue;
                value = new HashMap<>();
                imei = cursor.getString(cursor.getColumnIndexOrThrow("imei"));
                value.put("name", cursor.getString(cursor.getColumnIndexOrThrow("name")));
                message_time = cursor.getString(cursor.getColumnIndexOrThrow("message_time"));
                // Non-empty message_time is parsed as epoch milliseconds. Non-numeric text throws
                // NumberFormatException.
                value.put("time", message_time.equals("") ? "" : DateUtil.formatTime(Long.parseLong(message_time)));
                value.put("ad", cursor.getString(cursor.getColumnIndexOrThrow("ad")));
                value.put("s", cursor.getString(cursor.getColumnIndexOrThrow("s")));
                value.put("n", cursor.getString(cursor.getColumnIndexOrThrow("n")));
                value.put("t", cursor.getString(cursor.getColumnIndexOrThrow("t")));
                value.put("ko", cursor.getString(cursor.getColumnIndexOrThrow("ko")));
                value.put("a", cursor.getString(cursor.getColumnIndexOrThrow("a")));
                value.put("l", cursor.getString(cursor.getColumnIndexOrThrow("l")));
                value.put("voltage", cursor.getString(cursor.getColumnIndexOrThrow("u")));
                value.put("version", cursor.getString(cursor.getColumnIndexOrThrow("v")));
                // Defaults keep both keys present. messageCount is filled after the loop, and for
                // phoneNumber the last matching tracker row wins.
                value.put("messageCount", "");
                value.put("phoneNumber", "");
                selectArgs = new String[]{String.valueOf(user_id), imei};
                Cursor trackerCursor = db.query("trackers", null,
                        "user_id = ? AND imei = ?", selectArgs, null, null, null);
                while (trackerCursor.moveToNext()) {
                    value.put("phoneNumber", trackerCursor.getString(trackerCursor.getColumnIndexOrThrow("phone_number")));
                }
                trackerCursor.close();
                if (!counts.containsKey(imei))
                    counts.put(imei, 0);
                if (!ids.containsKey(imei))
                    ids.put(imei, new ArrayList<>());
                idArray = ids.get(imei);
                if (idArray != null) {
                    idArray.add(id);
                }
                // Counts located messages per imei. Example: three such messages from one imei
                // each get messageCount "3".
                Integer count = counts.get(imei);
                if (count == null)
                    counts.put(imei, 1);
                else
                    counts.put(imei, count + 1);
                // The first details stored for an id are kept.
                if (!messageDetails.containsKey(id))
                    messageDetails.put(id, value);
                bIdArray.add(id);
                bLocationArray.add(new double[]{Double.parseDouble(location[0]), Double.parseDouble(location[1])});
            }
            // A second pass is needed because a count is final only after every row has been read.
            for (Map.Entry<String, ArrayList<Integer>> idEntry : ids.entrySet()) {
                Integer count = counts.get(idEntry.getKey());
                idArray = idEntry.getValue();
                int s = idArray.size();
                for (int i = 0; i < s; i++) {
                    value = messageDetails.get(idArray.get(i));
                    if (value != null && count != null)
                        value.put("messageCount", count.toString());
                }
            }
            cursor.close();
            helper.close();
            db.close();
        }
        // The map is requested even when no user was found. onMapReady then sees empty lists.
        requestMap();
    }

    /**
     * Adds a marker centred on location, tags it with the message id, and stores it under that id.
     * An existing entry with the same id is replaced.
     */
    public final void addMarker(GoogleMap map, int id, LatLng location, float markerZIndex, int type) {
        MarkerOptions options = new MarkerOptions();
        options.position(location);
        // An anchor of 0.5, 0.5 centres the icon on the position.
        options.anchor(0.5f, 0.5f);
        Marker marker = map.addMarker(options);
        if (marker != null) {
            Integer tag = id;
            marker.setTag(tag);
        }
        setMarkerIcon(marker, markerZIndex, type);
        markers.put(id, marker);
    }

    public final void requestMap() {
        // After a map is obtained or a request has been made, later calls (for example from
        // onResume) do nothing.
        if (googleMap != null || mapRequested)
            return;
        else
            mapRequested = true;
        SupportMapFragment mapFragment =
                (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        if (mapFragment == null)
            return;
        if (Looper.getMainLooper() != Looper.myLooper())
            throw new IllegalStateException("getMapAsync must be called on the main thread.");
        mapFragment.getMapAsync(this);
    }

    /**
     * Type 1 is selected, 2 is last and 0 is a normal marker. Any other type returns without
     * touching z-index or icon.
     */
    public final void setMarkerIcon(Marker marker, float markerZIndex, int type) {
        Bitmap icon;
        switch (type) {
            case 1:
                icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_marker_selected);
                break;
            case 2:
                icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_marker_last);
                break;
            case 0:
                icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_marker);
                break;
            default:
                icon = null;
        }
        if (icon == null)
            return;
        // The z-index is set before the icon. A failure building the descriptor leaves the new
        // z-index with the old icon.
        marker.setZIndex(markerZIndex);
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(icon));
    }

    @Override
    public final void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        // This has no effect once a map exists or a request is pending.
        requestMap();
    }
}
