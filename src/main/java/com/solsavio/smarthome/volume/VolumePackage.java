package com.solsavio.smarthome.volume;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import d.j.p.v;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VolumePackage implements v {
    public VolumePackage() {
    }

    /**
     * Each call builds a new list holding one VolumeModule for the given context.
     */
    @Override
    public List<NativeModule> a(
            ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new VolumeModule(reactContext));
        return modules;
    }

    /**
     * This package adds no view managers, only the native module.
     */
    @Override
    public List<ViewManager> b(
            ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
