/*
 * Two fixed episodes of 50 levels each, stored once in a static initializer under their own ids.
 */
package app.levels;

import android.util.SparseArray;

final class LevelRepository {
    static final SparseArray<EpisodeInfo> episodes = new SparseArray<>();

    static {
        episodes.put(0, new EpisodeInfo(0, R.string.episode_ice, R.string.leaderboard_ice, "levels0.gz", 50, 0));
        episodes.put(1, new EpisodeInfo(1, R.string.episode_mountain, R.string.leaderboard_mountain, "levels1.gz", 50, 1));
    }
}
