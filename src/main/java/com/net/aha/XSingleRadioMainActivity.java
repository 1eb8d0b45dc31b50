/*
 * Drives the single-station player screen. It starts or restores playback through the shared
 * RadioPlayerManager and the music service, then keeps the title, artist, cover art, play button,
 * equalizer, buffering text, sleep timer and volume bar in step with the broadcasts the player
 * sends. setupScreen sets things up in a fixed order, then registers PlayerReceiver, whose actions
 * pass through handleBroadcastAction. Buttons under the player open one content panel at a time,
 * and a second press closes it: lyrics, chords page, video, play history, track and artist info,
 * or like/dislike ranking. Panels that need remote data fetch it on a background executor and post
 * the text back to the UI thread.
 */
package com.net.aha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.AudioManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;

import butterknife.BindView;
import butterknife.OnClick;

import com.aha2019.R;
import com.balysv.materialripple.MaterialRippleLayout;
import com.google.ads.consent.ConsentInformation;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.net.aha.model.ConfigureModel;
import com.net.aha.model.RadioModel;
import com.net.aha.model.UIConfigModel;
import com.net.aha.ypylibs.imageloader.GlideImageLoader;
import com.wang.avi.AVLoadingIndicatorView;
import com.warkiz.widget.IndicatorSeekBar;

import eu.gsottbauer.equalizerview.EqualizerView;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AdsConsentManager;
import unnamed.AppExecutors;
import unnamed.AppPreferences;
import unnamed.AppSettings;
import unnamed.BlurTransform;
import unnamed.CircleTransform;
import unnamed.DownloadUtils;
import unnamed.HistoryParser;
import unnamed.HttpClientProvider;
import unnamed.IntentUtils;
import unnamed.MetadataReader;
import unnamed.NetworkUtils;
import unnamed.RadioPlayerManager;
import unnamed.UrlUtils;

/**
 * Implements View.OnClickListener so every bound button goes through one onClick switch. Members
 * used here but not declared, such as dataManager, savedState, headerView, startMusicService,
 * openUrl and showToast, come from XRadioFragmentActivity.
 */
public class XSingleRadioMainActivity extends XRadioFragmentActivity implements View.OnClickListener {
    /**
     * Base endpoint from the configure model, set in initConfig and passed to
     * RadioModel.getArtWork to build cover URLs; null when no config exists.
     */
    public String urlEndPoint;
    /**
     * Player style code. Values 2, 3, 5 and 6 get round cover art and other values get square art;
     * only 3 and 6 rotate the cover while playing. It starts at 6, and setupScreen overwrites it
     * from the UI config, falling back to 6 again.
     */
    private int uiPlayerType = 6;
    @BindView(R.id.layout_container)
    RelativeLayout mLayoutContainer;
    @BindView(R.id.layout_content)
    LinearLayout mLayoutContent;
    @BindView(R.id.fb_play)
    FloatingActionButton mBtnPlay;

    @BindView(R.id.img_cover_art)
    ImageView mImgCoverArt;
    @BindView(R.id.img_bg)
    ImageView mImageBg;
    @BindView(R.id.img_overlay)
    ImageView mImageOverlay;
    @BindView(R.id.img_volume_off)
    ImageView mImgVolumeOff;
    @BindView(R.id.img_volume_max)
    ImageView mImgVolumeMax;

    @BindView(R.id.tv_song)
    TextView mTvSong;
    @BindView(R.id.tv_singer)
    TextView mTvSinger;
    @BindView(R.id.tv_sleep_mode)
    TextView mTvSleepMode;

    @BindView(R.id.loading_progress)
    AVLoadingIndicatorView mLoadingProgress;
    @BindView(R.id.tv_buffering)
    TextView mTvBuffering;

    /**
     * The like and dislike counters are TextViews bound to the fb_like and fb_dislike ids;
     * refreshSongInfo shows them only for counts above zero.
     */
    @BindView(R.id.fb_like)
    TextView likeCount;
    @BindView(R.id.fb_dislike)
    TextView dislikeCount;
    @BindView(R.id.btn_facebook)
    MaterialRippleLayout mLayoutFb;
    @BindView(R.id.btn_instagram)
    MaterialRippleLayout mLayoutInsta;
    @BindView(R.id.btn_twitter)
    MaterialRippleLayout mLayoutTw;
    @BindView(R.id.btn_website)
    MaterialRippleLayout mLayoutWeb;

    @BindView(R.id.equalizer)
    EqualizerView mEqualizer;
    @BindView(R.id.seekbar)
    IndicatorSeekBar mSeekbar;

    @BindView(R.id.btn_lyrics)
    MaterialRippleLayout layout_lyrics;
    @BindView(R.id.lyrics)
    ScrollView lyrics;
    @BindView(R.id.lyrics_text)
    TextView lyricsText;

    @BindView(R.id.btn_cifra)
    MaterialRippleLayout layout_cifra;
    @BindView(R.id.cifra_webview)
    WebView cifra_webview;
    @BindView(R.id.cifra_loading)
    LinearLayout cifra_loading;

    @BindView(R.id.btn_video)
    MaterialRippleLayout layout_video;
    @BindView(R.id.video_webview)
    WebView video_webview;

    @BindView(R.id.btn_history)
    MaterialRippleLayout layout_history;

    @BindView(R.id.layout_last_played)
    LinearLayout last_played;
    @BindView(R.id.text_history)
    TextView text_history;

    @BindView(R.id.layout_info)
    ScrollView info_scroll;
    @BindView(R.id.text_info)
    TextView infoText;

    @BindView(R.id.layout_rank)
    ScrollView rank_scroll;
    @BindView(R.id.text_rank)
    TextView rankText;

    @BindView(R.id.layout_action)
    LinearLayout layout_action;

    /**
     * A value of 1 means the cover art also fills the screen background, blurred, with the
     * container and header made transparent. Any other value, including the 0 used when there is
     * no UI config, leaves the background alone.
     */
    private int fullBgMode;
    /**
     * Non-null exactly while the receiver is registered. registerPlayerReceiver checks it so the
     * receiver is never registered twice, and onDestroy clears it after unregistering.
     */
    private PlayerReceiver playerReceiver;
    /**
     * The running cover rotation, or null. It is kept so it can be cancelled before a new one
     * starts, or when playback pauses or buffers.
     */
    private RotateAnimation coverRotateAnimation;
    private AudioManager audioManager;
    private ConfigureModel configModel;
    private CircleTransform circleTransform;
    private BlurTransform blurTransform;
    /**
     * Tint for disabled panel buttons. It is built on the first disableRipple call and reused
     * after that.
     */
    ColorStateList rippleDisabledColor;

