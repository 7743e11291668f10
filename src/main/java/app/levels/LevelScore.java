/*
 * One level's score and stars in one episode, the shape of an EpisodeLevelScores row.
 */
package app.levels;

final class LevelScore {
    final int episodeId;
    final int level;
    final int score;
    final int stars;

    LevelScore(int episodeId, int level, int score, int stars) {
        this.episodeId = episodeId;
        this.level = level;
        this.score = score;
        this.stars = stars;
    }
}
