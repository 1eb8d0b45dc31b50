/*
 * Loads the bundled radio.json asset on first use and keeps its parsed parts for the rest of the
 * process. getInstance creates the one instance under a class lock. The constructor reads the
 * whole asset as a single string, then builds the optional config and UI config objects and one
 * RadioModel for each entry of the radios array.
 */
package com.net.aha;

import android.content.Context;

import com.net.aha.model.ConfigureModel;
import com.net.aha.model.RadioModel;
import com.net.aha.model.UIConfigModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

// Reads assets/radio.json once: the config, the UI config and the radios. One instance, so the
// screen and the player share the same radio objects.
public class DataManager {
    private static DataManager instance;
    private ConfigureModel configure;
    private UIConfigModel uiConfig;
    private final ArrayList<RadioModel> radios = new ArrayList<>();

    /**
     * The first caller's context opens the asset, and later calls ignore their argument.
     */
    public static synchronized DataManager getInstance(Context context) {
        if (instance == null) instance = new DataManager(context);
        return instance;
    }

    private DataManager(Context context) {
        try (InputStream in = context.getAssets().open("radio.json"); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The "\\A" delimiter matches only at the start of input, so next() returns the whole
            // stream as one token.
            JSONObject json = new JSONObject(scanner.useDelimiter("\\A").next());
            // A missing key leaves the model null, so callers of getConfigure and getUiConfig must
            // check for null.
            configure = json.has("config") ? new ConfigureModel(json.getJSONObject("config")) : null;
            uiConfig = json.has("ui_config") ? new UIConfigModel(json.getJSONObject("ui_config")) : null;
            // getJSONArray throws when "radios" is absent, and the catch below then leaves the
            // list empty. Radios parsed before a failing entry stay in the list.
            JSONArray list = json.getJSONArray("radios");
            for (int i = 0; i < list.length(); i++) radios.add(new RadioModel(list.getJSONObject(i)));
        } catch (IOException | JSONException e) {
            // Errors are only logged, so the instance still exists with whatever was read.
            e.printStackTrace();
        }
    }

    public ConfigureModel getConfigure() {
        return configure;
    }

    public UIConfigModel getUiConfig() {
        return uiConfig;
    }

    public RadioModel getSingleRadio() {
        // Null when the file gave no radios, for example when parsing failed.
        return radios.isEmpty() ? null : radios.get(0);
    }

    // Type 9 is the default online queue: every radio of the data file.
    public ArrayList<RadioModel> getListData(int type) {
        // The returned list is the shared field itself, so a caller that changes it changes every
        // later result. Any other type gets a new empty list.
        return type == 9 ? radios : new ArrayList<>();
    }
}
