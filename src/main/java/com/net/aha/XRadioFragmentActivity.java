/*
 * Base screen for the radio activities. onCreate loads the shared DataManager, sets the subclass's
 * layout, binds views, listens for system volume changes and finally calls setupScreen. It also
 * offers helpers the subclasses can call: action bar setup, starting MusicService with an action
 * suffix, sharing a radio, the sleep timer dialog, the in-app web page and an optional exit
 * confirmation on back. refreshVolumeState and mirrorVolumeControls are empty hooks that do
 * nothing here.
 */
package com.net.aha;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import butterknife.ButterKnife;

import com.aha2019.R;
import com.net.aha.model.RadioModel;

import java.util.Locale;

import unnamed.AppPreferences;

public abstract class XRadioFragmentActivity extends AppCompatActivity {
    public DataManager dataManager;
    public Toolbar headerView;
    /**
     * The bundle given to onCreate, kept for later use; it is null on a first launch.
     */
    public Bundle savedState;
    /**
     * False until set, so back presses behave normally by default.
     */
    private boolean exitConfirmEnabled;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives as long as the activity.
     */
    private final BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshVolumeState();
        }
    };

    public abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
        // Loaded before the layout and setupScreen, so both can already read the data.
        dataManager = DataManager.getInstance(this);
        setContentView(getLayoutId());
        // Must follow setContentView so that the views to bind exist.
        ButterKnife.bind(this);
        registerReceiver(volumeReceiver, new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));
        // Runs last, after views are bound and the receiver is registered.
        setupScreen();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(volumeReceiver);
        super.onDestroy();
    }

    public void setupScreen() {
        headerView = findViewById(R.id.toolbar);
    }

    public void setupActionBar() {
        // Must follow setupScreen, which assigns headerView.
        setSupportActionBar(headerView);
    }

    // 0 stands for the theme's primary colour.
    public void setActionBarColor(int color) {
        headerView.setBackgroundColor(color != 0 ? color : ContextCompat.getColor(this, R.color.colorPrimary));
    }

    public void setActionBarTitle(int titleId) {
        // Relies on setupActionBar having installed the toolbar as the action bar.
        getSupportActionBar().setTitle(titleId);
    }

    public void setupLayout() {
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            // Called only for right-to-left layouts, so the hook never runs in left-to-right ones.
            mirrorVolumeControls();
        }
    }

    // The volume keys act on the music stream while the player screen is active.
    public void updateRunningState() {
        setVolumeControlStream(AppPreferences.isPlayerActive(this) ? AudioManager.STREAM_MUSIC : AudioManager.USE_DEFAULT_STREAM_TYPE);
    }

    private Intent musicIntent(String suffix) {
        return new Intent(this, MusicService.class).setAction(getPackageName() + suffix);
    }

    /**
     * The suffix, such as ".action.ACTION_PLAY", gets the package name put in front, which
     * MusicService strips off again.
     */
    public void startMusicService(String suffix) {
        startService(musicIntent(suffix));
    }

    public void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    public String formatTime(long ms) {
        long seconds = ms / 1000;
        // Example: 125400 ms is 125 s and shows as "02:05". Minutes are not capped at 59, so
        // 3725000 ms shows "62:05". Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    // Called when the system volume changes; the screen's volume bar follows it.
    public void refreshVolumeState() {
    }

    // Called for right-to-left layouts; the screen flips its volume controls.
    public void mirrorVolumeControls() {
    }

    public void setExitConfirmEnabled(boolean enabled) {
        exitConfirmEnabled = enabled;
    }

    @Override
    public void onBackPressed() {
        if (!exitConfirmEnabled) {
            super.onBackPressed();
            return;
        }
        new AlertDialog.Builder(this).setMessage(R.string.title_exit)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> stopAndFinish())
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * The base version only finishes the activity.
     */
    public void stopAndFinish() {
        finish();
    }

    public void openUrl(String title, String url) {
        startActivity(new Intent(this, WebPageActivity.class).putExtra("title", title).putExtra("url", url));
    }

    public void shareRadio(RadioModel radio) {
        // With no song known, the radio's tags are used instead; otherwise artist "A" and song "B"
        // give "A - B".
        String song = TextUtils.isEmpty(radio.getSong()) ? radio.getTags() : radio.getArtist() + " - " + radio.getSong();
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, getString(R.string.info_share_radio, radio.getName(), song));
        startActivity(Intent.createChooser(intent, getString(R.string.title_menu_share)));
    }

    // The chosen minutes go to the music service, which counts down; 0 turns sleep mode off.
    public void showSleepModeDialog() {
        String[] minutes = getResources().getStringArray(R.array.sleep_minutes);
        new AlertDialog.Builder(this).setTitle(R.string.title_sleep_mode).setItems(minutes, (dialog, which) ->
                startService(musicIntent(".action.ACTION_SLEEP_MODE").putExtra("value", Long.parseLong(minutes[which]) * 60000))).show();
    }
}
