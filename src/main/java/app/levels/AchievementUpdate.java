/*
 * When run, logs the achievement's name and unlocks its id through the games client that GamesApi
 * gives for the stored ApiClient.
 */
package app.levels;

import android.util.Log;

final class AchievementUpdate implements Runnable {
    private final String name;
    private final ApiClient client;
    private final String achievementId;

    AchievementUpdate(String name, ApiClient client, String achievementId) {
        this.name = name;
        this.client = client;
        this.achievementId = achievementId;
    }

    @Override
    public void run() {
        Log.i("AchievementUpdate", "unlock " + name);
        GamesApi.getGamesClient(client).unlock(achievementId);
    }
}
