package com.galnolio.lorvevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.MapShadows;

@RunWith(RobolectricTestRunner.class)
public class DataViewActivityTest {
    private int user;
    private int older, newest, unlocated;

    @Before
    public void setUp() {
        TestData.phone();
        user = TestData.sessionUser("alice", "alice-pass", "", -1);
        TestData.tracker(user, "356938035643809", "Van 1", "50.45", "30.52", "+380501112233");
        TestData.tracker(user, "356938035643817", "Van 2", "", "", "");
        long now = System.currentTimeMillis();
        older = TestData.message(user, "356938035643809", "Van 1", now - 2000, "50.1", "30.1", 1);
        unlocated = TestData.message(user, "356938035643809", "Van 1", now - 1500, "", "", 1);
        newest = TestData.message(user, "356938035643817", "Van 2", now - 1000, "50.2", "30.2", 0);
    }

    private DataViewActivity open(int id) {
        DataViewActivity activity = Robolectric.buildActivity(DataViewActivity.class,
                new Intent(TestData.app(), DataViewActivity.class).putExtra("id", id)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Bitmap icon(int id) {
        return BitmapFactory.decodeResource(TestData.app().getResources(), id);
    }

    @Test
    public void opensWithAMarkerPerLocatedMessageAndTheOpenedOneSelected() {
        open(older);
        MapShadows.ShadowGoogleMap map = MapShadows.shadowOf(MapShadows.lastMap);
        assertEquals(2, map.markers.size());
        assertNull(map.markerTagged(unlocated));
        Marker selected = map.markerTagged(older);
        assertEquals(3f, MapShadows.shadowOf(selected).zIndex, 0f);
        assertEquals(new LatLng(50.1, 30.1), map.cameraTarget);
        Marker last = map.markerTagged(newest);
        assertEquals(2f, MapShadows.shadowOf(last).zIndex, 0f);
        assertNotNull(MapShadows.shadowOf(last).icon);
    }

    @Test
    public void tappingAMarkerShowsItsDetailsAndTheMapHidesThem() {
        DataViewActivity activity = open(older);
        MapShadows.ShadowGoogleMap map = MapShadows.shadowOf(MapShadows.lastMap);
        assertTrue(map.tapMarker(map.markerTagged(newest)));
        assertEquals(View.VISIBLE, activity.dataTableContainer.getVisibility());
        assertEquals("Van 2", activity.nameView.getText().toString());
        assertEquals(newest, activity.selectedId);
        assertEquals(3f, MapShadows.shadowOf(map.markerTagged(newest)).zIndex, 0f);
        assertEquals(1f, MapShadows.shadowOf(map.markerTagged(older)).zIndex, 0f);
        assertTrue(icon(R.drawable.ic_marker_selected).sameAs(MapShadows.shadowOf(map.markerTagged(newest)).icon));
        assertTrue(icon(R.drawable.ic_marker).sameAs(MapShadows.shadowOf(map.markerTagged(older)).icon));
        assertFalse(icon(R.drawable.ic_marker_last).sameAs(MapShadows.shadowOf(map.markerTagged(older)).icon));
        map.tapMap(new LatLng(0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertEquals(View.GONE, activity.dataTableContainer.getVisibility());
    }

    @Test
    public void callButtonDialsTheSelectedTrackerOrSaysItHasNoNumber() {
        DataViewActivity activity = open(older);
        shadowOf(TestData.app()).denyPermissions(android.Manifest.permission.CALL_PHONE);
        activity.findViewById(R.id.phone_call_button).performClick();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(android.Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(TestData.app()).grantPermissions(android.Manifest.permission.CALL_PHONE);
        activity.findViewById(R.id.phone_call_button).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+380501112233", call.getDataString());

        MapShadows.ShadowGoogleMap map = MapShadows.shadowOf(MapShadows.lastMap);
        map.tapMarker(map.markerTagged(newest));
        activity.findViewById(R.id.phone_call_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.phone_call_button_error), text.getText().toString());
    }

    @Test
    public void drawerOpensTheListOrExits() {
        DataViewActivity activity = open(older);
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(navigation.getMenu().findItem(R.id.messages_list));
        assertEquals(MessagesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        DataViewActivity other = open(older);
        other.onNavigationItemSelected(navigation.getMenu().findItem(R.id.exit));
        assertTrue(shadowOf(other).getNextStartedActivity().hasExtra("exit"));
    }
}
