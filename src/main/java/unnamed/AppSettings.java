/*
 * Returns the lastfm_api_key and chat_url string resources; each getInstance call makes a new
 * wrapper around the given context.
 */
package unnamed;

import android.content.Context;

import com.aha2019.R;

public class AppSettings {
    private final Context context;

    private AppSettings(Context context) {
        this.context = context;
    }

    public static AppSettings getInstance(Context context) {
        return new AppSettings(context);
    }

    public String getLastFmKey() {
        return context.getString(R.string.lastfm_api_key);
    }

    public String getChatUrl() {
        return context.getString(R.string.chat_url);
    }
}
