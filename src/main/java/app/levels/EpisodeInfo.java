/*
 * One episode's fixed data: id, name and leaderboard string resources, level asset file, level
 * count and star-score type.
 */
package app.levels;

final class EpisodeInfo {
    final int id;
    final int nameResId;
    final int leaderboardId;
    final String levelsAsset;
    final int levelCount;
    final int starScoreType;

    EpisodeInfo(int id, int nameResId, int leaderboardId, String levelsAsset, int levelCount, int starScoreType) {
        this.id = id;
        this.nameResId = nameResId;
        this.leaderboardId = leaderboardId;
        this.levelsAsset = levelsAsset;
        this.levelCount = levelCount;
        this.starScoreType = starScoreType;
    }
}
