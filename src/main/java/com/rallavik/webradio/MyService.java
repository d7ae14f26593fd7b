/*
 * Streams audio in the background. Each start command rebuilds a MediaPlayer, prepares it
 * asynchronously, then requests audio focus. Once preparation finishes, playback starts and a
 * local broadcast tells in-app receivers. Focus changes then pause, duck or resume the shared
 * player field. Destruction gives up focus and releases the player. The service can only be
 * started, not bound.
 */
package com.rallavik.webradio;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class MyService extends Service implements MediaPlayer.OnPreparedListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Shared by the start, prepare, focus and destroy paths; it stays null until the first start
     * command.
     */
    MediaPlayer player = null;
    AudioManager audioManager;
    /**
     * Action string of the in-app broadcast sent when playback begins; receivers must register for
     * this exact string with a LocalBroadcastManager.
     */
    public final static String PLAYER_STARTS = "com.rallavik.webradio.PLAYER_STARTS";
    LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched once here so that onPrepared can broadcast without looking it up again.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("Rallavik", "service is starting");
        setupPlayer();
        setAudioFocus();
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onStartCommand again and so builds a fresh player.
        return START_STICKY;
    }

    private void setupPlayer() {
        // A second start replaces the player: the old one must not keep streaming.
        if (player != null) player.release();
        player = new MediaPlayer();
        try {
            player.setDataSource("http://netradio.live24.gr/livefm896");
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(this);
            // Preparation runs asynchronously, so onStartCommand returns without waiting for the
            // stream; playback begins in onPrepared.
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.e("rallavik", "onPrepared");
        try {
            mp.start();
        } catch (Exception e) {
        }
        // Sent even when start threw, because that exception is swallowed above.
        broadcastManager.sendBroadcast(new Intent(PLAYER_STARTS));

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can start this service but cannot bind to it.
        return null;
    }

    private void setAudioFocus() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Registers this service as the focus listener, so later focus changes arrive in
        // onAudioFocusChange.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.i("rallavik", "AUDIOFOCUS_GAIN");
                // resume playback
                if (player == null) {
                    setupPlayer();
                } else if (!player.isPlaying()) {
                    player.start();
                }
                // Restores full volume after a duckable loss lowered it to a tenth.
                player.setVolume(1.0f, 1.0f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                Log.i("rallavik", "AUDIOFOCUS_LOSS");
                // Lost focus for an unbounded amount of time: pause playback
                if (player.isPlaying()) player.pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Log.i("rallavik", "AUDIOFOCUS_LOSS_TRANSIENT");
                // Lost focus for a short time: pause playback
                if (player.isPlaying()) player.pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing
                // at an attenuated level
                Log.i("rallavik", "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                if (player.isPlaying()) player.setVolume(0.1f, 0.1f);
                break;
        }
    }

    @Override
    public void onDestroy() {
        Log.i("Rallavik", "service was destroyed");
        // Gives up focus before the player is stopped and freed, so other apps can take the audio
        // output.
        audioManager.abandonAudioFocus(this);
        if (player.isPlaying()) {
            player.stop();
        }
        player.release();
        super.onDestroy();
    }

}
