/*
 * Handles the end-of-level retry button: logs the click, then reloads the same level index through
 * LevelActivity.restartLevel and clears any pending replay.
 */
package app.levels;

import android.view.View;

final class RetryClickListener implements View.OnClickListener {
    private LevelActivity activity;

    RetryClickListener(LevelActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        LevelActivity.logButtonClick(activity, "levels_retry");
        LevelActivity.restartLevel(activity);
    }
}
