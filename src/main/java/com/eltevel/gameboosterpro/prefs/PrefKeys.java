/*
 * Holds preference key strings as static fields, so code reading and writing through
 * PreferenceStore can share one name per setting. Of these, only the SELECTED_PACKAGE value
 * appears in the boost screens, written there as the same literal.
 */
package com.eltevel.gameboosterpro.prefs;

public class PrefKeys {
    public static String FPS_STATUS_KEY = "FPS_STATUS";
    public static String FPS_TEXT_SIZE_KEY = "CURRENT_FPS_THEME_TEXT_SIZE";

    public static String CROSSHAIR_STATUS_KEY = "CROSSHAIR_STATUS";
    public static String CROSSHAIR_IMG_SIZE_KEY = "CURRENT_CROSSHAIR_THEME_IMG_SIZE";
    public static String CROSSHAIR_STYLE_KEY = "CURRENT_CROSSHAIR_STYLE";
    public static String FIX_OTHER_GAME_KEY = "FIX_OTHERGAME";
    public static String CHANGE_COUNT_KEY = "CHANGECOUNT";
    public static String FPS_THEME_COLOR_KEY = "CURRENT_FPS_THEME_COLOR_INT";
    public static String CROSSHAIR_THEME_COLOR_KEY ="CURRENT_CH_THEME_COLOR_INT";
    public static String PING_THEME_COLOR_KEY = "CURRENT_PING_THEME_COLOR_INT";
    // The game grid stores the chosen game under this key.
    public static String SELECTED_PACKAGE = "CURENT_GAME";
    public static String BATTERY_TEMPERATURE = "BATTERY_TEMPERATURE";
    public static String BATTERY_LEVEL = "BATTERY_LEVEL";

}
