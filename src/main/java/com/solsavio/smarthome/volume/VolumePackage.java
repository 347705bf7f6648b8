/*
 * Registers VolumeModule with React Native. Each call to createNativeModules builds one new module
 * bound to the given context, and the package supplies no view managers, so it contributes only
 * the bridge module named "Volume".
 */
package com.solsavio.smarthome.volume;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import com.facebook.react.ReactPackage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VolumePackage implements ReactPackage {
    public VolumePackage() {
    }

    @Override
    public List<NativeModule> createNativeModules(
            ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new VolumeModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(
            ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
