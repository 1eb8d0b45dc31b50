/*
 * Checks the panels under the player against the local StationServer: likes and dislikes with
 * their ranks, track info, play history, lyrics, chords, video, the cases with no song or no
 * radio, and HistoryParser's rules. Each test builds its own Host and tearDown closes it. Most
 * tests first wait, through waitForSong, for a freshly begun song that has the data they need.
 */
package com.net.aha;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.aha2019.R;
import com.net.aha.model.RadioModel;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import unnamed.DownloadUtils;
import unnamed.HistoryParser;
import unnamed.UrlUtils;

@RunWith(RobolectricTestRunner.class)
public class PanelsTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Waiting for the rank text to name this song shows that the vote reached the station and that
     * the rank was fetched after it.
     */
    private RadioModel voteAndWaitForRank(int button) {
        host.launch(0);
        RadioModel radio = host.waitForSong("a song", r -> true);
        host.tap(button);
        host.waitFor("the rank", () -> host.text(R.id.text_rank).contains(radio.getSong() + " - " + radio.getArtist()));
        return radio;
    }

    @Test
    public void likeIsSentOncePerSongThenShowsTheRank() throws JSONException {
        RadioModel radio = voteAndWaitForRank(R.id.btn_like);
        assertEquals(String.valueOf(radio.getLikes()), host.text(R.id.fb_like));
        assertTrue(host.text(R.id.text_rank).startsWith("Most liked songs"));
        // A second like for the same song must leave the rank panel closed. The station's own
        // count for the song, read back over HTTP, must then equal the likes the radio holds.
        host.tap(R.id.btn_like);
        assertFalse(host.shown(R.id.layout_rank));
        String song = DownloadUtils.downloadString("https://api.station.example/v1/songs?artist="
                + UrlUtils.encode(radio.getArtist()) + "&title=" + UrlUtils.encode(radio.getSong()));
        assertEquals((int) radio.getLikes(), new JSONObject(song).getInt("likes"));
    }

    @Test
    public void dislikeRankListsTheMostDislikedFirst() {
        RadioModel radio = voteAndWaitForRank(R.id.btn_dislike);
        assertEquals(String.valueOf(radio.getDislikes()), host.text(R.id.fb_dislike));
        String[] lines = host.text(R.id.text_rank).split("\n\n");
        assertEquals("Most disliked songs", lines[0]);
        // Starts at 2 because the first line is the heading; each entry's leading count must be no
        // smaller than the next one's, as in 3 before 1.
        for (int i = 2; i < lines.length; i++) {
            assertTrue(Integer.parseInt(lines[i - 1].split(" - ")[0]) >= Integer.parseInt(lines[i].split(" - ")[0]));
        }
    }

    @Test
    public void infoShowsTheTrackWikiAndArtistBio() {
        host.launch(0);
        host.waitForSong("Northern Summer", r -> r.getSong().equals("Northern Summer"));
        host.tap(R.id.btn_info);
        host.waitFor("the info", () -> !host.text(R.id.text_info).equals("Loading…"));
        // The space before each blank line is what remains of the wiki and bio once the Read more
        // link that the server appends is gone.
        assertEquals("A bright summer single about a drive to the coast, written in one night. \n\nThe Harbor Lights\n\n"
                + "The Harbor Lights are a four-piece pop band formed by school friends in a port town. ", host.text(R.id.text_info));
    }

    @Test
    public void historyListsWhatTheStationPlayed() {
        host.launch(0);
        RadioModel radio = host.waitForSong("a song", r -> true);
        host.tap(R.id.btn_history);
        host.waitFor("the history", () -> !host.text(R.id.text_history).equals("Loading…"));
        String[] lines = host.text(R.id.text_history).split("\n\n");
        assertEquals("Last played", lines[0]);
        // The newest row comes first and must be the song waitForSong saw begin, prefixed by a
        // time of day.
        assertTrue(lines[1].matches("\\d\\d:\\d\\d:\\d\\d  " + radio.getArtist() + " - " + radio.getSong()));
    }

    @Test
    public void lyricsOpenAloneAndCloseOnASecondPress() {
        host.launch(0);
        RadioModel radio = host.waitForSong("a song with lyrics", r -> r.getLyrics() != null);
        host.tap(R.id.btn_info);
        // Opening lyrics while the info panel is open must hide info, and the lyrics text must be
        // the radio's own.
        host.tap(R.id.btn_lyrics);
        assertTrue(host.shown(R.id.lyrics));
        assertFalse(host.shown(R.id.layout_info));
        assertEquals(radio.getLyrics(), host.text(R.id.lyrics_text));
        host.tap(R.id.btn_lyrics);
        assertFalse(host.shown(R.id.lyrics));
    }

    @Test
    public void chordsPageLoadsThenIsTrimmed() {
        host.launch(0);
        RadioModel radio = host.waitForSong("a song with chords", r -> r.getCifra() != null);
        host.tap(R.id.btn_cifra);
        WebView page = host.view(R.id.cifra_webview);
        ShadowWebView shadow = shadowOf(page);
        // The chords page shows with a spinner until its client reports the page finished. The
        // test calls onPageFinished itself, after which the spinner is hidden and a javascript:
        // url has been loaded into the page.
        assertTrue(host.shown(R.id.cifra_webview) && host.shown(R.id.cifra_loading));
        assertEquals(radio.getCifra(), shadow.getLastLoadedUrl());
        shadow.getWebViewClient().onPageFinished(page, radio.getCifra());
        assertFalse(host.shown(R.id.cifra_loading));
        assertTrue(shadow.getLastLoadedUrl().startsWith("javascript:"));
    }

    @Test
    public void videoPlaysTheSongsYoutubeId() {
        host.launch(0);
        RadioModel radio = host.waitForSong("a song with a video", r -> r.getYoutube() != null);
        host.tap(R.id.btn_video);
        ShadowWebView video = shadowOf((WebView) host.view(R.id.video_webview));
        assertTrue(host.shown(R.id.video_webview));
        assertTrue(video.getLastLoadData().data.contains("videoId: '" + radio.getYoutube() + "'"));
        // A second tap hides the video and loads about:blank in place of the player page.
        host.tap(R.id.btn_video);
        assertFalse(host.shown(R.id.video_webview));
        assertEquals("about:blank", video.getLastLoadedUrl());
    }

    @Test
    public void noSongMeansNoVoteAndNoLyrics() {
        // A 60 s preparation, on a looper clock the test never moves, keeps the stream unready, so
        // no song exists when like and lyrics are pressed; the lyrics click is made on the
        // button's first child.
        host.launch(60000);
        host.runServices();
        host.view(R.id.btn_like).performClick();
        assertFalse(host.radio().isVoted() || host.shown(R.id.layout_rank));
        ((ViewGroup) host.view(R.id.btn_lyrics)).getChildAt(0).performClick();
        assertFalse(host.shown(R.id.lyrics));
    }

    @Test
    public void noRadioMeansNoPanel() {
        // Empties the list DataManager returns for 9 in place, so the screen launches with no
        // radio, and restores its items in finally so later code sees it as before.
        ArrayList<RadioModel> radios = DataManager.getInstance(host.app).getListData(9);
        ArrayList<RadioModel> kept = new ArrayList<>(radios);
        radios.clear();
        try {
            host.launch(0);
            int[] buttons = {R.id.btn_cifra, R.id.btn_video, R.id.btn_history, R.id.btn_info, R.id.btn_lyrics};
            int[] panels = {R.id.cifra_webview, R.id.video_webview, R.id.layout_last_played, R.id.layout_info, R.id.lyrics};
            for (int i = 0; i < buttons.length; i++) {
                host.tap(buttons[i]);
                assertFalse(host.shown(panels[i]));
            }
            host.tap(R.id.btn_share);
            // With no radio, share must start no activity either.
            assertNull(shadowOf(host.screen.get()).getNextStartedActivity());
        } finally {
            radios.addAll(kept);
        }
    }

    @Test
    public void historyParserRules() {
        // The parser turns null into an empty list. For the page, it drops the header row, decodes
        // entities, ignores the Current Song cell, skips a row with no time and keeps the rows'
        // order.
        assertTrue(HistoryParser.parse(null).isEmpty());
        assertEquals(Arrays.asList("10:02:00  Tom & Jerry - B", "10:01:00  A - <B>"), HistoryParser.parse(
                "<table><tr><td>Played @</td><td>Song Title</td></tr><tr><td>10:02:00</td><td>Tom &amp; Jerry - B</td>"
                        + "<td><b>Current Song</b></td></tr><tr><td>10:01:00</td><td>A - &lt;B&gt;</td></tr><tr><td></td><td>x</td></tr></table>"));
    }
}
