/*
 * One shared set of three flags, filled by load() from the "settings" preferences under the same
 * keys SettingsActivity writes; sound defaults on, the rest off. Nothing here writes back, so the
 * flags stay as loaded until load() runs again.
 */
package app.levels;

import android.content.Context;
import android.content.SharedPreferences;

final class GameSettings {
    static final GameSettings instance = new GameSettings();
    static final String PREFERENCES = "settings";
    static final String SOUND = "soundEnabled";
    static final String COLOR_BLIND = "colorBlindMode";
    static final String HINTS = "hintsEnabled";

    boolean soundEnabled = true;
    boolean colorBlindMode;
    boolean hintsEnabled;

    void load(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        soundEnabled = preferences.getBoolean(SOUND, true);
        colorBlindMode = preferences.getBoolean(COLOR_BLIND, false);
        hintsEnabled = preferences.getBoolean(HINTS, false);
    }
}
