/*
 * Checks the main screen's buttons, options menu and dialogs: the chat, social and share buttons;
 * the menu's mail, page, share and rate items; the ads consent form; sleep mode; the back dialog;
 * and the shipped look. Started activities are read from the activity's Robolectric shadow rather
 * than opened. Sleep mode is driven by moving the main looper's clock, so minutes pass at once.
 */
package com.net.aha;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.aha2019.R;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.AppPreferences;
import unnamed.RadioPlayerManager;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final Host host = new Host();
    private final RadioPlayerManager player = RadioPlayerManager.getInstance();

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Share intents arrive wrapped in a chooser; this returns the intent inside it.
     */
    private Intent chosen(Intent chooser) {
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void chatSocialAndShareButtonsOpenTheirPages() {
        ShadowActivity screen = shadowOf(host.launch(0));
        host.tap(R.id.btn_chat);
        Intent page = screen.getNextStartedActivity();
        assertEquals(WebPageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://station.example/chat", page.getStringExtra("url"));
        // The page activity is built from that very intent, to check that it titles itself with
        // the station name and loads the url into the WebView that forms its content view.
        WebPageActivity web = Robolectric.buildActivity(WebPageActivity.class, page).setup().get();
        assertEquals("Station FM", web.getSupportActionBar().getTitle());
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://station.example/chat", shadowOf(view).getLastLoadedUrl());
        host.tap(R.id.btn_instagram);
        assertEquals("https://www.instagram.com/examplestation/", screen.getNextStartedActivity().getStringExtra("url"));
        host.tap(R.id.btn_share);
        Intent share = chosen(screen.getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to Station FM: "));
    }

    @Test
    public void menuOpensMailPagesShareAndRate() {
        XSingleRadioMainActivity activity = host.launch(0);
        // A short run lets work posted at launch finish before the menu is read.
        host.run(20);
        Menu menu = activity.headerView.getMenu();
        assertFalse(menu.findItem(R.id.action_search).isVisible());
        assertTrue(menu.findItem(R.id.action_facebook).isVisible() && menu.findItem(R.id.action_website).isVisible());
        ShadowActivity screen = shadowOf(activity);
        screen.clickMenuItem(R.id.action_contact_us);
        assertEquals("mailto:contatos@station.example", screen.getNextStartedActivity().getDataString());
        screen.clickMenuItem(R.id.action_website);
        assertEquals("https://station.example", screen.getNextStartedActivity().getStringExtra("url"));
        screen.clickMenuItem(R.id.action_privacy_policy);
        assertEquals("https://station.example/privacy_policy.php", screen.getNextStartedActivity().getStringExtra("url"));
        screen.clickMenuItem(R.id.action_share);
        assertTrue(chosen(screen.getNextStartedActivity()).getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("https://play.google.com/store/apps/details?id=com.aha2019"));
        screen.clickMenuItem(R.id.action_rate_me);
        assertEquals(Intent.ACTION_VIEW, screen.getNextStartedActivity().getAction());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("rated", false));
    }

    @Test
    public void adsConsentFormRecordsTheChoice() {
        XSingleRadioMainActivity activity = host.launch(0);
        host.run(20);
        assertTrue(activity.headerView.getMenu().findItem(R.id.action_setting_ads).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_setting_ads);
        // The dialog's negative button must leave the consent status at non-personalised.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.run(20);
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(activity).getConsentStatus());
    }

    /**
     * Opens the sleep item and picks list entry item. The checks below show that entry 1 is five
     * minutes and entry 0 switches the timer off.
     */
    private void chooseSleep(int item) {
        shadowOf(host.screen.get()).clickMenuItem(R.id.action_sleep_mode);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        host.runServices();
    }

    @Test
    public void sleepModeCountsDownThenStops() {
        host.launch(0);
        host.runServices();
        chooseSleep(1);
        assertEquals("05:00", host.text(R.id.tv_sleep_mode));
        // After 61 s of looper time the 05:00 countdown reads 03:59 while playback goes on. Four
        // minutes later, past the five, playback has stopped and the countdown is hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("03:59", host.text(R.id.tv_sleep_mode));
        assertTrue(player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertFalse(player.isPlaying());
        assertFalse(host.shown(R.id.tv_sleep_mode));
    }

    @Test
    public void sleepModeZeroTurnsItOff() {
        host.launch(0);
        host.runServices();
        chooseSleep(1);
        // Choosing entry 0 after entry 1 shows 00:00 and drops the earlier timer, so playback
        // still goes on six minutes later.
        chooseSleep(0);
        assertEquals("00:00", host.text(R.id.tv_sleep_mode));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        assertTrue(player.isPlaying());
    }

    @Test
    public void backAsksThenStopsAndFinishes() {
        XSingleRadioMainActivity activity = host.launch(0);
        host.runServices();
        // Back only opens a dialog. Confirming it finishes the activity, stops and unprepares the
        // player, and clears the player-active preference.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.runServices();
        assertTrue(activity.isFinishing());
        assertFalse(player.isPlaying() || player.isPrepared());
        assertFalse(AppPreferences.isPlayerActive(activity));
    }

    private static Bitmap bitmap(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shippedUiConfigGivesFullBackgroundAndARotatingCircle() {
        XSingleRadioMainActivity activity = host.launch(0);
        // A background colour of 0 is fully transparent, so the container leaves the background
        // image in view.
        assertEquals(0, ((ColorDrawable) host.view(R.id.layout_container).getBackground()).getColor());
        ImageView cover = host.view(R.id.img_cover_art);
        assertTrue(host.shown(R.id.img_overlay));
        ImageView background = host.view(R.id.img_bg);
        host.waitFor("the covers", () -> bitmap(cover).getWidth() == cover.getWidth() && bitmap(background).getWidth() > 1);
        // A pixel near the cover's corner must be transparent and one at 60,60 fully opaque.
        assertEquals(0, Color.alpha(bitmap(cover).getPixel(2, 2)));
        assertEquals(255, Color.alpha(bitmap(cover).getPixel(60, 60)));
        activity.updatePlayState(true);
        assertNotNull(cover.getAnimation());
        activity.updatePlayState(false);
        assertNull(cover.getAnimation());
    }
}
