/*
 * Checks MyService under Robolectric in three cases: audio focus changes, a second start command
 * and a stream that cannot be opened. Each test first registers the station's behaviour with
 * ShadowMediaPlayer. It then starts the service through a ServiceController and idles the main
 * looper so preparation completes. Finally it inspects the service's player field through its
 * shadow. MainActivityTest also uses the shared station source and the broadcast helper.
 */
package com.rallavik.webradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

    /**
     * Key for the shadow media info or exception that each test registers; the assertions rely on
     * the service's player opening this same source.
     */
    static final DataSource STATION = DataSource.toDataSource("http://netradio.live24.gr/livefm896");

    /** The actions that a receiver registered with LocalBroadcastManager for PLAYER_STARTS gets. */
    static List<String> playerStartsReceived() {
        // The list fills as broadcasts are delivered on the main thread, so callers must register
        // before starting the service and read it after idling the looper.
        List<String> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, new IntentFilter(MyService.PLAYER_STARTS));
        return received;
    }

    @Test
    public void followsAudioFocusChanges() {
        ShadowMediaPlayer.addMediaInfo(STATION, new ShadowMediaPlayer.MediaInfo(60000, 0));
        MyService service = Robolectric.buildService(MyService.class).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        // The test takes the listener from the last focus request and calls it directly to
        // simulate the system's focus changes.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        ShadowMediaPlayer player = shadowOf(service.player);

        // Ducking lowers both channels to 0.1 rather than pausing.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1f, player.getLeftVolume(), 0f);
        assertEquals(0.1f, player.getRightVolume(), 0f);
        // A transient loss pauses, and the following gain must both resume and undo the earlier
        // duck back to 1.0.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(State.PAUSED, player.getState());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(State.STARTED, player.getState());
        assertEquals(1.0f, player.getLeftVolume(), 0f);
        assertEquals(1.0f, player.getRightVolume(), 0f);
        // A permanent loss pauses as well.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(State.PAUSED, player.getState());
    }

    @Test
    public void secondStartReleasesTheFirstPlayer() {
        ShadowMediaPlayer.addMediaInfo(STATION, new ShadowMediaPlayer.MediaInfo(60000, 0));
        ServiceController<MyService> controller = Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer first = controller.get().player;

        // A second start command reaches the same service instance; the first player must reach
        // END, meaning it was released, while a new player plays.
        controller.startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(State.END, shadowOf(first).getState());
        assertTrue(controller.get().player.isPlaying());
    }

    @Test
    public void streamThatCannotBeOpenedSendsNoStartAndIsStillReleased() {
        // Makes opening the station source throw IOException, so the player never prepares.
        ShadowMediaPlayer.addException(STATION, new IOException("unreachable"));
        List<String> received = playerStartsReceived();

        ServiceController<MyService> controller = Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // No PLAYER_STARTS broadcast is sent when opening fails.
        assertTrue(received.isEmpty());

        controller.destroy();
        // Destroying the service must release even the player that failed to open.
        assertEquals(State.END, shadowOf(controller.get().player).getState());
    }
}
