/*
 * Checks, under Robolectric, how the plugin behaves on a host engine: which channels attaching
 * sets and detaching clears, that events are dropped when no listener is subscribed, and how a
 * bridge method call checks GPS and location permission against the current activity. Each test
 * starts from a played phone activity with GPS enabled, and tests turn GPS off or deny permissions
 * where they need to.
 */
package app.location;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import app.BleDevice;
import app.FlutterHostExample;
import app.ecg.protocol.MessageDispatcher;

import io.flutter.plugin.common.EventChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DataCollectionPluginTest {
    private Activity activity;

    @Before
    public void phone() {
        activity = FlutterHostExample.playPhone();
        gps(true);
    }

    /**
     * Changes only the GPS provider on the shadow of the system LocationManager.
     */
    private static void gps(boolean on) {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /**
     * Any bridge method call runs the GPS and permission check.
     */
    private static void callBridge(FlutterHostExample.Engine engine) {
        engine.call("bloodpressure_200", "anyMethod", null);
        BleDevice.idle();
    }

    @Test
    public void attachPutsHandlersOnSixChannelsAndDetachClearsThemAndClosesLinks() {
        // Cleared first so the later assertNotNull shows that this attach, not an earlier test,
        // set the dispatcher's handler.
        MessageDispatcher.getInstance().setHandler(null);
        FlutterHostExample.Engine engine = new FlutterHostExample.Engine().attach(null);

        // Three method channels and three event channels.
        assertEquals(Set.of("ecg_100", "ecg.to.flutter", "bloodpressure_200", "bloodpressure.to.flutter",
                "bloodoxygen_300", "bloodoxygen.to.flutter"), engine.handlers.keySet());
        assertNotNull(MessageDispatcher.getInstance().handler);
        BleDevice patch = new BleDevice("ECG-PATCH", "AA:BB:CC:DD:EE:01", "0000fff0-0000-1000-8000-00805f9b34fb",
                "0000fff1-0000-1000-8000-00805f9b34fb", "0000fff2-0000-1000-8000-00805f9b34fb");
        engine.call("ecg_100", "connEcg", Map.of("mac", "AA:BB:CC:DD:EE:01"));
        patch.accept();
        // Detaching with a patch still connected must empty the handler map and close its GATT
        // link; the only event sent is the code-2 connect success from before the detach.
        engine.plugin.onDetachedFromEngine(engine.binding);
        BleDevice.idle();

        assertTrue(engine.handlers.isEmpty());
        assertTrue(shadowOf(patch.gatt).isClosed());
        assertEquals(List.of("ecg.to.flutter {\"code\":2,\"device\":\"ECG-PATCH\",\"message\":\"连接设备ECG-PATCH成功\",\"data\":\"\"}"),
                engine.events);
    }

    @Test
    public void eventsWithNoListenerAreDropped() {
        FlutterHostExample.Engine engine = new FlutterHostExample.Engine().attach(null);
        // Cancelling every event stream leaves no listener, so anything the three scans report
        // must be dropped.
        for (String channel : FlutterHostExample.EVENT_CHANNELS) {
            ((EventChannel.StreamHandler) engine.handlers.get(channel)).onCancel(null);
        }
        engine.call("ecg_100", "scanEcg", null);
        engine.call("bloodpressure_200", "scanBloodpressure", null);
        engine.call("bloodoxygen_300", "scanBloodoxygen", null);
        // Advances the main looper six seconds so delayed callbacks posted by the scans run before
        // the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        assertEquals(List.of(), engine.events);
    }

    @Test
    public void gpsCheckNeedsAnActivity() {
        gps(false);
        // With no activity attached no toast appears, even with GPS off.
        callBridge(new FlutterHostExample.Engine().attach(null));

        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void gpsOffShowsToastAndOpensLocationSettings() {
        gps(false);
        callBridge(new FlutterHostExample.Engine().attach(activity));

        assertEquals("系统检测到未开启GPS定位服务", ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.intent.getAction());
        // The settings screen is opened for a result under request code 1315, and no permission is
        // asked for while GPS is off.
        assertEquals(1315, started.requestCode);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void gpsOnRequestsLocationOnlyWhenNotGranted() {
        FlutterHostExample.Engine engine = new FlutterHostExample.Engine().attach(activity);
        // The first call asks for nothing, which shows location counts as granted in this
        // environment until the test denies it.
        callBridge(engine);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        callBridge(engine);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Once both are denied the activity is asked under request code 1, coarse before fine; GPS
        // is on, so no toast appears.
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                request.requestedPermissions);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void reattachSwapsTheActivity() {
        FlutterHostExample.Engine engine = new FlutterHostExample.Engine().attach(activity);
        Activity recreated = Robolectric.buildActivity(Activity.class).setup().get();
        // The lambda serves as a binding yielding the recreated activity; later permission
        // requests must go there, not to the old one.
        engine.plugin.onReattachedToActivityForConfigChanges(() -> recreated);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        callBridge(engine);

        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(1, shadowOf(recreated).getLastRequestedPermission().requestCode);
    }
}
