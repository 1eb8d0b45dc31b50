/*
 * Keeps two flags in the default shared preferences: whether the app was rated, and whether the
 * player is active. Writes use apply, which saves to disk in the background while reads see the
 * new value at once.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppPreferences {
    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void setRated(Context context, boolean rated) {
        prefs(context).edit().putBoolean("rated", rated).apply();
    }

    public static void setPlayerActive(Context context, boolean active) {
        prefs(context).edit().putBoolean("player_active", active).apply();
    }

    public static boolean isPlayerActive(Context context) {
        // False until setPlayerActive has stored a value.
        return prefs(context).getBoolean("player_active", false);
    }
}
