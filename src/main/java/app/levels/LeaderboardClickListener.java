/*
 * Handles the end-of-level leaderboard button. It logs the click, then opens the current episode's
 * leaderboard when the games-service client is connected, and starts sign-in otherwise.
 */
package app.levels;

import android.view.View;

final class LeaderboardClickListener implements View.OnClickListener {
    private LevelActivity activity;

    LeaderboardClickListener(LevelActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        LevelActivity.logButtonClick(activity, "levels_leaderboard");
        final ApiClient client = LevelActivity.getGoogleApiClient(activity);
        if (!client.isConnected()) {
            activity.beginSignIn();
        } else {
            LevelActivity.openLevelLeaderboard(activity);
        }
    }
}
