// Stand-in for the Play Games API client: signing in always succeeds at once, on this device only;
// leaderboard scores and unlocked achievements are kept here, in memory.
package app.levels;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ApiClient {
    private boolean connected;
    final Map<String, Long> leaderboardScores = new HashMap<>();
    final Set<String> unlockedAchievements = new HashSet<>();

    public boolean isConnected() {
        return connected;
    }

    public void connect() {
        connected = true;
    }

    public void execute(Runnable task) {
        task.run();
    }
}
