/*
 * Flutter plugin entry that, when attached to the engine, creates the oxygen, pressure and ECG
 * device plugins on the shared messenger and application context, and disposes all three when
 * detached. It also registers a Handler with MessageDispatcher that answers message 596 by
 * checking that GPS is on and location permission granted, which needs an Activity. The activity
 * field follows the attach, detach and reattach callbacks, so the check is skipped while none is
 * attached.
 */
package app.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.device.channel.BloodOxygenPlugin;
import app.device.channel.BloodPressurePlugin;
import app.device.channel.EcgPlugin;
import app.ecg.protocol.MessageDispatcher;

import io.flutter.Log;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

public class DataCollectionPlugin implements FlutterPlugin, ActivityAware {

    EcgPlugin ecgPlugin;
    BloodOxygenPlugin bloodOxygenPlugin;
    BloodPressurePlugin bloodPressurePlugin;
    /**
     * Null while detached; checkGpsEnabled and requestLocationPermission expect it to be set.
     */
    private Activity activity;

    /**
     * 检测GPS开启状态
     */
    void checkGpsEnabled() {
        // 监测GPS是否开启
        LocationManager locationManager = ((LocationManager) activity.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE));
        // Only the GPS provider is checked. With it on, a missing fine location grant leads to a
        // permission request; with it off, a toast is shown and the location settings screen opens
        // under request code 1315, without checking permission.
        boolean locationEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (locationEnable) {
            // 监测GPS定位权限是否授权
            boolean locationGranted = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (!locationGranted) {
                requestLocationPermission();
            }
        } else {// 未开启GPS
            Toast.makeText(activity,"系统检测到未开启GPS定位服务",Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            activity.startActivityForResult(intent,1315);
        }
    }

    /**
     * 申请定位权限，用于蓝牙扫描
     */
    void requestLocationPermission() {
        Log.i("DataCollectionPlugin", "requestGpsPermission");
        // Below API 23 location permissions are granted at install, so nothing is requested; from
        // 23 on, coarse and fine are asked for together under request code 1 when fine is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 这个权限请求是直接针对android6.0以上的定位权限申请
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,}, 1);
            }
        }
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        Log.i("DataCollectionPlugin", "onAttachedToActivity");
        activity = binding.getActivity();
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        Log.i("DataCollectionPlugin", "onAttachedToEngine");
        bloodOxygenPlugin = new BloodOxygenPlugin(binding.getBinaryMessenger(), binding.getApplicationContext());
        bloodPressurePlugin = new BloodPressurePlugin(binding.getBinaryMessenger(), binding.getApplicationContext());
        ecgPlugin = new EcgPlugin(binding.getBinaryMessenger(),binding.getApplicationContext());

        // set handler
        Handler handler=new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // 596 comes from every device plugin method call. activity is null while this
                // plugin is not attached to an activity, and the check is skipped then.
                if (msg.what==596) {
                    // 申请检测 是否开启GPS定位与授权
                    if (activity !=null)
                        checkGpsEnabled();
                }
                super.handleMessage(msg);
            }
        };
        // The handler was built with the no-argument Handler constructor, so it runs on the looper
        // of the thread calling onAttachedToEngine, and the GPS checks run there.
        MessageDispatcher.getInstance().setHandler(handler);
    }

    @Override
    public void onDetachedFromActivity() {
        Log.i("DataCollectionPlugin", "onDetachedFromActivity");
        activity = null;
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        Log.i("DataCollectionPlugin", "onDetachedFromActivityForConfigChanges");
        // A config change also clears activity until onReattachedToActivityForConfigChanges
        // supplies the new one.
        activity = null;
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Each device plugin releases its channel handlers here, and BloodOxygenPlugin also
        // unregisters its broadcast receiver.
        bloodOxygenPlugin.dispose();
        bloodPressurePlugin.dispose();
        ecgPlugin.dispose();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        Log.i("DataCollectionPlugin", "onReattachedToActivityForConfigChanges");
        activity = binding.getActivity();
    }
}
