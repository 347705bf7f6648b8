/*
 * Builds a resumed activity and React context and collects every native module from the two
 * packages into a name map. It then seeds the shadow WifiManager with scan results and an optional
 * current SSID from system properties. Next it points the static WifiModule.deviceUrl at a local
 * DeviceStub and runs each call in order through reflection, stopping the stub at the end even if
 * a call throws.
 */
package com.solsavio.smarthome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.solsavio.smarthome.volume.VolumePackage;
import com.solsavio.smarthome.wifi.WifiModule;
import com.solsavio.smarthome.wifi.WifiPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does React Native's part for the README's example: registers both packages, keeps their modules
 * by name and calls their @ReactMethod methods as JavaScript would, printing what each callback
 * gets. Run it with mvn -q test -Dtest=HostExample -Dscan=SSID,... -Dssid=SSID
 * -Dcalls="Module.method arg...;...".
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * Robolectric builds and sets up a fresh activity for each test instance; the React context
     * and the Wi-Fi shadows below both come from it.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Keyed by getName(), so a later module with the same name replaces an earlier one.
     */
    private final Map<String, NativeModule> modules = new HashMap<>();

    @Test
    public void run() throws Exception {
        ReactApplicationContext context = new ReactApplicationContext(activity);
        // Resuming makes this activity the context's current one, which modules that start other
        // screens rely on.
        context.onHostResume(activity);
        for (ReactPackage reactPackage : List.of(new VolumePackage(), new WifiPackage())) {
            // The view managers are created and discarded; only the native modules are kept.
            reactPackage.createViewManagers(context);
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                modules.put(module.getName(), module);
            }
        }
        WifiManager wifi = activity.getApplicationContext().getSystemService(WifiManager.class);
        List<ScanResult> results = new ArrayList<>();
        // With no -Dscan, the default "" splits into one empty string, which the check below
        // skips, as it also does for doubled commas.
        for (String ssid : System.getProperty("scan", "").split(",")) {
            if (ssid.isEmpty()) {
                continue;
            }
            ScanResult result = new ScanResult();
            result.setWifiSsid(WifiSsid.fromBytes(ssid.getBytes()));
            results.add(result);
        }
        shadowOf(wifi).setScanResults(results);
        if (System.getProperty("ssid") != null) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(System.getProperty("ssid"));
            shadowOf(wifi).setConnectionInfo(info);
        }
        DeviceStub device = new DeviceStub();
        // The field is static, so it has to be set before any call reaches the device request.
        WifiModule.deviceUrl = device.url();
        try {
            // An empty -Dcalls yields one empty call, which only prints that no such module
            // exists.
            for (String call : System.getProperty("calls", "").split(";")) {
                call(call.trim().split("\\s+"));
            }
        } finally {
            device.stop();
        }
    }

    private void call(String[] words) throws Exception {
        String name = words[0];
        // For "M.m" the key is "M". With no dot, indexOf gives -1, Math.max keeps substring from
        // failing, the key becomes "" and the lookup misses.
        NativeModule module = modules.get(name.substring(0, Math.max(name.indexOf('.'), 0)));
        Method method = null;
        // getMethods lists public methods, inherited ones included; if several @ReactMethod
        // overloads share the name, the last one listed wins.
        for (Method candidate : module == null ? new Method[0] : module.getClass().getMethods()) {
            if (candidate.getName().equals(name.substring(name.indexOf('.') + 1))
                    && candidate.isAnnotationPresent(ReactMethod.class)) {
                method = candidate;
            }
        }
        if (method == null) {
            System.out.println(name + ": no such module or method");
            return;
        }
        // A one-slot array lets the lambda record the answer, because a captured local must be
        // effectively final.
        Object[][] answer = {null};
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        // next starts at 1 because words[0] is the name; Callback parameters use up no word.
        for (int i = 0, next = 1; i < types.length; i++) {
            if (types[i] == Callback.class) {
                args[i] = (Callback) values -> {
                    answer[0] = values;
                    System.out.println(name + " -> " + Arrays.toString(values));
                };
            } else {
                // A missing word gives null, which Boolean.valueOf turns into false. Every
                // parameter type other than String or Callback also receives a Boolean.
                String word = next < words.length ? words[next++] : null;
                args[i] = types[i] == String.class ? word : Boolean.valueOf(word);
            }
        }
        method.invoke(module, args);
        if (!Arrays.asList(types).contains(Callback.class)) {
            System.out.println(name);
            return;
        }
        // Runs queued main-looper work at most 500 times with 10 ms sleeps, about five seconds, so
        // a callback posted to the main thread can fire. A call that never answers is passed over
        // silently.
        for (int i = 0; answer[0] == null && i < 500; i++) {
            shadowOf(activity.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
