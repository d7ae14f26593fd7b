/*
 * Runs one launch-to-close cycle under Robolectric. The launch intent must resolve to
 * MainActivity, and creating the activity must start MyService. The test then drives that service
 * itself from the recorded intent and checks that it plays, holds music-stream focus and sends
 * PLAYER_STARTS once. Finishing and destroying the activity must stop the same service, and the
 * service's destruction must abandon focus and end its player.
 */
package com.rallavik.webradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchPlaysTheStationAndClosingStopsIt() {
        Application app = RuntimeEnvironment.getApplication();
        // Gives the station source a 60000 ms duration and no preparation delay in the shadow
        // player, so the service's player can prepare.
        ShadowMediaPlayer.addMediaInfo(MyServiceTest.STATION, new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Registered before the service starts, since a local broadcast sent earlier would never
        // reach this list.
        List<String> received = MyServiceTest.playerStartsReceived();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Robolectric only records the start request, so the service is built and started by hand
        // from that intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyService.class.getName(), app.getPackageManager().resolveService(started, 0).serviceInfo.name);
        ServiceController<MyService> service = Robolectric.buildService(MyService.class, started).create().startCommand(0, 1);
        // Runs the queued main-looper work, such as the prepared callback, before playback is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(service.get().player.isPlaying());
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        assertEquals(AudioManager.STREAM_MUSIC, audio.getLastAudioFocusRequest().streamType);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, audio.getLastAudioFocusRequest().durationHint);
        // Exactly one action in the list means the start was announced once.
        assertEquals(List.of(MyService.PLAYER_STARTS), received);

        // Finishing first makes isFinishing() true, so onDestroy issues stopService instead of
        // treating this as a configuration change.
        activity.get().finish();
        activity.pause().stop().destroy();
        assertEquals(started.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        service.destroy();
        // The service object itself is the focus listener that must be abandoned.
        assertSame(service.get(), audio.getLastAbandonedAudioFocusListener());
        assertEquals(State.END, shadowOf(service.get().player).getState());
    }
}
