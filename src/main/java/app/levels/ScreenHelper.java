/*
 * Converts dp to whole pixels with the density that init() reads; before init, dp(2) returns 2.
 */
package app.levels;

import android.app.Activity;

final class ScreenHelper {
    static float density = 1f;

    static void init(Activity activity) {
        density = activity.getResources().getDisplayMetrics().density;
    }

    static int dp(float value) {
        return Math.round(value * density);
    }
}
