/*
 * Per-episode totals that readEpisodeScores builds from one cursor row: summed score, summed stars
 * and completed levels.
 */
package app.levels;

final class EpisodeScore {
    final int episodeId;
    final long scoreSum;
    final int starsSum;
    final int completedLevels;

    EpisodeScore(int episodeId, long scoreSum, int starsSum, int completedLevels) {
        this.episodeId = episodeId;
        this.scoreSum = scoreSum;
        this.starsSum = starsSum;
        this.completedLevels = completedLevels;
    }
}
