/*
 * Reads the player layout number and the full-background flag from "ui_config", falling back to 6
 * and 0 when a key is missing or not a number.
 */
package com.net.aha.model;

import org.json.JSONObject;

public class UIConfigModel {
    private final int uiPlayer;
    private final int isFullBg;

    public UIConfigModel(JSONObject json) {
        uiPlayer = json.optInt("ui_player", 6);
        isFullBg = json.optInt("is_full_bg", 0);
    }

    public int getUiPlayer() {
        return uiPlayer;
    }

    public int getIsFullBg() {
        return isFullBg;
    }
}
