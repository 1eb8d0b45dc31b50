/*
 * Gives the tests one launched screen and at most one MusicService. The StationServer starts once,
 * when Host is first loaded, and its address goes into the station.host property. The app only
 * moves on while runServices, waitFor, run or tap pump started services and the main looper. Tests
 * must call close afterwards, because RadioPlayerManager is a singleton whose state would
 * otherwise carry into the next test.
 */
package com.net.aha;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.aha2019.R;

import com.net.aha.model.RadioModel;

import unnamed.MetadataReader;
import unnamed.RadioPlayerManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import station.StationServer;

// The phone's part under Robolectric, and no more: the stand-in station that the app's client is
// pointed at, media info for the stream, started services handed to the real MusicService, and
// the main looper run.
class Host {
    static final StationServer STATION = startStation();
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<XSingleRadioMainActivity> screen;
    ServiceController<MusicService> service;

    private static StationServer startStation() {
        try {
            StationServer station = new StationServer(0, Path.of("stubs/server/songs.txt"), Long.getLong("song.seconds", 4));
            System.setProperty("station.host", "127.0.0.1:" + station.port());
            return station;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // The stream plays for a day once prepared, which takes prepareMs of the looper's clock.
    XSingleRadioMainActivity launch(int prepareMs) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(86_400_000, prepareMs));
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup takes the activity through create, start and resume and makes it visible, so views
        // are laid out for tap.
        screen = Robolectric.buildActivity(XSingleRadioMainActivity.class, launcher).setup();
        return screen.get();
    }

    RadioModel radio() {
        return DataManager.getInstance(app).getSingleRadio();
    }

    // Waits for a song that the test can use, whose data has loaded, and that began while waiting,
    // so that the test has nearly all of its time.
    RadioModel waitForSong(String what, Predicate<RadioModel> usable) {
        RadioModel radio = radio();
        RadioPlayerManager player = RadioPlayerManager.getInstance();
        waitFor("the first song", () -> player.getMetadata() != null);
        MetadataReader.Metadata[] seen = {player.getMetadata()};
        // Each new metadata object is offered to usable once, and only after the radio has
        // finished loading its song data. A song already playing when waiting began never counts,
        // and a rejected song is skipped until the next one begins.
        waitFor(what, () -> {
            if (player.getMetadata() == seen[0] || radio.isLoadingSongData()) return false;
            seen[0] = player.getMetadata();
            return usable.test(radio);
        });
        return radio;
    }

    <T extends View> T view(int id) {
        return screen.get().findViewById(id);
    }

    boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    // The resource that the play button's icon was made from.
    int playIcon() {
        return shadowOf(((ImageView) view(R.id.fb_play)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Idles the main looper, then gives each service start the app asked for to the same
     * MusicService, created from the first intent. Idling after every start lets work that start
     * posted finish before the next intent is taken.
     */
    void runServices() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(MusicService.class, intent).create();
            service.withIntent(intent).startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        waitFor("time", () -> System.currentTimeMillis() >= end);
    }

    /**
     * A condition already true returns at once without pumping. Otherwise rounds of runServices
     * and a 10 ms sleep repeat until it holds, failing the test after 30 seconds of wall time.
     */
    void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            runServices();
            LockSupport.parkNanos(10_000_000);
        }
    }

    // A real tap, down and up in the middle of the view, as a finger gives it.
    void tap(int id) {
        View view = view(id);
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The view posts the click after the up event, so this 50 ms run is what makes the click,
        // and any service start it causes, happen before the caller checks.
        run(50);
    }

    void close() {
        // The screen goes through pause, stop and destroy before the service is destroyed; then
        // the shared player state is reset.
        if (screen != null) screen.pause().stop().destroy();
        if (service != null) service.destroy();
        RadioPlayerManager.getInstance().release();
    }
}
