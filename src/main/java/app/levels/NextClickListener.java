/*
 * Handles the end-of-level next button: logs the click, then advances through
 * LevelActivity.goToNextLevel, which stays on the episode's last level.
 */
package app.levels;

import android.view.View;

final class NextClickListener implements View.OnClickListener {
    private LevelActivity activity;

    NextClickListener(LevelActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        LevelActivity.logButtonClick(activity, "levels_next");
        LevelActivity.goToNextLevel(activity);
    }
}
