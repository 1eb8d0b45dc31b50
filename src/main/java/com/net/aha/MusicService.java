/*
 * Runs a single MediaPlayer for the radio that RadioPlayerManager holds as current, driven by
 * action intents and reporting each change back as broadcasts. A start command chooses play,
 * toggle, stop or the sleep timer by the part of its action after the package name. play releases
 * any old player and prepares a new one asynchronously. onPrepared then starts the audio and runs
 * a MetadataReader on a background thread. Its song changes come back through the main-thread
 * handler and start a song lookup on another thread. The manager's prepared and playing flags, the
 * current metadata and the current reader are shared state, and each background result is checked
 * against them before it is applied.
 */
package com.net.aha;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.net.aha.model.RadioModel;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import unnamed.AppExecutors;
import unnamed.DownloadUtils;
import unnamed.MetadataReader;
import unnamed.RadioPlayerManager;
import unnamed.UrlUtils;

// Plays the player manager's current radio and tells the screen what happens through the
// <package>.action.ACTION_BROADCAST_PLAYER broadcast (KEY_ACTION and value).
public class MusicService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener {
    /**
     * The placeholders are filled in order with the encoded artist, the encoded title and the
     * package name.
     */
    private static final String SONG_LINK = "https://api.station.example/v1/songs?artist=%1$s&title=%2$s&appid=%3$s";
    private final RadioPlayerManager manager = RadioPlayerManager.getInstance();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance, so that removeCallbacks can find and cancel a pending tick.
     */
    private final Runnable sleepTick = this::tickSleep;
    private MediaPlayer player;
    private MetadataReader metadataReader;
    /**
     * Deadline of the sleep timer on the elapsed-realtime clock; 0 means no timer.
     */
    private long sleepAt;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding returns no interface.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Actions are built as the package name plus a suffix, and stripping the package name
        // leaves the suffix: "<pkg>.action.ACTION_STOP" becomes ".action.ACTION_STOP". A null
        // intent or action maps to "", which matches no case.
        String action = intent != null && intent.getAction() != null ? intent.getAction().substring(getPackageName().length()) : "";
        switch (action) {
            case ".action.ACTION_PLAY":
                play();
                break;
            case ".action.ACTION_TOGGLE_PLAYBACK":
                togglePlayback();
                break;
            case ".action.ACTION_STOP":
                stop();
                break;
            case ".action.ACTION_SLEEP_MODE":
                // A new sleep request cancels any pending tick before the deadline is reset.
                handler.removeCallbacks(sleepTick);
                long ms = intent.getLongExtra("value", 0);
                // For example, 15 minutes arrives as 900000 ms and sets the deadline 900000 ms
                // ahead; a value of 0 or less clears it.
                sleepAt = ms > 0 ? SystemClock.elapsedRealtime() + ms : 0;
                // Ticking at once reports the new time left, or a single 0 when the timer was
                // turned off.
                tickSleep();
                break;
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Drops pending sleep ticks and any queued metadata or song-data posts.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        super.onDestroy();
    }

    private Intent playerIntent(String action) {
        // Restricting the intent to the app's own package keeps the broadcast among the app's own
        // receivers.
        return new Intent(getPackageName() + ".action.ACTION_BROADCAST_PLAYER").setPackage(getPackageName()).putExtra("KEY_ACTION", action);
    }

    private void send(String action, long value) {
        sendBroadcast(playerIntent(action).putExtra("value", value));
    }

