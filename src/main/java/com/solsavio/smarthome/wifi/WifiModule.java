/*
 * Bridges Wi-Fi control to JavaScript under the name "Wifi": scanning and listing networks,
 * joining one by SSID and passphrase, binding the process to a Wi-Fi network, reporting connection
 * state and sending a POST request to a device. Most methods share the WifiManager fetched in the
 * constructor, while many fetch ConnectivityManager or register receivers through the current
 * Activity on each call, so they rely on an Activity being present. Joining takes one of two
 * paths. Above API 28, connectToQ files a network request and binds when the network becomes
 * available. Otherwise connectTo adds or reuses a saved configuration, and bindProcessToNetwork
 * binds right after; the scan receiver registered by reScanAndLoadWifiList only logs, and connect
 * or unRegisterBroadcastReciever removes it.
 */
package com.solsavio.smarthome.wifi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.os.PatternMatcher;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WifiModule extends ReactContextBaseJavaModule {
    private static final String TAG = "Wifi";
    // The device that getResponseFromDevice posts to.
    public static String deviceUrl = "http://192.168.1.1:81";
    WifiManager wifi;

    /**
     * reScanAndLoadWifiList registers this receiver for SCAN_RESULTS_AVAILABLE_ACTION. It only
     * logs whether the extra reports updated results, and it counts a missing extra as failure.
     */
    BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            boolean success = intent.getBooleanExtra(
                    WifiManager.EXTRA_RESULTS_UPDATED, false);
            if (success) {
                Log.e("Receiver Scan Success","true");
            } else {
                Log.e("Receiver Scan Failed","false");
            }
        }
    };

    /**
     * listenWifiChange registers this receiver for Wi-Fi state changes; it only logs.
     */
    BroadcastReceiver wifiChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("WifiChanged",":");
        }
    };

    public WifiModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // The WifiManager comes from the application context, not the Activity, so this long-lived
        // field is not tied to any Activity.
        wifi = (WifiManager)reactContext.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Returns the first saved configuration whose SSID equals the given name wrapped in double
     * quotes, the same quoted form connectTo builds. It returns null when the saved list is null
     * or nothing matches.
     */
    private WifiConfiguration IsExist(String SSID) {
        List<WifiConfiguration> existingConfigs = wifi
                .getConfiguredNetworks();

        if (existingConfigs == null) return null;

        for (WifiConfiguration existingConfig : existingConfigs) {
            if (existingConfig.SSID.equals("\"" + SSID + "\"")) {
                return existingConfig;
            }
        }
        return null;
    }

    /**
     * Opens the system Wi-Fi settings screen when an Activity is present. The callback is never
     * invoked, and any launch exception is dropped.
     */
    @ReactMethod
    public void OpenWifiSettings(Callback callback) {
        Activity activity = getCurrentActivity();
        if(activity != null) {
            try {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                activity.startActivityForResult(intent,0);
            } catch(Exception ex) {
            }
        }
    }

    @ReactMethod
    public void bindProcessToNetwork() {
        Log.e("Binf Process ", "To Network");
        final ConnectivityManager connectivityManager = (ConnectivityManager) getReactApplicationContext().getCurrentActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The Network binding calls need Lollipop; below it this method only logs and binds
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {


            // This may be null when no Wi-Fi network exists. The null is then passed to the bind
            // calls, which for these calls clears any process binding.
            Network network = getNetworkObjectForCurrentWifiConnection();
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);

            Log.e("Binf Process ", String.valueOf(network));
            Log.e("Capabilities ", String.valueOf(networkCapabilities));

            // From Marshmallow on, the instance call is used; on Lollipop the static
            // setProcessDefaultNetwork does the same job.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                connectivityManager.bindProcessToNetwork(network);
            else
                ConnectivityManager.setProcessDefaultNetwork(network);
        }
    }

    /**
     * Joins every scan result whose SSID equals ssid. The callback gets true only when the pre-Q
     * connectTo succeeded for the last match. Above API 28, connectToQ's return value is not
     * stored, so the callback receives false there.
     */
    @ReactMethod
    public void connect(String ssid, String sPass, Callback callback) {
        Boolean output = false;

        try {
            // If the scan receiver was never registered, unregistering throws; the exception is
            // swallowed so the join still goes ahead.
            getReactApplicationContext().getCurrentActivity().unregisterReceiver(wifiReceiver);
        } catch (Exception ex) {
        }
        // These are results from the last completed scan; this call starts no new scan.
        List<ScanResult> results = wifi.getScanResults();
        for(ScanResult result: results) {
            // The concatenation turns a null SSID into the text "null" before the comparison.
            String nSSID = result.SSID + "";
            Log.e("Wifi Search: ", nSSID + ":" + ssid);

            // The comparison is exact and case-sensitive. Several access points with the same SSID
            // each trigger another join attempt.
            if (ssid.equals(nSSID)) {
                Log.e("Connectimg to ssid",ssid);

                if(Build.VERSION.SDK_INT >28){
                    connectToQ(ssid,sPass);
                } else {
                    output = connectTo(result, sPass, ssid);
                    bindProcessToNetwork();
                }
            }
        }
        callback.invoke(output);
    }

    /**
     * Reuses the network ID of a saved entry with the same quoted SSID, or else adds conf. It then
     * disconnects and enables that ID. A reused entry keeps its saved settings, so this passphrase
     * is not applied to it. Returns false at the first failure: a null saved list, addNetwork
     * giving -1, disconnect, or enableNetwork.
     */
    public boolean connectTo(ScanResult scanResult, String networkPass, String SSID) {

        WifiConfiguration conf = new WifiConfiguration();
        // For "Lamp" this builds "\"Lamp\"", the form the saved-list comparison below expects.
        conf.SSID = String.format("\"%s\"", SSID);
        // Key management WPA_PSK plus the quoted passphrase builds a WPA/WPA2 personal configuration.
        conf.preSharedKey = "\"" + networkPass + "\"";
        // A high priority ranks this configuration above other saved ones when the system chooses
        // among them.
        conf.priority = 999999;
        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        Log.e("Capabilities: ",scanResult.capabilities);

        // -1 means "no ID yet" and matches the value addNetwork returns on failure.
        int networkId = -1;

        List<WifiConfiguration> list = wifi.getConfiguredNetworks();
        Log.e("WifiStage: ","1");

        if (list == null) {
            return false;
        }
        Log.e("Wifi in List: ",list.size()+"");
        for( WifiConfiguration i : list ) {

            Log.e("Wifi in List: ",i.SSID + ":" + conf.SSID);
            // The loop never breaks, so when several saved entries share the SSID, the last one's
            // ID is kept.
            if(i.SSID.equals(conf.SSID)) {
                Log.e("Wifi in List: ","true");
                networkId = i.networkId;
            }
        }
        Log.e("WifiStage: ","2");

        Log.e("updateNetwork: ",networkId + "");
        if (networkId == -1) {
            networkId = wifi.addNetwork(conf);
        }

        Log.e("WifiStage: 3 ",networkId + "");
        if (networkId == -1) {
            return false;
        }
        Log.e("WifiStage: ","4");
        Boolean disconnect = wifi.disconnect();
        Log.e("disconnect: ",disconnect + "");
        if (disconnect == false) {
            return false;
        }
        Log.e("WifiStage: ","5");
        // Passing true disables the other saved networks, so the system attempts to associate with
        // this ID.
        if (wifi.enableNetwork(networkId, true) == false) {
            return false;
        }
        Log.e("WifiStage: ","6");
        return true;
    }

    @ReactMethod
    public boolean connectToQ(String ssid, String sPass){
        Log.e("Running in","new OS");
        WifiNetworkSpecifier networkSpecifier = new WifiNetworkSpecifier.Builder()
                .setSsidPattern(new PatternMatcher(ssid, PatternMatcher.PATTERN_PREFIX))
                .setWpa2Passphrase(sPass)
                .build();

        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                .setNetworkSpecifier(networkSpecifier)
                .build();
        final ConnectivityManager connectivityManager = (ConnectivityManager) getReactApplicationContext().getCurrentActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Stored in the shared field, so a later call replaces it. onLost unregisters this callback.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                Log.e("Connect to Network: ",network.toString());
                // Binding routes the whole process's traffic over this Wi-Fi network, even if it
                // has no internet.
                connectivityManager.bindProcessToNetwork(network);
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                Log.e("Connect to Network: ","Wifi Lost");
                connectivityManager.bindProcessToNetwork(null);
                connectivityManager.unregisterNetworkCallback(this);
            }


            @Override
            public void onUnavailable() {
                super.onUnavailable();
                Log.e("Connect to Network: ","Wifi Unavailable");
            }
        };
        connectivityManager.requestNetwork(networkRequest, networkCallback);

        return true;
    }

    /**
     * Holds the most recent callback from connectToQ or disconnectFromQ, and each call overwrites
     * it. Only connectToQ's callback removes itself, in onLost; the one from disconnectFromQ has
     * no onLost.
     */
    ConnectivityManager.NetworkCallback networkCallback;

    @ReactMethod
    public void connectionStatus(Callback callback){


        Activity activity = getCurrentActivity();
        if(activity != null) {
            try {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                activity.startActivityForResult(intent,0);
            } catch(Exception ex) {
            }
        }
        ConnectivityManager connManager = (ConnectivityManager) getReactApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean isWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
        if (isWifi){
            callback.invoke(true);
        } else {
            callback.invoke(false);
        }
    }

    @ReactMethod
    public void disconnectFromQ (String ssid, String SSID){
        List<ScanResult> results = wifi.getScanResults();
        for(ScanResult result: results) {
            String nSSID = result.SSID + "";
            Log.e("Wifi disconnect: ", nSSID + ":" + ssid);
            Log.e("Wifi disconnect wp: ", result.capabilities);
            if (ssid.equals(nSSID)) {
                Log.e("Cncting to ssid dis ",ssid);

                if(Build.VERSION.SDK_INT >28){

                    // No specifier is set, so this matches any Wi-Fi network with internet
                    // capability, not the named one.
                    NetworkRequest networkRequest = new NetworkRequest.Builder()
                            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .build();
                    final ConnectivityManager connectivityManager = (ConnectivityManager) getReactApplicationContext().getCurrentActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                    networkCallback = new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            super.onAvailable(network);
                            Log.e("Connect to Network: ", network.toString());
                            connectivityManager.bindProcessToNetwork(network);
                        }
                    };
                    connectivityManager.requestNetwork(networkRequest, networkCallback);
                }
            }
        }
    }

    @ReactMethod
    public void disconnectFromWifi(){
        // Uses a freshly fetched WifiManager rather than the shared field and reports no result.
        WifiManager wifiManager = (WifiManager) getReactApplicationContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.disconnect();

    }

    @Override
    public String getName() {
        return TAG;
    }

    /**
     * Returns the first network from getAllNetworks that has Wi-Fi transport, or null if none has.
     * With several Wi-Fi networks, the order of getAllNetworks decides which one is returned.
     */
    public Network getNetworkObjectForCurrentWifiConnection() {
        //get current wifi network connection
        final ConnectivityManager connectivityManager = (ConnectivityManager) getReactApplicationContext().getCurrentActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] allNetworks = connectivityManager.getAllNetworks();
        for (Network network : allNetworks) {
            // Capabilities can be null for a network that has already gone, hence the null check.
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return network;
            }
        }
        return null;
    }

    /**
     * Sends one request carrying the three parameters built in getParams(), with getPriority()
     * returning LOW. The callback gets the body on success or the error message on failure, never
     * both.
     */
    @ReactMethod
    public void getResponseFromDevice(Callback callback) {
        Log.e("Response: ","Volley");
        // Each call creates a new request queue.
        Volley.newRequestQueue(getReactApplicationContext()).add(new StringRequest(Request.Method.POST, deviceUrl, new Response.Listener<String> () {
            @Override
            public void onResponse(String response) {
                Log.e("Response: ",response);

                callback.invoke(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // String.valueOf keeps the log call working when the error has no message; in that
                // case the callback still receives null.
                Log.e("Response: ",String.valueOf(volleyError.getMessage()));
                volleyError.getStackTrace();
                callback.invoke(volleyError.getMessage());
            }
        }){

            @Override
            public Request.Priority getPriority() {
                return Request.Priority.LOW;
            }

            @Override
            public Map<String, String> getParams(){
                // Because this is a POST, Volley sends these entries as a form-encoded body.
                Map<String, String> params = new HashMap<String, String>();
                params.put("cmd", "scan");
                params.put("cc", "0x00005355");
                params.put("sct", "0");
                return params;
            }

        });
    }

    @ReactMethod
    public void getSSID(Callback callback) {
        String ssid = wifi.getConnectionInfo().getSSID();
        // A valid UTF-8 SSID comes back quoted, so "\"Lamp\"" becomes "Lamp". An unquoted value,
        // such as the unknown-SSID placeholder, passes through unchanged.
        if(ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        callback.invoke(ssid);
    }

    @ReactMethod
    public void getWifiInfo(Callback callback) {
        WifiManager wifiManager = (WifiManager) getReactApplicationContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Sends WifiInfo's whole text form as a single string, not separate fields.
        callback.invoke(wifiInfo.toString());
        System.out.println("CALL CONNECTION INFO: " + wifiInfo.toString());
    }

    @ReactMethod
    public void getWifiLists(Callback callback) {
        List<ScanResult> wifiList = wifi.getScanResults();
        // Sends the list's text form, built from each ScanResult's toString, from the last
        // completed scan.
        callback.invoke(wifiList.toString());
    }

    @ReactMethod
    public void isEnabled(Callback callback) {
        callback.invoke(wifi.isWifiEnabled());
    }

    /**
     * Not exposed to JavaScript. It registers wifiChangeReceiver on the current Activity, and
     * nothing here unregisters that receiver.
     */
    public void listenWifiChange(){
        Log.e("Receiver Scan Success","Started");
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        getReactApplicationContext().getCurrentActivity().registerReceiver(wifiChangeReceiver, filter);
    }

    @ReactMethod
    public void reScanAndLoadWifiList(Callback callback) {
        Log.e("Receiver Scan Success","Started");
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        getReactApplicationContext().getCurrentActivity().registerReceiver(wifiReceiver, filter);
        callback.invoke("done");
    }

    @ReactMethod
    public void setEnabled(Boolean enabled) {
        // The Boolean is unboxed here, so a null from JavaScript would throw.
        wifi.setWifiEnabled(enabled);
    }

    @ReactMethod
    public void show(String message) {
        Toast.makeText(getReactApplicationContext(), message,
                Toast.LENGTH_LONG).show();
    }

    @ReactMethod
    public void startScan() {
        // Scan results arrive later through SCAN_RESULTS_AVAILABLE_ACTION, which wifiReceiver logs
        // if it is registered.
        wifi.startScan();
    }

    /**
     * Any exception outside the listener removal, including an unregistered receiver, skips every
     * later step.
     * removeNetworkSuggestions with an empty list removes all of this app's suggestions, and
     * WifiManager is then fetched again.
     */
    @ReactMethod
    public void unRegisterBroadcastReciever(){
        try {
            getReactApplicationContext().getCurrentActivity().unregisterReceiver(wifiReceiver);
            Log.e("UnRegister ", "Successfully");
            ConnectivityManager connectivityManager = (ConnectivityManager) getReactApplicationContext().getCurrentActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            // The listener was never added, so removing it throws, and that is ignored.
            try {
                connectivityManager.removeDefaultNetworkActiveListener(new ConnectivityManager.OnNetworkActiveListener() {
                    @Override
                    public void onNetworkActive() {
                        Log.e("onNetworkActive ", "onNetworkActive");
                    }
                });
            } catch (IllegalArgumentException ex) {
            }
            ArrayList<WifiNetworkSuggestion> list = new ArrayList<>();
            wifi.removeNetworkSuggestions(list);
            // Re-fetching replaces the shared field used by the other methods.
            wifi = (WifiManager)getReactApplicationContext().getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
        } catch (Exception ex){
            ex.printStackTrace();

        }
    }
}