    /**
     * Fills in the title area and cover from the data manager's single station before any player
     * broadcast has arrived. Without a station nothing changes. Exceptions are logged so that
     * setupScreen carries on.
     */
    private void loadInitialCover(){
        try {
            RadioModel radioModel = dataManager.getSingleRadio();
            if (radioModel != null) {
                refreshSongInfo();
                loadCoverArt(radioModel.getArtWork(urlEndPoint));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * ms is the remaining sleep-timer time from the ACTION_UPDATE_SLEEP_MODE broadcast. A positive
     * value is shown through formatTime. Zero or a negative value, including the -1 the receiver
     * uses when no value is sent, hides the label and resets its text.
     */
    private void updateSleepMode(long ms){
        try {
            if (ms > 0){
                mTvSleepMode.setVisibility(View.VISIBLE);
                mTvSleepMode.setText(formatTime(ms));
            }else {
                mTvSleepMode.setVisibility(View.INVISIBLE);
                mTvSleepMode.setText("00:00");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Greys out a panel button: turns the ripple off, tints the icon and makes it unclickable. It
     * expects the layout's first child to be the ImageView icon; any other child type fails the
     * cast.
     */
    private void disableRipple(MaterialRippleLayout layout){
        layout.setRippleOverlay(false);
        layout.setDefaultRippleAlpha(0);
        if (rippleDisabledColor == null){
            rippleDisabledColor = ColorStateList.valueOf(getResources().getColor(R.color.ripple_button_disabled_color));
        }
        ImageViewCompat.setImageTintList((ImageView)layout.getChildAt(0),rippleDisabledColor);
        layout.getChildAt(0).setClickable(false);
    }

    /**
     * Undoes disableRipple: the ripple alpha goes back to 20, the tint is removed so the icon's
     * own colours return, and the icon is clickable again.
     */
    private void enableRipple(MaterialRippleLayout layout){
        layout.setRippleOverlay(true);
        layout.setDefaultRippleAlpha(20);
        ImageViewCompat.setImageTintList((ImageView)layout.getChildAt(0),null);
        layout.getChildAt(0).setClickable(true);
    }

    /**
     * Closes every content panel, so whichever toggle calls it leaves only its own panel open.
     */
    private void hideAllPanels(){
        hideRank();
        hideLyrics();
        hideCifra();
        hideVideo();
        hideLastPlayed();
        hideInfo();
    }
    /**
     * Hides both the chords WebView and its loading row but keeps the loaded page, so toggleCifra
     * can show the same URL again without reloading it.
     */
    private void hideCifra(){
        cifra_loading.setVisibility(View.GONE);
        cifra_webview.setVisibility(View.GONE);
    }
    private void hideLastPlayed(){
        last_played.setVisibility(View.GONE);
    }
    private void hideInfo(){
        info_scroll.setVisibility(View.GONE);
    }
    private void hideLyrics(){
        lyrics.setVisibility(View.GONE);
    }
    private void hideRank(){
        rank_scroll.setVisibility(View.GONE);
    }
    /**
     * Loading a blank page before hiding unloads the embedded video player, so the video does not
     * keep running out of view. The next toggleVideo builds the page again.
     */
    private void hideVideo(){
        video_webview.loadUrl("about:blank");
        video_webview.setVisibility(View.GONE);
    }
    /**
     * True when the player manager holds a non-empty queue. A null queue or any exception counts
     * as no queue.
     */
    private boolean hasQueue(){
        try {
            ArrayList<RadioModel> queue = RadioPlayerManager.getInstance().getQueue();
            return queue != null && queue.size() > 0;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Once the player is prepared, the service switches between play and pause. Before that, the
     * play button starts the default queue instead.
     */
    private void togglePlayback() {
        if (RadioPlayerManager.getInstance().isPrepared()) {
            startMusicService(".action.ACTION_TOGGLE_PLAYBACK");
        } else {
            playDefaultQueue();
        }
    }

    /**
     * Clears the view's animation and drops the reference. Does nothing when no rotation is held.
     */
    private void stopCoverAnimation(){
        try {
            if (mImgCoverArt != null && coverRotateAnimation != null) {
                mImgCoverArt.clearAnimation();
                coverRotateAnimation.cancel();
                coverRotateAnimation = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Puts back the placeholder that matches the cover shape chosen in loadCoverArt (round for
     * types 2, 3, 5 and 6), clears the blurred background and hides its overlay.
     */
    private void resetCoverArt(){
        if (mImgCoverArt != null) {
            if (uiPlayerType == 2 || uiPlayerType == 3 || uiPlayerType == 5 || uiPlayerType == 6) {
                mImgCoverArt.setImageResource(R.drawable.ic_big_circle_img_default);
            } else {
                mImgCoverArt.setImageResource(R.drawable.ic_big_rect_img_default);
            }
            mImageBg.setImageResource(R.drawable.background_transparent);
            mImageOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Records a like or dislike for the current song. If this model has already been voted on, the
     * call only toggles the rank panel. Otherwise, when the device is online and a song title or
     * artist is known, the count is raised locally first so the counters update at once. The vote
     * is then posted in the background and the matching rank panel opened. When offline, or when
     * neither name is known, nothing happens.
     */
    private void vote(RadioModel radio,boolean like){
        if(radio.isVoted()){
            this.toggleRank(like);
            return;
        }
        String songName = radio.getSong();
        String artist = radio.getArtist();
        if (NetworkUtils.isOnline(this) &&
                (!TextUtils.isEmpty(songName) || !TextUtils.isEmpty(artist))) {

            // Null counts mean no votes yet. A null likes becomes 0, so a like stores 1 and
            // refreshSongInfo then shows the counter.
            int likes = 0;
            int dislikes = 0;
            if(radio.getLikes() != null){
                likes = radio.getLikes();
            }
            if(radio.getDislikes() != null){
                dislikes = radio.getDislikes();
            }
            if(like){
                radio.setLikes(likes+1);
            }else{
                radio.setDislikes(dislikes+1);
            }

            // The model is marked as voted before the request returns, so further taps on this
            // song only toggle the rank panel and send no more votes.
            radio.setVoted(true);
            runOnUiThread(this::refreshSongInfo);

            AppExecutors.getInstance().backgroundExecutor().execute(() -> {
                // Artist and title are URL-encoded, and the package name identifies the app. The
                // JSON body carries only the like flag: true for a like, false for a dislike.
                String voteLink = "https://api.station.example/v1/songs/like?artist=%1$s&title=%2$s&appid=%3$s";
                String url = String.format(voteLink, UrlUtils.encode(artist),UrlUtils.encode(songName),getApplication().getPackageName());

                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");

                JSONObject postData = new JSONObject();
                try {
                    postData.put("like",like);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                RequestBody body = RequestBody.create(mediaType, postData.toString());
                final Request request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .build();
                OkHttpClient client = HttpClientProvider.getClient();
                try {
                    // The response is closed unread. An IOException is only logged, and the rank
                    // panel below is toggled either way.
                    client.newCall(request).execute().close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                runOnUiThread(() -> toggleRank(like));
            });
        }
    }

    /**
     * Reads the configure model and sets up the action bar. urlEndPoint has to be set here before
     * loadInitialCover runs, because cover URLs are built from it.
     */
    private void initConfig(){
        configModel = dataManager.getConfigure();
        setupActionBar();
        setActionBarColor(0);
        setActionBarTitle(R.string.title_home_screen);
        urlEndPoint = configModel != null ? configModel.getUrlEndPoint() : null;
        if (configModel != null) {
            configModel.getApiKey();
        }
    }

    /**
     * Stores the full-background mode for later loadCoverArt calls. In mode 1 it makes the
     * container and header transparent so the blurred cover behind them shows. setupScreen runs it
     * before the first cover load, so that load already fills the background.
     */
    private void applyFullBackground(){
        try {
            UIConfigModel uiConfig = dataManager.getUiConfig();
            fullBgMode = uiConfig != null ? uiConfig.getIsFullBg() : 0;
            if (fullBgMode == 1) {
                mLayoutContainer.setBackgroundColor(Color.TRANSPARENT);
                if (headerView != null) {
                    headerView.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shows the chords page for the current song. A press while it is open closes it. A null URL
     * does nothing and leaves other panels as they are. If the WebView already holds this URL it
     * is simply shown again; otherwise the loading row stays up until the page finishes and the
     * cleanup script has run.
     */
    private void toggleCifra(String url){

        if(cifra_webview.getVisibility() == View.VISIBLE) {
            hideCifra();
            return;
        }

        if(url == null){
            return;
        }

        hideAllPanels();
        cifra_webview.setVisibility(View.VISIBLE);
        if(url.equals(cifra_webview.getUrl())){
            return;
        }

        cifra_loading.setVisibility(View.VISIBLE);
        // A new client is set for each fresh load. Its onPageFinished both trims the page and
        // hides the loading row.
        cifra_webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // strip the page's header, footer, ads and extra blocks so only the chords remain
                cifra_webview.loadUrl("javascript:(function() {document.querySelector('header').style.display = 'none';\n" +
                        "document.querySelector('div[data-google-query-id]').style.display = 'none';\n" +
                        "document.querySelector('.alert').style.display = 'none';\n" +
                        "document.querySelector('.adsbygoogle').style.display = 'none';\n" +
                        "document.querySelector('footer').previousElementSibling.remove();\n" +
                        "document.querySelector('footer').remove();\n" +
                        "document.querySelector('iframe').remove();\n" +
                        "document.querySelector('script').remove();\n" +
                        "\n" +
                        "while (document.querySelector('ins')) {\n" +
                        "    document.querySelector('ins').remove();\n" +
                        "}\n" +
                        "\n" +
                        "if (document.querySelector('.semCifra')) {\n" +
                        "    document.querySelector('.semCifra').remove();\n" +
                        "} else {\n" +
                        "    document.querySelector('.cifra').style.marginBottom = '0';\n" +
                        "    document.querySelector('.topad').style.display = 'none';\n" +
                        "    document.querySelector('#core').parentElement.nextElementSibling.remove();\n" +
                        "    document.querySelector('.sharebottom').style.display = 'none';\n" +
                        "    document.querySelector('.moreinfo').remove();\n" +
                        "    document.querySelector('.modal').remove();\n" +
                        "}\n" +
                        "})()");
                cifra_loading.setVisibility(View.GONE);
            }
        });
        // JavaScript has to be on before loading, both for the page itself and for the cleanup
        // script injected when it finishes.
        cifra_webview.getSettings().setJavaScriptEnabled(true);
        cifra_webview.loadUrl(url);
    }

    /**
     * Shows the recently played list. The panel opens with a loading message, and when offline
     * that message stays. When online, the history page next to the stream is fetched in the
     * background and parsed into song lines.
     */
    private void toggleHistory(RadioModel radioModel){

        if(last_played.getVisibility() == View.VISIBLE) {
            hideLastPlayed();
            return;
        }
        hideAllPanels();

        last_played.setVisibility(View.VISIBLE);
        this.text_history.setText(R.string.loading);
        if (NetworkUtils.isOnline(this)) {
            AppExecutors.getInstance().backgroundExecutor().execute(() -> {
                String streamUrl = radioModel.getLinkRadio(this);
                // A trailing ';' is dropped, so a stream link ending in '/;' becomes one ending in
                // '/', and 'played.html' is then appended to it.
                if(streamUrl.endsWith(";")){
                    streamUrl = streamUrl.substring(0,streamUrl.length()-1);
                }
                String history = DownloadUtils.downloadString(streamUrl +"played.html");
                ArrayList<String> songs = HistoryParser.parse(history);
                // The title line comes first and each song is appended after a blank line. Two
                // songs give: title, blank, song 1, blank, song 2.
                runOnUiThread(() -> {
                    this.text_history.setText(getString(R.string.history_title));
                    for(String song:songs){
                        song = this.text_history.getText() + "\n\n" + song;
                        this.text_history.setText(song);
                    }
                });
            });
        }
    }

    /**
     * Shows track and artist text from the Last.fm API, requested in Portuguese. Both requests run
     * one after the other on a background thread, and any part that fails to download or parse
     * stays null. When offline, the panel opens and keeps its previous text.
     */
    private void toggleInfo(RadioModel radioModel){

        if(info_scroll.getVisibility() == View.VISIBLE) {
            hideInfo();
            return;
        }
        hideAllPanels();
        info_scroll.setVisibility(View.VISIBLE);

        if (NetworkUtils.isOnline(this)) {
            infoText.setText(getString(R.string.loading));

            AppExecutors.getInstance().backgroundExecutor().execute(() -> {

                String artist = radioModel.getArtist();
                String title = radioModel.getSong();
                artist = UrlUtils.encode(artist);
                title = UrlUtils.encode(title);

                // The key comes from AppSettings, and the artist and title were URL-encoded above.
                String lastFmKey = AppSettings.getInstance(getApplicationContext()).getLastFmKey();
                String trackInfo = DownloadUtils.downloadString("http://ws.audioscrobbler.com/2.0/?method=track.getInfo&lang=pt&api_key="+lastFmKey+"&artist="+artist+"&track="+title+"&format=json");
                String desc = null;
                String artistName = "";
                String trackWiki = null;
                try {
                    JSONObject json = null;
                    if(trackInfo != null) {
                        json = new JSONObject(trackInfo).getJSONObject("track");
                        if(json.has("wiki")) {
                            trackWiki = json.getJSONObject("wiki").getString("content");
                            // Text from the first link tag onward is cut. For example, 'About the
                            // song. <a href=...>Read more</a>' keeps only 'About the song. '.
                            if(trackWiki.contains("<a href")){
                                trackWiki = trackWiki.substring(0,trackWiki.indexOf("<a href"));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String artistInfo = DownloadUtils.downloadString("http://ws.audioscrobbler.com/2.0/?method=artist.getinfo&lang=pt&artist="+artist+"&api_key="+lastFmKey+"&format=json");
                try {
                    JSONObject json = null;
                    if(artistInfo != null) {
                        // A missing name field throws JSONException here, which leaves desc null,
                        // so the bio is skipped as well.
                        json = new JSONObject(artistInfo).getJSONObject("artist");
                        artistName = json.getString("name");
                        if(json.has("bio")) {
                            desc = json.getJSONObject("bio").getString("content");
                            if (desc.contains("<a href")) {
                                desc = desc.substring(0, desc.indexOf("<a href"));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // When neither part was found, the panel says so. Otherwise the track wiki comes
                // first, followed by the artist name and bio.
                if (trackWiki == null && desc == null) {
                    runOnUiThread(() -> infoText.setText(getString(R.string.info_not_found)));
                } else {
                    String text = "";

                    if(trackWiki != null){
                        text += trackWiki+"\n\n";
                    }
                    // The artist name and bio follow the optional track wiki when the bio was
                    // found.
                    if(desc != null){
                        text += artistName+"\n\n"+desc;
                    }

                    String finalText = text;
                    runOnUiThread(() -> infoText.setText(finalText));
                }
            });
        }
    }

    /**
     * Lyrics come from the model with no network call. Every other panel is closed first, so a
     * press when the song has no lyrics just closes any open panel and shows nothing.
     */
    private void toggleLyrics(RadioModel radioModel){

        if(lyrics.getVisibility() == View.VISIBLE) {
            hideLyrics();
            return;
        }
        hideAllPanels();

        if(TextUtils.isEmpty(radioModel.getLyrics())){
            return;
        }

        lyrics.setVisibility(View.VISIBLE);
        lyricsText.setText(radioModel.getLyrics());
    }

    /**
     * Opens or closes the ranking panel. like selects the likes list or the dislikes list, and
     * which count is printed for each entry. The list is downloaded in the background.
     */
    private void toggleRank(boolean like){

        if(rank_scroll.getVisibility() == View.VISIBLE) {
            hideRank();
            return;
        }
        hideAllPanels();
        rank_scroll.setVisibility(View.VISIBLE);

        if (NetworkUtils.isOnline(this)) {
            rankText.setText(getString(R.string.loading));

            AppExecutors.getInstance().backgroundExecutor().execute(() -> {
                String rankLink = "https://api.station.example/v1/rank/likes?appid=%1$s";
                if(!like){
                    rankLink = "https://api.station.example/v1/rank/dislikes?appid=%1$s";
                }

                String url = String.format(rankLink, getApplication().getPackageName());
                String rank = DownloadUtils.downloadString(url);
                try {
                    // A null download shows the not-found text. A JSON error is only logged and
                    // leaves the loading text in place.
                    if(rank != null) {
                        JSONArray json = new JSONArray(rank);

                        StringBuilder rankLines = new StringBuilder(getString(like?R.string.rank_like_title:R.string.rank_dislike_title));

                        for(int i=0;i<json.length();i++){

                            JSONObject entry = json.getJSONObject(i);

                            // Each entry becomes a line such as '12 - title - artist', placed
                            // after a blank line below the title string.
                            rankLines.append("\n\n");
                            rankLines.append(entry.getString(like?"likes":"dislikes"));
                            rankLines.append(" - ");
                            rankLines.append(entry.getString("title"));
                            rankLines.append(" - ");
                            rankLines.append(entry.getString("artist"));

                        }

                        runOnUiThread(() -> rankText.setText(rankLines.toString()));
                    }else{
                        runOnUiThread(() -> rankText.setText(getString(R.string.rank_not_found)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Plays the song's video in an embedded player page. A press while it is shown hides it, and a
     * null id does nothing. The page loads the YouTube player API, and the player autoplays muted
     * with its controls hidden.
     */
    private void toggleVideo(String youtube){
        if(video_webview.getVisibility() == View.VISIBLE) {
            hideVideo();
            return;
        }
        if(youtube == null){
            return;
        }

        hideAllPanels();

        // the id goes into a quoted JavaScript string inside HTML
        String videoId = youtube.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3c");

        String videoHTML = "<html><body style=\"padding:0;margin:0;background-color: black; color: white;\">\n" +
                "<div id=\"player\">\n" +
                        "   <div style=\"padding: 20px;\">"+getString(R.string.loading)+"</div>\n" +
                "</div>\n" +
                "<script>\n" +
                "       var tag = document.createElement('script');\n" +
                "       tag.src = \"https://www.youtube.com/player_api\";\n" +
                "       var firstScriptTag = document.getElementsByTagName('script')[0];\n" +
                "       firstScriptTag.parentNode.insertBefore(tag, firstScriptTag);\n" +
                "       var player;\n" +
                "       function onYouTubePlayerAPIReady() {\n" +
                "            player = new YT.Player('player', {\n" +
                "                  height: '100%',\n" +
                "                  width: '100%',\n" +
                "                  videoId: '"+videoId+"',\n" +
                "                  events: {\n" +
                "                       'onReady': onPlayerReady,\n" +
                "                       'onStateChange': onPlayerStateChange\n" +
                "                  },\n" +
                "                  playerVars: {\n" +
                "                        'autoplay': 1,\n" +
                "                        'mute': 1,\n" +
                "                        'showinfo': 0,\n" +
                "                        'controls': 0\n" +
                "                  }\n" +
                "           });\n" +
                "       }\n" +
                "       function onPlayerReady(event) {\n" +
                "           event.target.playVideo();\n" +
                "       }\n" +
                "\n" +
                "       var done = false;\n" +
                "       function onPlayerStateChange(event) {\n" +
                "           if (event.data == YT.PlayerState.PLAYING && !done) {\n" +
                "               done = true;\n" +
                "           }\n" +
                "       }\n" +
                "       function stopVideo() {\n" +
                "           player.stopVideo();\n" +
                "       }\n" +
                "</script>" +
                "</body></html>";

        // The player API needs JavaScript, and dropping the user-gesture requirement lets autoplay
        // start without a tap.
        video_webview.getSettings().setJavaScriptEnabled(true);
        video_webview.getSettings().setMediaPlaybackRequiresUserGesture(false);

        // The HTML is passed inline, so the page is rebuilt each time the panel opens.
        video_webview.loadData(videoHTML, "text/html", "utf-8");
        video_webview.setVisibility(View.VISIBLE);
    }

    /**
     * Only types 3 and 6 rotate. Any running rotation is cancelled first so two never stack on the
     * view.
     */
    private void startCoverAnimation() {
        try {
            if ((uiPlayerType == 3|| uiPlayerType == 6) && mImgCoverArt != null) {
                if (coverRotateAnimation != null) {
                    mImgCoverArt.clearAnimation();
                    coverRotateAnimation.cancel();
                    coverRotateAnimation = null;
                }
                // Six turns (2160 degrees) in 180000 ms, which is one turn every 30 seconds around
                // the view's centre. With 1000 repeats, 1001 runs of 3 minutes give about 50 hours
                // unless stopCoverAnimation ends it earlier.
                coverRotateAnimation = new RotateAnimation(0, 2160,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f) {
                    private boolean started;

                    // start timing from the first frame actually drawn
                    @Override
                    public boolean getTransformation(long currentTime, Transformation outTransformation) {
                        if (!started) {
                            started = true;
                            setStartTime(currentTime);
                        }
                        return super.getTransformation(currentTime, outTransformation);
                    }
                };
                coverRotateAnimation.setDuration(180000);
                coverRotateAnimation.setRepeatCount(1000);
                mImgCoverArt.startAnimation(coverRotateAnimation);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Keeps the seek bar in step whenever the base class refreshes the volume state.
     */
    @Override
    public void refreshVolumeState() {
        super.refreshVolumeState();
        syncVolumeBar();
    }

    /**
     * Rebuilds the title block and panel buttons from the data manager's single station and the
     * player's current metadata. An empty metadata title or artist falls back to the station name
     * or tags. With no station, both fields read unknown. An exception is logged and ends the
     * update at that point.
     */
    public void refreshSongInfo() {
        try {
            RadioModel currentRadioModel = dataManager.getSingleRadio();
            if(currentRadioModel != null){
                MetadataReader.Metadata metaData = RadioPlayerManager.getInstance().getMetadata();
                if (metaData != null){
                    String songTitle = metaData.title;
                    String singerName = metaData.artist;
                    songTitle = (TextUtils.isEmpty(songTitle))?currentRadioModel.getName():songTitle;
                    singerName = (TextUtils.isEmpty(singerName))?currentRadioModel.getTags():singerName;

                    mTvSong.setText(songTitle);
                    mTvSinger.setText(singerName);
                }else{
                    mTvSong.setText(currentRadioModel.getName());
                    mTvSinger.setText(currentRadioModel.getTags());
                }

                // While new song data is loading, the song-specific panels close and their buttons
                // are greyed out. The lyrics and chords buttons come back below as soon as their
                // data is present.
                if (currentRadioModel.isLoadingSongData()) {
                    hideCifra();
                    hideVideo();
                    hideLastPlayed();
                    hideLyrics();
                    disableRipple(layout_lyrics);
                    disableRipple(layout_cifra);
                    disableRipple(layout_video);
                }

                if (currentRadioModel.getLyrics() != null) {
                    enableRipple(layout_lyrics);
                }

                if (currentRadioModel.getCifra() != null) {
                    enableRipple(layout_cifra);
                }

                currentRadioModel.getYoutube();

                // Each counter is hidden first and shown only for a positive count, so a null or
                // zero count keeps it hidden.
                likeCount.setVisibility(View.GONE);
                if(currentRadioModel.getLikes() != null && currentRadioModel.getLikes() > 0) {
                    likeCount.setVisibility(View.VISIBLE);
                    likeCount.setText(String.valueOf(currentRadioModel.getLikes()));
                }

                dislikeCount.setVisibility(View.GONE);
                if(currentRadioModel.getDislikes() != null && currentRadioModel.getDislikes() > 0) {
                    dislikeCount.setVisibility(View.VISIBLE);
                    dislikeCount.setText(String.valueOf(currentRadioModel.getDislikes()));
                }
            }else{
                mTvSong.setText(R.string.title_unknown);
                mTvSinger.setText(R.string.title_unknown);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shown on ACTION_COMPLETE: the title becomes the ended message, the artist line is cleared,
     * and the service is asked to stop.
     */
    public void showRadioEnded() {
        try {
            mTvSong.setText(R.string.info_radio_ended_title);
            mTvSinger.setText("");
            startMusicService(".action.ACTION_STOP");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the song block, stops the cover rotation and the equalizer, and shows the buffering
     * text. A percent of 45 becomes '45%' in the format string; zero or less leaves the previous
     * text.
     */
    public void showBuffering(long percent) {
        mTvBuffering.setVisibility(View.VISIBLE);
        mLayoutContent.setVisibility(View.INVISIBLE);
        stopCoverAnimation();
        if (percent > 0) {
            String formattedBuffering = String.format(getString(R.string.format_buffering), percent + "%");
            mTvBuffering.setText(formattedBuffering);
        }
        if (mEqualizer.isAnimating()) {
            mEqualizer.stopBars();
        }
    }

    /**
     * Marks the player inactive. It then stops through the service when a queue exists, or
     * releases the player manager directly when none does, before the base class finishes.
     */
    @Override
    public void stopAndFinish() {
        AppPreferences.setPlayerActive(this, false);
        updateRunningState();
        if (hasQueue()){
            startMusicService(".action.ACTION_STOP");
        }else{
            RadioPlayerManager.getInstance().release();
        }
        super.stopAndFinish();
    }

    /**
     * Called for play, pause, stop and error. It shows the song block again, hides the buffering
     * text, and sets the button icon, the equalizer and, for types 3 and 6, the cover rotation to
     * match isPlaying.
     */
    public void updatePlayState(boolean isPlaying) {
        mLayoutContent.setVisibility(View.VISIBLE);
        mTvBuffering.setVisibility(View.INVISIBLE);
        int icPlayRes = (isPlaying) ? R.drawable.ic_pause_white_36dp : R.drawable.ic_play_arrow_white_36dp;
        mBtnPlay.setImageResource(icPlayRes);
        if (isPlaying) {
            mEqualizer.animateBars();
        } else {
            mEqualizer.stopBars();
        }
        if (uiPlayerType == 3 || uiPlayerType == 6) {
            if (isPlaying) {
                startCoverAnimation();
            } else {
                stopCoverAnimation();
            }
        }
    }

    /**
     * Sets the bar's range to the music stream's maximum and its position to the current level, so
     * progress values map one to one onto volume steps.
     */
    public void syncVolumeBar() {
        try {
            int volumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            mSeekbar.setMax(maxVolume);
            mSeekbar.setProgress(volumeLevel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors the seek bar and both volume icons horizontally, on top of the base class's own
     * mirroring.
     */
    @Override
    public void mirrorVolumeControls() {
        super.mirrorVolumeControls();
        mSeekbar.setScaleX(-1);
        mImgVolumeMax.setScaleX(-1);
        mImgVolumeOff.setScaleX(-1);
    }

    /**
     * Steps the music volume down by one, stopping at 0, and moves the bar to match. Setting the
     * bar in code does not feed back into the stream, because the seek listener applies only user
     * changes.
     */
    public void volumeDown() {
        try {
            int volumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) - 1;
            if (volumeLevel < 0) volumeLevel = 0;
            mSeekbar.setProgress(volumeLevel);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeLevel, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Steps the volume up by one, capped at the stream maximum: with a maximum of 15 and a level
     * of 15, the result stays 15.
     */
    public void volumeUp() {
        try {
            int volumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            volumeLevel = volumeLevel + 1;
            if (volumeLevel >= maxVolume) volumeLevel = maxVolume;
            mSeekbar.setProgress(volumeLevel);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeLevel, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes a player action to the UI. The checks form separate groups: loading on or off, then
     * reset info or buffering, then completion, play, pause, stop or error, info refresh or sleep
     * timer. value is the broadcast's long extra, or -1 when it is absent.
     */
    public void handleBroadcastAction(String action, long value) {
        if(action.equalsIgnoreCase(".action.ACTION_LOADING")){
            setLoading(true);
        }
        if(action.equalsIgnoreCase(".action.ACTION_DIMINISH_LOADING")){
            setLoading(false);
        }
        // loadCoverArt(null) falls back to the current station's artwork, or to the placeholder
        // when there is none.
        if(action.equalsIgnoreCase(".action.ACTION_RESET_INFO")){
            refreshSongInfo();
            loadCoverArt(null);
        }else if (action.equalsIgnoreCase(".action.ACTION_BUFFERING")) {
            setLoading(false);
            showBuffering(value);
        }
        if(action.equalsIgnoreCase(".action.ACTION_COMPLETE")){
            showRadioEnded();
            loadCoverArt(null);
        }else if (action.equalsIgnoreCase(".action.ACTION_PAUSE")) {
            updatePlayState(false);
        } else if (action.equalsIgnoreCase(".action.ACTION_PLAY")) {
            updatePlayState(true);
        } else if (action.equalsIgnoreCase(".action.ACTION_STOP") || action.equalsIgnoreCase(".action.ACTION_ERROR")) {
            updatePlayState(false);
            if (mTvSleepMode != null) {
                mTvSleepMode.setVisibility(View.INVISIBLE);
            }
            if (action.equalsIgnoreCase(".action.ACTION_ERROR")) {
                showToast((NetworkUtils.isOnline(this))? R.string.info_play_error: R.string.info_connect_to_play);
            }
        } else if (action.equalsIgnoreCase(".action.ACTION_UPDATE_INFO")) {
            refreshSongInfo();
        } else if (action.equalsIgnoreCase(".action.ACTION_UPDATE_SLEEP_MODE")) {
            updateSleepMode(value);
        }
    }

    /**
     * An empty URL falls back to the current station's artwork, built with urlEndPoint; if that is
     * empty too, the placeholders come back. Round player types get the circle transform and the
     * others a square image. In full-background mode the same image also goes into the background,
     * blurred, and the overlay is shown.
     */
    public void loadCoverArt(String coverArt) {
        try {
            if (TextUtils.isEmpty(coverArt)) {
                RadioModel currentRadioModel = RadioPlayerManager.getInstance().getCurrentRadio();
                coverArt = (currentRadioModel != null)? currentRadioModel.getArtWork(urlEndPoint): null;
            }
            if (!TextUtils.isEmpty(coverArt)) {
                if (uiPlayerType == 2 || uiPlayerType == 3 || uiPlayerType == 5 || uiPlayerType == 6) {
                    GlideImageLoader.displayImage(this, mImgCoverArt, coverArt, circleTransform, R.drawable.ic_big_circle_img_default);
                } else {
                    GlideImageLoader.displayImage(this, mImgCoverArt, coverArt, R.drawable.ic_big_rect_img_default);
                }
                if(fullBgMode == 1){
                    mImageOverlay.setVisibility(View.VISIBLE);
                    GlideImageLoader.displayImage(this,mImageBg, coverArt, blurTransform,R.drawable.background_transparent);
                }
            }else{
                resetCoverArt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers for the package-prefixed player broadcast. Later calls do nothing while the
     * receiver is held.
     */
    public void registerPlayerReceiver() {
        if (playerReceiver != null) return;

        playerReceiver = new PlayerReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getPackageName() + ".action.ACTION_BROADCAST_PLAYER");
        registerReceiver(playerReceiver, intentFilter);
    }

    /**
     * Uses the player's current station, falling back to the data manager's single station. Vote,
     * history, info, lyrics and share need a station. The social and website buttons open only a
     * non-empty URL. The chat button opens the chat URL from AppSettings whether or not a station
     * exists.
     */
    @Override
    @OnClick({R.id.fb_play,
            R.id.btn_facebook,
            R.id.btn_website,
            R.id.btn_twitter,
            R.id.btn_instagram,
            R.id.btn_like,
            R.id.btn_dislike,
            R.id.btn_info,
            R.id.btn_share,
            R.id.btn_chat,
            R.id.btn_history,
            R.id.btn_lyrics,
            R.id.btn_video,
            R.id.btn_cifra})
    public void onClick(View v) {
        // url stays null unless the branch of the pressed link button sets it.
        String url = null;
        RadioModel currentRadioModel = RadioPlayerManager.getInstance().getCurrentRadio();
        if(currentRadioModel == null){
            currentRadioModel = dataManager.getSingleRadio();
        }
        String radioName = currentRadioModel != null ? currentRadioModel.getName() : null;
        switch (v.getId()) {
            case R.id.fb_play:
                togglePlayback();
                break;
            case R.id.btn_like:
                if(currentRadioModel != null){
                    vote(currentRadioModel,true);
                }
                break;
            case R.id.btn_dislike:
                if(currentRadioModel != null){
                    vote(currentRadioModel,false);
                }
                break;
            case R.id.btn_cifra:
                toggleCifra(currentRadioModel != null ? currentRadioModel.getCifra() : null);
                break;
            case R.id.btn_history:
                if(currentRadioModel != null){
                    toggleHistory(currentRadioModel);
                }
                break;
            case R.id.btn_info:
                if(currentRadioModel != null){
                    toggleInfo(currentRadioModel);
                }
                break;
            case R.id.btn_lyrics:
                if(currentRadioModel != null){
                    toggleLyrics(currentRadioModel);
                }
                break;
            case R.id.btn_video:
                toggleVideo(currentRadioModel != null ? currentRadioModel.getYoutube() : null);
                break;
            case R.id.btn_chat:
                openUrl(radioName, AppSettings.getInstance(getApplicationContext()).getChatUrl());
                break;
            case R.id.btn_facebook:
                if(currentRadioModel != null){
                    url = currentRadioModel.getUrlFacebook();
                }
                if(!TextUtils.isEmpty(url)) {
                    openUrl(radioName, url);
                }
                break;
            case R.id.btn_twitter:
                if(currentRadioModel != null){
                    url = currentRadioModel.getUrlTwitter();
                }
                if(!TextUtils.isEmpty(url)) {
                    openUrl(radioName, url);
                }
                break;
            case R.id.btn_instagram:
                if(currentRadioModel != null){
                    url = currentRadioModel.getUrlInstagram();
                }
                if(!TextUtils.isEmpty(url)) {
                    openUrl(radioName, url);
                }
                break;
            case R.id.btn_website:
                if(currentRadioModel != null){
                    url = currentRadioModel.getUrlWebsite();
                }
                if(!TextUtils.isEmpty(url)) {
                    openUrl(radioName, url);
                }
                break;
            case R.id.btn_share:
                if(currentRadioModel != null){
                    shareRadio(currentRadioModel);
                }
                break;
        }
    }

    /**
     * Search is hidden. The ad-consent item shows only when the consent SDK reports a location in
     * the EEA or an unknown one. If inflating or any item lookup throws, false is returned.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.menu_main, menu);
            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.action_facebook).setVisible(!TextUtils.isEmpty("https://www.facebook.com/example.station/"));
            menu.findItem(R.id.action_insta).setVisible(!TextUtils.isEmpty("https://www.youtube.com/user/examplestation"));
            menu.findItem(R.id.action_website).setVisible(!TextUtils.isEmpty("https://station.example"));
            menu.findItem(R.id.action_twitter).setVisible(!TextUtils.isEmpty("https://twitter.com/examplestation"));
            ConsentInformation consentInfo = ConsentInformation.getInstance(this);
            boolean inEea = consentInfo.isRequestLocationInEeaOrUnknown();
            menu.findItem(R.id.action_setting_ads).setVisible(inEea);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Stops the rotation and unregisters the receiver before the base class tears down, so later
     * player broadcasts no longer reach this screen.
     */
    @Override
    protected void onDestroy() {
        stopCoverAnimation();
        if (playerReceiver != null) {
            unregisterReceiver(playerReceiver);
            playerReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Volume keys are always consumed here and applied to the music stream. Media keys go to the
     * service only when online with a queue: pause only while playing, play only when prepared and
     * not playing, and play/pause in any state. Every other key goes to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            volumeUp();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            volumeDown();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (NetworkUtils.isOnline(this) && hasQueue() && RadioPlayerManager.getInstance().isPlaying()) {
                startMusicService(".action.ACTION_TOGGLE_PLAYBACK");
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (NetworkUtils.isOnline(this) && hasQueue() && RadioPlayerManager.getInstance().isPrepared() && !RadioPlayerManager.getInstance().isPlaying()) {
                startMusicService(".action.ACTION_TOGGLE_PLAYBACK");
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            if (NetworkUtils.isOnline(this) && hasQueue()) {
                startMusicService(".action.ACTION_TOGGLE_PLAYBACK");
                return true;
            }
        }

        return super.onKeyDown(keyCode, e);
    }

    /**
     * Each item opens its link, the share sheet, the rating page, the consent form or the sleep
     * dialog. The base class's result is returned in every case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_contact_us:
                IntentUtils.sendEmail(this, "contatos@station.example", "", "");
                break;
            case R.id.action_facebook:
                openUrl(getString(R.string.title_facebook), "https://www.facebook.com/example.station/");
                break;
            case R.id.action_insta:
                openUrl(getString(R.string.title_instagram), "https://www.youtube.com/user/examplestation");
                break;
            case R.id.action_website:
                openUrl(getString(R.string.title_website), "https://station.example");
                break;
            case R.id.action_twitter:
                openUrl(getString(R.string.title_twitter), "https://twitter.com/examplestation");
                break;
            case R.id.action_privacy_policy:
                // With an endpoint configured, the policy page is that endpoint plus
                // '/privacy_policy.php'; without one, a fixed page is used. Terms of use below
                // follow the same rule with '/term_of_use.php'.
                String urlPrivacy = configModel != null ? configModel.getUrlEndPoint() : null;
                if (!TextUtils.isEmpty(urlPrivacy)) {
                    openUrl(getString(R.string.title_privacy_policy), urlPrivacy + "/privacy_policy.php");
                } else {
                    openUrl(getString(R.string.title_privacy_policy), "https://station.example/teste/");
                }
                break;
            case R.id.action_term_of_use:
                String urlToU = configModel != null ? configModel.getUrlEndPoint() : null;
                if (!TextUtils.isEmpty(urlToU)) {
                    openUrl(getString(R.string.title_term_of_use), urlToU + "/term_of_use.php");
                } else {
                    openUrl(getString(R.string.title_term_of_use), "https://station.example/termos-de-uso/");
                }
                break;
            case R.id.action_share:
                // The store link is built from this app's package name and placed into the share
                // text.
                String playStoreLink = String.format("https://play.google.com/store/apps/details?id=%1$s", getPackageName());
                String shareApp = String.format(getString(R.string.info_share_app), getString(R.string.app_name), playStoreLink);
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/*");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareApp);
                startActivity(Intent.createChooser(sendIntent, getString(R.string.title_menu_share)));
                break;
            case R.id.action_rate_me:
                IntentUtils.openLink(this, String.format("https://play.google.com/store/apps/details?id=%1$s", getPackageName()));
                // Opening the store page is recorded in the preferences as rated.
                AppPreferences.setRated(this, true);
                break;
            case R.id.action_setting_ads:
                AdsConsentManager.getInstance().showConsentForm(this, null);
                break;
            case R.id.action_sleep_mode:
                showSleepModeDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The song block stays hidden in both states. true shows the spinner, hides the buffering text
     * and stops the equalizer. false shows the buffering text and hides the spinner if it was
     * visible, so the screen stays in the buffering state until updatePlayState runs.
     */
    public void setLoading(boolean isLoading) {
        mLayoutContent.setVisibility(View.INVISIBLE);
        mTvBuffering.setVisibility(isLoading? View.INVISIBLE : View.VISIBLE);
        if (isLoading) {
            mLoadingProgress.setVisibility(View.VISIBLE);
            mLoadingProgress.show();
            if (mEqualizer.isAnimating()) {
                mEqualizer.stopBars();
            }
        } else {
            if (mLoadingProgress.getVisibility() == View.VISIBLE) {
                mLoadingProgress.hide();
                mLoadingProgress.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Order matters here. initConfig sets urlEndPoint; the full-background mode and both
     * transforms have to exist before the first cover loads; audioManager has to exist before the
     * volume bar sync; and uiPlayerType is read before loadInitialCover picks the cover shape.
     */
    @Override
    public void setupScreen() {
        super.setupScreen();
        AppPreferences.setPlayerActive(this, true);
        setExitConfirmEnabled(true);
        updateRunningState();
        initConfig();
        setupLayout();
        applyFullBackground();
        circleTransform = new CircleTransform();
        blurTransform = new BlurTransform();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        syncVolumeBar();
        // With no UI config, the player type falls back to 6.
        UIConfigModel uiConfig = dataManager.getUiConfig();
        uiPlayerType = uiConfig != null ? uiConfig.getUiPlayer() : 6;
        loadInitialCover();
        // The bars stay still until updatePlayState sees playback.
        mEqualizer.setAnimationDuration(2000);
        mEqualizer.stopBars();
        // Only user drags change the stream volume. Progress set in code by the volume keys or
        // syncVolumeBar is ignored here.
        mSeekbar.setOnSeekChangeListener(new IndicatorSeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(IndicatorSeekBar seekBar, int progress, float progressFloat, boolean fromUser){
                if (fromUser) {
                    XSingleRadioMainActivity.this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }
            }
            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar, int thumbPosOnTick){

            }
            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar){

            }
            @Override
            public void onSectionChanged(IndicatorSeekBar seekBar, int thumbPosOnTick, String textBelowTick, boolean fromUser){

            }
        });
        registerPlayerReceiver();
        // A recreated screen restores the play state and cover from the player when a queue
        // exists. A fresh start begins playback at once.
        if (savedState != null){
            if (hasQueue()) {
                updatePlayState(RadioPlayerManager.getInstance().isPlaying());
                MetadataReader.Metadata metaData = RadioPlayerManager.getInstance().getMetadata();
                loadCoverArt(metaData != null ? metaData.coverArt : null);
            }
        }else {
            togglePlayback();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_single_radio;
    }

    /**
     * Starts playback only when the manager accepts the model as current. If setting it throws,
     * the service is told to stop.
     */
    public void playModel(RadioModel radioModel){
        try {
            if (RadioPlayerManager.getInstance().setCurrentRadio(radioModel)){
                startMusicService(".action.ACTION_PLAY");
            }
        }catch (Exception e){
            e.printStackTrace();
            startMusicService(".action.ACTION_STOP");
        }
    }

    /**
     * When offline, a prepared player is stopped and a toast asks for a connection. When online
     * and already prepared, nothing happens. Otherwise the list the data manager returns for 9
     * becomes the player queue, its first entry starts playing, and the title block is refreshed.
     */
    public void playDefaultQueue(){

        if(!NetworkUtils.isOnline(this)){
            if (RadioPlayerManager.getInstance().isPrepared()) {
                startMusicService(".action.ACTION_STOP");
            }
            showToast(R.string.info_connect_to_play);
            return;
        }

        if (RadioPlayerManager.getInstance().isPrepared()){
            return;
        }
        ArrayList<RadioModel> defaultOnlineQueue = dataManager.getListData(9);
        if (defaultOnlineQueue != null && defaultOnlineQueue.size() > 0) {
            // The player gets a shallow copy of the list, so changes to its queue leave the data
            // manager's list object as it was.
            ArrayList<RadioModel> defaultOnlineQueueClone = (ArrayList<RadioModel>) defaultOnlineQueue.clone();
            RadioPlayerManager.getInstance().setQueue(defaultOnlineQueueClone);
            playModel(defaultOnlineQueue.get(0));
            refreshSongInfo();
        }
    }

    /**
     * Accepts only the package-prefixed player broadcast that has a non-empty KEY_ACTION.
     * Cover-art updates carry a string value that goes straight to loadCoverArt. All other actions
     * carry a long value, -1 when absent, for handleBroadcastAction. Exceptions are logged so one
     * bad intent does not stop later ones.
     */
    private class PlayerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                try {
                    String action = intent.getAction();
                    if (!TextUtils.isEmpty(action) && action.equals(getPackageName() + ".action.ACTION_BROADCAST_PLAYER")) {
                        String keyAction = intent.getStringExtra("KEY_ACTION");
                        if (!TextUtils.isEmpty(keyAction)) {
                            if (keyAction.equalsIgnoreCase(".action.ACTION_UPDATE_COVER_ART")) {
                                String coverArtURL = intent.getStringExtra("value");
                                loadCoverArt(coverArtURL);
                            } else {
                                long value = intent.getLongExtra("value", -1);
                                handleBroadcastAction(keyAction, value);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
