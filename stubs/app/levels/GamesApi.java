// Stand-in for the Play Games games client: the achievements and leaderboard screens are intents that
// carry what the stand-in client keeps; nothing on the device answers them.
package app.levels;

import android.content.Intent;

import java.util.ArrayList;

public final class GamesApi {
    public static final String ACTION_ACHIEVEMENTS = "app.levels.games.ACHIEVEMENTS";
    public static final String ACTION_LEADERBOARD = "app.levels.games.LEADERBOARD";

    public static GamesClient getGamesClient(ApiClient client) {
        return new GamesClient(client);
    }

    public static final class GamesClient {
        private final ApiClient client;

        GamesClient(ApiClient client) {
            this.client = client;
        }

        public Intent getAchievementsIntent() {
            return new Intent(ACTION_ACHIEVEMENTS)
                    .putStringArrayListExtra("unlocked", new ArrayList<>(client.unlockedAchievements));
        }

        public Intent getLeaderboardIntent(String leaderboardId) {
            Long best = client.leaderboardScores.get(leaderboardId);
            return new Intent(ACTION_LEADERBOARD).putExtra("leaderboardId", leaderboardId).putExtra("score", best == null ? 0 : best);
        }

        public void unlock(String achievementId) {
            client.unlockedAchievements.add(achievementId);
        }
    }
}
