/*
 * Tests VolumeModule as VolumePackage creates it, against a shadow AudioManager whose music stream
 * maximum is 15, and keeps each callback's arguments in answer.
 */
package com.solsavio.smarthome.volume;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.AudioManager;
import android.media.Ringtone;

import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VolumeModuleTest {
    private AudioManager audio;
    private VolumeModule module;
    private Object[] answer;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReactApplicationContext context = new ReactApplicationContext(activity);
        context.onHostResume(activity);
        // The package's first module, at index 0, is taken to be the VolumeModule.
        module = (VolumeModule) new VolumePackage().createNativeModules(context).get(0);
        audio = activity.getSystemService(AudioManager.class);
        shadowOf(audio).setStreamMaxVolume(15);
    }

    @After
    public void tearDown() {
        // ringtone is static and outlives a single test, so clearing it keeps a mock from leaking
        // into the next one.
        VolumeModule.ringtone = null;
    }

    @Test
    public void getSystemVolumeAnswersTheFractionOfTheMaximum() {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);
        module.getSystemVolume(args -> answer = args);
        // 12 out of 15 is 0.8, answered after a leading null.
        assertArrayEquals(new Object[] {null, 0.8f}, answer);
    }

    @Test
    public void setMinRequiredVolumeSetsEightyPercent() {
        module.setMinRequiredVolume(args -> answer = args);
        // Eighty percent of the maximum of 15 is 12.
        assertEquals(12, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertArrayEquals(new Object[] {true}, answer);
    }

    @Test
    public void stopRingtoneStopsOnlyASetRingtone() {
        // With no ringtone set, the call must return without effect; stop is expected only after
        // the mock is assigned.
        module.stopRingtone();
        VolumeModule.ringtone = mock(Ringtone.class);
        module.stopRingtone();
        verify(VolumeModule.ringtone).stop();
    }
}
