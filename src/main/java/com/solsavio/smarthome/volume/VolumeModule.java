/*
 * Exposes media-stream volume control to JavaScript through the React Native bridge under the name
 * "Volume". The constructor fetches the AudioManager once, and both volume methods read it. A
 * static ringtone field can be stopped from here.
 */
package com.solsavio.smarthome.volume;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class VolumeModule extends ReactContextBaseJavaModule {
    private static final String TAG = "Volume";
    /**
     * This field is static and public, so every instance shares it; stopRingtone only stops it and
     * never assigns it.
     */
    public static Ringtone ringtone;
    private AudioManager audio;

    public VolumeModule(ReactApplicationContext reactContext) {
        super(reactContext);
        audio = (AudioManager) reactContext.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public String getName() {
        return TAG;
    }

    @ReactMethod
    public void getSystemVolume(Callback callback) {
        int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The float cast makes this a real fraction: 7 of 15 gives about 0.467 instead of the
        // integer 0. The null before it fills the callback's first argument.
        float res = (float)currentVolume/maxVolume;
        callback.invoke(null, res);
    }

    @ReactMethod
    public void setMinRequiredVolume(Callback callback){
        int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        double requiredVol = maxVolume*0.8;
        // The int cast truncates: a maximum of 15 gives 12.0 and index 12; a maximum of 7 gives
        // 5.6, which is set as 5.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, (int)requiredVol,AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        callback.invoke(true);
    }

    @ReactMethod
    public void stopRingtone() {
        if (ringtone != null) {
            ringtone.stop();
        }
    }
}
