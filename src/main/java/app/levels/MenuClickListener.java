/*
 * Handles the end-of-level menu button: logs the click, then leaves the level screen through
 * LevelActivity.openGameMenu, which finishes the activity.
 */
package app.levels;

import android.view.View;

final class MenuClickListener implements View.OnClickListener {
    private LevelActivity activity;

    MenuClickListener(LevelActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        LevelActivity.logButtonClick(activity, "levels_game_menu");
        LevelActivity.openGameMenu(activity);
    }
}
