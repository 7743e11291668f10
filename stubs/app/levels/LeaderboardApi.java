// Stand-in for the Play Games leaderboards API: keeps each leaderboard's best score in the client.
package app.levels;

public final class LeaderboardApi {
    public static void submitScore(ApiClient client, String leaderboardId, long score) {
        Long best = client.leaderboardScores.get(leaderboardId);
        if (best == null || score > best) {
            client.leaderboardScores.put(leaderboardId, score);
        }
    }
}
