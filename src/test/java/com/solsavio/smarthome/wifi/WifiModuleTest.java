/*
 * Drives WifiModule, created by WifiPackage on a resumed activity, against Robolectric's
 * WifiManager and ConnectivityManager shadows. It checks what the callbacks answer, what gets
 * logged, and which intents, toasts, saved configurations and process bindings remain. Helpers
 * seed scan results, the current SSID and a single connected Wi-Fi network, while connectOnApi28
 * forces the pre-29 branch of connect. Network requests are read through the shadow's registered
 * NetworkCallbacks, which the tests fire by hand as the system would.
 */
package com.solsavio.smarthome.wifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.net.wifi.WifiSsid;
import android.os.Build;
import android.provider.Settings;

import com.facebook.react.bridge.ReactApplicationContext;
import com.solsavio.smarthome.DeviceStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class WifiModuleTest {
    private Activity activity;
    private WifiManager wifi;
    private ConnectivityManager connectivity;
    private WifiModule module;
    /**
     * Holds the arguments of the latest callback; the lambdas assign this field directly.
     */
    private Object[] answer;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReactApplicationContext context = new ReactApplicationContext(activity);
        context.onHostResume(activity);
        module = (WifiModule) new WifiPackage().createNativeModules(context).get(0);
        // Taken from the application context; the scan and connection helpers seed this instance's
        // shadow.
        wifi = activity.getApplicationContext().getSystemService(WifiManager.class);
        connectivity = activity.getSystemService(ConnectivityManager.class);
    }

    private void scan(String... ssids) {
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            ScanResult result = new ScanResult();
            result.setWifiSsid(WifiSsid.fromBytes(ssid.getBytes()));
            // Every seeded result carries WPA2-PSK capabilities, so each network the tests connect
            // to advertises a pre-shared key.
            result.capabilities = "[WPA2-PSK-CCMP][ESS]";
            results.add(result);
        }
        shadowOf(wifi).setScanResults(results);
    }

    private void connectTo(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /**
     * Clears all other networks first, so this connected network with Wi-Fi transport is the only
     * one the module can bind to. It is returned so tests can compare it with the bound network.
     */
    private Network wifiNetwork() {
        Network network = ShadowNetwork.newInstance(7);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).clearAllNetworks();
        shadowOf(connectivity).addNetwork(network, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        return network;
    }

    private ConnectivityManager.NetworkCallback onlyNetworkCallback() {
        // Fails unless exactly one callback is registered, so callers also confirm that no
        // duplicate request was filed.
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        return shadowOf(connectivity).getNetworkCallbacks().iterator().next();
    }

    private int logCount(String tag) {
        // ShadowLog keeps entries for the whole test, so counts grow across the calls inside one
        // test.
        return ShadowLog.getLogsForTag(tag).size();
    }

    private void broadcast(Intent intent) {
        activity.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast to registered receivers before the
        // assertions run.
        shadowOf(activity.getMainLooper()).idle();
    }

    @Test
    public void setEnabledTurnsWifiOff() {
        module.setEnabled(false);
        module.isEnabled(args -> answer = args);
        assertArrayEquals(new Object[] {false}, answer);
    }

    @Test
    public void getSSIDStripsOnlyQuotesAtBothEnds() {
        connectTo("Home");
        module.getSSID(args -> answer = args);
        assertArrayEquals(new Object[] {"Home"}, answer);
        // An empty WifiInfo reports WifiManager.UNKNOWN_SSID, which has no surrounding quotes and
        // must come back unchanged.
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        module.getSSID(args -> answer = args);
        assertArrayEquals(new Object[] {WifiManager.UNKNOWN_SSID}, answer);
    }

    @Test
    public void getWifiInfoAndListsAnswerText() {
        connectTo("Home");
        module.getWifiInfo(args -> answer = args);
        // contains leaves the text's layout open; only the SSIDs have to appear.
        assertTrue(((String) answer[0]).contains("Home"));
        scan("Cam-01", "Office");
        module.getWifiLists(args -> answer = args);
        assertTrue(((String) answer[0]).contains("Cam-01"));
        assertTrue(((String) answer[0]).contains("Office"));
    }

    @Test
    public void scanReceiverLogsTheOutcome() {
        module.reScanAndLoadWifiList(args -> answer = args);
        // reScanAndLoadWifiList answers "done" at once, before any scan results are delivered.
        assertArrayEquals(new Object[] {"done"}, answer);
        scan("Cam-01");
        module.startScan();
        shadowOf(activity.getMainLooper()).idle();
        // startScan on its own is expected to log exactly one failure.
        assertEquals(1, logCount("Receiver Scan Failed"));
        Intent updated = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                .putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true);
        broadcast(updated);
        // After the updated broadcast, the success tag's second entry reads "true".
        assertEquals("true", ShadowLog.getLogsForTag("Receiver Scan Success").get(1).msg);
        module.unRegisterBroadcastReciever();
        broadcast(updated);
        // The count staying at 2 shows that the unregistered receiver ignored the repeated
        // broadcast.
        assertEquals(2, logCount("Receiver Scan Success"));
    }

    @Test
    public void listenWifiChangeReceivesStateChanges() {
        module.listenWifiChange();
        broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        assertEquals(1, logCount("WifiChanged"));
    }

    @Test
    public void connectFilesANetworkRequestFromApi29() {
        Network network = wifiNetwork();
        scan("Office", "Cam-01");
        module.connect("Cam-01", "secret", args -> answer = args);
        // From API 29 on, connect answers false at once, before any network has become available.
        assertArrayEquals(new Object[] {false}, answer);
        ConnectivityManager.NetworkCallback callback = onlyNetworkCallback();
        // The shadow keeps each registration in a static map keyed by callback, and its request
        // field holds the filed NetworkRequest.
        Map<?, ?> registrations = ReflectionHelpers.getStaticField(ShadowConnectivityManager.class, "networkCallbacks");
        NetworkRequest request = ReflectionHelpers.getField(registrations.get(callback), "request");
        // The pre-shared key reaches the WifiNetworkSpecifier wrapped in double quotes.
        assertEquals("\"secret\"",
                ((WifiNetworkSpecifier) request.getNetworkSpecifier()).wifiConfiguration.preSharedKey);
        // Firing onAvailable by hand takes the system's part; the module is expected to bind the
        // process to that network.
        callback.onAvailable(network);
        assertEquals(network, connectivity.getBoundNetworkForProcess());
        // onLost has to unbind the process and unregister the callback, which leaves the callback
        // set empty.
        callback.onLost(network);
        assertNull(connectivity.getBoundNetworkForProcess());
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void connectToAMissingSsidFilesNoRequest() {
        scan("Office");
        module.connect("Cam-01", "secret", args -> answer = args);
        assertArrayEquals(new Object[] {false}, answer);
        // An SSID absent from the scan gets false, and no callback is registered.
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }

    @Implements(WifiManager.class)
    public static class DisconnectingWifiManager extends ShadowWifiManager {
        @Implementation
        protected boolean disconnect() {
            return true;
        }
    }

    private void connectOnApi28() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is overwritten so connect takes its pre-29 branch. The finally block restores
        // it, so a throwing connect cannot leave 28 in place for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            module.connect("Cam-01", "secret", args -> answer = args);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    @Config(shadows = DisconnectingWifiManager.class)
    public void connectSavesAConfigurationUpToApi28() {
        Network network = wifiNetwork();
        scan("Cam-01");
        connectOnApi28();
        assertArrayEquals(new Object[] {true}, answer);
        // The module is expected to save one configuration with the quoted SSID and key, WPA-PSK
        // key management and priority 999999, and then bind the process to the Wi-Fi network.
        WifiConfiguration saved = wifi.getConfiguredNetworks().get(0);
        assertEquals("\"Cam-01\"", saved.SSID);
        assertEquals("\"secret\"", saved.preSharedKey);
        assertTrue(saved.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertEquals(999999, saved.priority);
        assertEquals(network, connectivity.getBoundNetworkForProcess());
    }

    @Test
    public void connectReusesASavedConfigurationUpToApi28WithNoWifiNetworkYet() {
        // With no networks present, nothing can be bound, and the answer is false.
        shadowOf(connectivity).clearAllNetworks();
        WifiConfiguration existing = new WifiConfiguration();
        existing.SSID = "\"Cam-01\"";
        wifi.addNetwork(existing);
        scan("Cam-01");
        connectOnApi28();
        assertArrayEquals(new Object[] {false}, answer);
        // There is still only one configuration: the saved one with the same quoted SSID is
        // reused, and no second one is added.
        assertEquals(1, wifi.getConfiguredNetworks().size());
        assertNull(connectivity.getBoundNetworkForProcess());
    }

    @Test
    public void bindProcessToNetworkBindsTheWifiNetwork() {
        Network network = wifiNetwork();
        module.bindProcessToNetwork();
        assertEquals(network, connectivity.getBoundNetworkForProcess());
    }

    @Test
    public void connectionStatusOpensSettingsAndAnswersByWifiState() {
        module.connectionStatus(args -> answer = args);
        // connectionStatus opens the Wi-Fi settings screen and answers false until a connected
        // TYPE_WIFI NetworkInfo is set.
        assertEquals(Settings.ACTION_WIFI_SETTINGS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertArrayEquals(new Object[] {false}, answer);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        module.connectionStatus(args -> answer = args);
        assertArrayEquals(new Object[] {true}, answer);
    }

    @Test
    public void disconnectFromQRequestsAnInternetWifiNetwork() {
        Network network = wifiNetwork();
        scan("Cam-01");
        // The same SSID is passed for both arguments; exactly one request is filed, and its
        // onAvailable binds the process.
        module.disconnectFromQ("Cam-01", "Cam-01");
        onlyNetworkCallback().onAvailable(network);
        assertEquals(network, connectivity.getBoundNetworkForProcess());
    }

    @Test
    public void openWifiSettingsNeedsACurrentActivity() {
        module.OpenWifiSettings(args -> answer = args);
        assertEquals(Settings.ACTION_WIFI_SETTINGS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // This context was never resumed, so it has no current activity and the call below starts
        // nothing.
        WifiModule idle = (WifiModule) new WifiPackage()
                .createNativeModules(new ReactApplicationContext(activity)).get(0);
        idle.OpenWifiSettings(args -> answer = args);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void showMakesAToast() {
        module.show("Saved");
        // The toast's text must be the exact string passed to show.
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    private String deviceAnswer() throws InterruptedException {
        // Resetting answer makes the loop wait for this call's answer and not a previous one.
        answer = null;
        module.getResponseFromDevice(args -> answer = args);
        // Runs main-looper work at most 500 times with 10 ms sleeps, about five seconds, so an
        // answer posted to the main thread can arrive.
        for (int i = 0; answer == null && i < 500; i++) {
            shadowOf(activity.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return (String) answer[0];
    }

    @Test
    public void getResponseFromDeviceAnswersTheBodyOrTheError() throws Exception {
        DeviceStub device = new DeviceStub();
        WifiModule.deviceUrl = device.url();
        try {
            // DeviceStub echoes each posted form field on its own line, so comparing sets checks
            // the three fields regardless of their order.
            assertEquals(Set.of("cmd=scan", "cc=0x00005355", "sct=0"),
                    Set.of(deviceAnswer().split("\n")));
        } finally {
            device.stop();
        }
        // deviceUrl still names the stopped stub, so the connection is refused and the answer
        // starts with the exception's class name.
        assertTrue(deviceAnswer().startsWith("java.net.ConnectException"));
    }
}
