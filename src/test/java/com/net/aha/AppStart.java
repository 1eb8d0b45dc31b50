/*
 * Makes one long watched run rather than a check. Host launches the screen with no preparation
 * delay. The loop then samples the screen every 100 ms until app.seconds have passed, 60 by
 * default. Finally it closes the screen and service, which also clears the player singleton.
 */
package com.net.aha;

import com.aha2019.R;

import java.io.OutputStream;
import java.io.PrintStream;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The start command (see README): the stand-in station and the app under Robolectric, launched
// from the manifest's launcher intent; prints what the screen shows whenever it changes.
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void run() {
        System.setErr(new PrintStream(OutputStream.nullOutputStream())); // Robolectric logs every broadcast
        Host host = new Host();
        host.launch(0);
        String last = "";
        long end = System.currentTimeMillis() + Long.getLong("app.seconds", 60) * 1000;
        do {
            boolean playing = host.playIcon() == R.drawable.ic_pause_white_36dp;
            // The state column prefers the loading spinner, then the buffering text, then the play
            // button's icon, where a pause icon means the stream is playing.
            String shown = "song: " + host.text(R.id.tv_song) + " | singer: " + host.text(R.id.tv_singer) + " | "
                    + (host.shown(R.id.loading_progress) ? "loading" : host.shown(R.id.tv_buffering) ? host.text(R.id.tv_buffering) : playing ? "playing" : "paused");
            if (!shown.equals(last)) System.out.println(LocalTime.now().truncatedTo(ChronoUnit.SECONDS) + "  " + shown);
            last = shown;
            host.run(100);
        } while (System.currentTimeMillis() < end);
        host.close();
    }
}