    private void play() {
        // Releasing first clears metadataReader, so callbacks from an older reader fail the
        // identity check in onPrepared.
        releasePlayer();
        RadioModel radio = manager.getCurrentRadio();
        if (radio == null) return;
        // Clearing the metadata makes the next title count as new, and pending song-data posts for
        // the old title are dropped.
        manager.setMetadata(null);
        radio.startSong(null, null);
        send(".action.ACTION_RESET_INFO", 0);
        send(".action.ACTION_LOADING", 0);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
        player.setOnCompletionListener(this);
        player.setOnBufferingUpdateListener(this);
        try {
            player.setDataSource(radio.getLinkRadio(this));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void togglePlayback() {
        // With no player, or one still preparing, a toggle restarts the stream from scratch
        // instead of pausing.
        if (player == null || !manager.isPrepared()) {
            play();
        } else if (manager.isPlaying()) {
            player.pause();
            manager.setPlaying(false);
            send(".action.ACTION_PAUSE", 0);
        } else {
            player.start();
            manager.setPlaying(true);
            send(".action.ACTION_PLAY", 0);
        }
    }

    private void stop() {
        // Stopping also cancels the sleep timer, so the countdown does not outlive playback.
        handler.removeCallbacks(sleepTick);
        sleepAt = 0;
        releasePlayer();
        send(".action.ACTION_STOP", 0);
    }

    private void releasePlayer() {
        if (metadataReader != null) metadataReader.cancel();
        metadataReader = null;
        if (player != null) player.release();
        player = null;
        // The flags are reset here, so the next toggle starts a fresh play.
        manager.setPrepared(false);
        manager.setPlaying(false);
    }

    // Sends the time left each second (0 once off) and stops playback when it runs out.
    private void tickSleep() {
        // Example: with the deadline 2500 ms away, this reports 2500 and ticks again after 1000
        // ms. At 500 ms left, the next tick waits only 500 ms, so it lands on the deadline.
        long left = sleepAt == 0 ? 0 : Math.max(0, sleepAt - SystemClock.elapsedRealtime());
        send(".action.ACTION_UPDATE_SLEEP_MODE", left);
        if (left > 0) {
            handler.postDelayed(sleepTick, Math.min(1000, left));
        } else if (sleepAt != 0) {
            stop();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        manager.setPrepared(true);
        send(".action.ACTION_DIMINISH_LOADING", 0);
        mp.start();
        manager.setPlaying(true);
        send(".action.ACTION_PLAY", 0);
        RadioModel radio = manager.getCurrentRadio();
        // The reader opens its own connection to the same stream URL to get the metadata.
        MetadataReader reader = new MetadataReader(radio.getLinkRadio(this));
        // Recorded so that later callbacks can tell whether this reader is still the active one.
        metadataReader = reader;
        AppExecutors.getInstance().backgroundExecutor().execute(() -> {
            try {
                // Each block is handed to the main thread. After a release or a new play, the
                // field no longer points at this reader and the block is dropped.
                reader.read(metadata -> handler.post(() -> {
                    if (reader == metadataReader) onSongChanged(radio, metadata);
                }));
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        });
    }

    private void onSongChanged(RadioModel radio, MetadataReader.Metadata metadata) {
        MetadataReader.Metadata old = manager.getMetadata();
        // A repeated block with the same artist and title is ignored, so each song triggers only
        // one lookup.
        if (old != null && old.title.equals(metadata.title) && old.artist.equals(metadata.artist)) return;
        manager.setMetadata(metadata);
        radio.startSong(metadata.title, metadata.artist);
        send(".action.ACTION_UPDATE_INFO", 0);
        // coverArt is null when the stream sent no StreamUrl.
        sendBroadcast(playerIntent(".action.ACTION_UPDATE_COVER_ART").putExtra("value", metadata.coverArt));
        String url = String.format(SONG_LINK, UrlUtils.encode(metadata.artist), UrlUtils.encode(metadata.title), getPackageName());
        AppExecutors.getInstance().backgroundExecutor().execute(() -> {
            String body = DownloadUtils.downloadString(url);
            JSONObject json = null;
            try {
                // A failed download and a malformed body both leave songData null. setSongData
                // treats that as no data and still clears the loading flag.
                json = body != null ? new JSONObject(body) : null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONObject songData = json;
            handler.post(() -> {
                // A later song may have started while this one loaded.
                if (manager.getMetadata() != metadata) return;
                radio.setSongData(songData);
                send(".action.ACTION_UPDATE_INFO", 0);
            });
        });
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();
        send(".action.ACTION_ERROR", 0);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        releasePlayer();
        send(".action.ACTION_COMPLETE", 0);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Below 100 the percentage goes out as the value. Reaching 100 while playing resends
        // ACTION_PLAY instead.
        if (percent < 100) {
            send(".action.ACTION_BUFFERING", percent);
        } else if (manager.isPlaying()) {
            send(".action.ACTION_PLAY", 0);
        }
    }
}
