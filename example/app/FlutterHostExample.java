package app;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import app.location.DataCollectionPlugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the Flutter engine that loads DataCollectionPlugin, on a phone with Bluetooth LE: attaches
 * the plugin, listens on its three event channels, makes the calls given in -Dcalls
 * (channel:method:key=value,key=value, separated by spaces; the three scans if none is given) and
 * detaches it. Run with: mvn -B -q test -Dtest=FlutterHostExample -Dcalls="ecg_100:scanEcg"
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterHostExample {

    public static final String[] EVENT_CHANNELS = {"ecg.to.flutter", "bloodpressure.to.flutter", "bloodoxygen.to.flutter"};

    /**
     * The engine's side: keeps the handlers the plugin's channels hand over, by channel name, and
     * prints and keeps every event as "channel event".
     */
    public static class Engine implements BinaryMessenger {
        public final Map<String, Object> handlers = new HashMap<>();
        public final List<String> events = new ArrayList<>();
        public final DataCollectionPlugin plugin = new DataCollectionPlugin();
        public final FlutterPlugin.FlutterPluginBinding binding =
                new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), this);

        @Override
        public void setMessageHandler(String channel, Object handler) {
            if (handler == null) {
                handlers.remove(channel);
            } else {
                handlers.put(channel, handler);
            }
        }

        public Engine attach(Activity activity) {
            plugin.onAttachedToEngine(binding);
            if (activity != null) {
                plugin.onAttachedToActivity(() -> activity);
            }
            for (String channel : EVENT_CHANNELS) {
                ((EventChannel.StreamHandler) handlers.get(channel)).onListen(null, event -> {
                    System.out.println("event " + channel + " " + event);
                    events.add(channel + " " + event);
                });
            }
            return this;
        }

        /**
         * Returns the reply: "success result", "error code message" or "notImplemented"; null if
         * none came. A second reply fails, as on Flutter's engine.
         */
        public String call(String channel, String method, Map<String, String> arguments) {
            String[] reply = new String[1];
            ((MethodChannel.MethodCallHandler) handlers.get(channel)).onMethodCall(new MethodCall(method, arguments),
                    new MethodChannel.Result() {
                        @Override
                        public void success(Object result) {
                            reply("success " + result);
                        }

                        @Override
                        public void error(String errorCode, String errorMessage, Object errorDetails) {
                            reply("error " + errorCode + " " + errorMessage);
                        }

                        @Override
                        public void notImplemented() {
                            reply("notImplemented");
                        }

                        private void reply(String text) {
                            if (reply[0] != null) {
                                throw new IllegalStateException("Reply already submitted");
                            }
                            reply[0] = text;
                        }
                    });
            return reply[0];
        }
    }

    /**
     * A phone with Bluetooth LE, its Bluetooth and location permissions granted.
     */
    public static Activity playPhone() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(application).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        Engine engine = new Engine().attach(playPhone());
        String calls = System.getProperty("calls", "");
        if (calls.isBlank()) {
            calls = "ecg_100:scanEcg bloodpressure_200:scanBloodpressure bloodoxygen_300:scanBloodoxygen";
        }
        for (String call : calls.trim().split("\\s+")) {
            String[] parts = call.split(":", 3);
            Map<String, String> arguments = new HashMap<>();
            if (parts.length > 2) {
                for (String pair : parts[2].split(",")) {
                    String[] keyValue = pair.split("=", 2);
                    arguments.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
                }
            }
            System.out.println("call " + call);
            System.out.println("reply " + engine.call(parts[0], parts[1], arguments));
            // Long enough for a 5 s scan, or the oximeter's 500 ms wait and its 5 s search.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        }
        engine.plugin.onDetachedFromEngine(engine.binding);
    }
}
