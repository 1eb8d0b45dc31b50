/*
 * Checks playback as the user meets it: the launcher opening the radio, the play button and its
 * loading state, buffering and the end of the stream, error toasts, the volume bar and keys,
 * right-to-left layout, media keys, a recreated screen, and MetadataReader's parsing of ICY
 * titles. The tests reach MusicService through Host.runServices. They read state both from the
 * screen and from the RadioPlayerManager singleton, which tearDown clears through host.close.
 */
package com.net.aha;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.aha2019.R;

import eu.gsottbauer.equalizerview.EqualizerView;

import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import unnamed.MetadataReader;
import unnamed.RadioPlayerManager;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private final Host host = new Host();
    private final RadioPlayerManager player = RadioPlayerManager.getInstance();

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * True once the title and artist on screen equal those of the last metadata the player holds;
     * false before any metadata has arrived.
     */
    private boolean songShown() {
        return player.getMetadata() != null && host.text(R.id.tv_song).equals(player.getMetadata().title)
                && host.text(R.id.tv_singer).equals(player.getMetadata().artist);
    }

    @Test
    public void launcherStartsTheRadioAndTheStreamsSongs() {
        Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage("com.aha2019");
        assertEquals(XSingleRadioMainActivity.class.getName(), launcher.getComponent().getClassName());
        host.launch(0);
        assertEquals("Station FM", host.text(R.id.tv_song));
        assertEquals("Pop, Rock, Hits", host.text(R.id.tv_singer));
        assertSame(host.radio(), player.getCurrentRadio());
        host.waitFor("the stream's song", this::songShown);
        ImageView cover = host.view(R.id.img_cover_art);
        // The cover counts as loaded once it is a bitmap exactly as wide as the image view.
        host.waitFor("the cover art", () -> cover.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == cover.getWidth());
    }

    @Test
    public void playButtonShowsLoadingThenTogglesPauseAndPlay() {
        // With 1000 ms of preparation, the loading spinner covers the content until the looper
        // clock is moved one second on, which lets the player's preparation finish.
        host.launch(1000);
        host.runServices();
        assertTrue(host.shown(R.id.loading_progress));
        assertFalse(host.shown(R.id.layout_content));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(host.shown(R.id.loading_progress));
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.ic_pause_white_36dp, host.playIcon());
        assertTrue(((EqualizerView) host.view(R.id.equalizer)).isAnimating());
        host.tap(R.id.fb_play);
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.ic_play_arrow_white_36dp, host.playIcon());
        assertFalse(((EqualizerView) host.view(R.id.equalizer)).isAnimating());
        host.tap(R.id.fb_play);
        assertTrue(player.isPlaying());
    }

    @Test
    public void bufferingAndTheEndOfTheRadioAreShown() {
        host.launch(0);
        host.runServices();
        // Buffering and completion come from calling the service's player callbacks directly with
        // a null player; runServices then lets the screen take up what the service posts.
        host.service.get().onBufferingUpdate(null, 45);
        host.runServices();
        assertEquals("Buffering 45%", host.text(R.id.tv_buffering));
        assertTrue(host.shown(R.id.tv_buffering));
        host.service.get().onCompletion(null);
        host.runServices();
        assertEquals("Radio ended", host.text(R.id.tv_song));
        assertEquals(R.drawable.ic_play_arrow_white_36dp, host.playIcon());
    }

    @Test
    public void errorsEndInTheirToasts() {
        // Setting the radio's stream link as the data source throws this IOException, so the
        // player never gets prepared. The active network is then removed, and a play tap must give
        // the offline toast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(host.radio().getLinkRadio(null)), new IOException("unreachable"));
        host.launch(0);
        host.runServices();
        assertEquals("The radio can't be played now", ShadowToast.getTextOfLatestToast());
        assertFalse(player.isPrepared());
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host.tap(R.id.fb_play);
        assertEquals("Connect to the internet to play the radio", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void volumeBarAndKeysSetTheMusicVolume() {
        XSingleRadioMainActivity screen = host.launch(0);
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        SeekBar bar = host.view(R.id.seekbar);
        assertEquals(max, bar.getMax());
        // A tap in the middle of the bar must give a volume strictly between 0 and max, and the
        // bar's value is what the music stream is set to.
        host.tap(R.id.seekbar);
        assertTrue(bar.getProgress() > 0 && bar.getProgress() < max);
        assertEquals(bar.getProgress(), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // At max, volume up is still consumed but changes nothing; volume down lowers the volume
        // by one, and the bar follows.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null));
        assertEquals(max - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(max - 1, bar.getProgress());
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        host.app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        host.runServices();
        assertEquals(2, bar.getProgress());
    }

    @Test
    @Config(qualifiers = "ar")
    public void rightToLeftMirrorsTheVolumeControls() {
        host.launch(0);
        // Under an Arabic locale the seek bar is mirrored by a scale of -1 on x.
        assertEquals(-1f, host.view(R.id.seekbar).getScaleX(), 0f);
    }

    @Test
    public void mediaKeysPauseAndPlayAsTheirRulesSay() {
        XSingleRadioMainActivity screen = host.launch(0);
        host.runServices();
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY);
        // With a key event, PLAY while playing and PAUSE while paused must return false. With a
        // null event, each key returns true and changes the player after runServices; PLAY_PAUSE
        // turns playback off here.
        assertFalse(screen.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY, event));
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_MEDIA_PAUSE, null));
        host.runServices();
        assertFalse(player.isPlaying());
        assertFalse(screen.onKeyDown(KeyEvent.KEYCODE_MEDIA_PAUSE, event));
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY, null));
        host.runServices();
        assertTrue(player.isPlaying());
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, null));
        host.runServices();
        assertFalse(player.isPlaying());
    }

    @Test
    public void recreatedScreenRebuildsFromThePlayer() {
        host.launch(0);
        host.waitFor("a song", this::songShown);
        // Recreating the screen must start no new service, yet the new activity shows the song and
        // the pause icon, so it rebuilds its state from the player singleton.
        host.screen.recreate();
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertTrue(songShown());
        assertEquals(R.drawable.ic_pause_white_36dp, host.playIcon());
    }

    @Test
    public void icyMetadataRules() {
        // The split is at the first " - " only, and apostrophes inside the quoted title don't end
        // it. An empty StreamUrl gives a null cover, and a title with no dash gives an empty
        // artist.
        MetadataReader.Metadata metadata = MetadataReader.parse("StreamTitle='Guns N' Roses - Don't Cry - Live';StreamUrl='http://x/c.png';");
        assertEquals("Guns N' Roses", metadata.artist);
        assertEquals("Don't Cry - Live", metadata.title);
        assertEquals("http://x/c.png", metadata.coverArt);
        metadata = MetadataReader.parse("StreamTitle='Station jingle';StreamUrl='';");
        assertEquals("", metadata.artist);
        assertEquals("Station jingle", metadata.title);
        assertNull(metadata.coverArt);
    }
}
