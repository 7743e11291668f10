package app.levels;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Locale;

final class StarCalculator {
    // remote config "star_score_percent_<type>_<stars>" scales a star score; unset (0) keeps the level file's
    static int adjustScore(FirebaseRemoteConfig remoteConfig, int starScoreType, int score, int stars, int level) {
        String key = String.format(Locale.US, "star_score_percent_%d_%d", starScoreType, stars);
        long percent = remoteConfig.getLong(key, "configns:firebase");
        return percent > 0 ? (int) (score * percent / 100) : score;
    }
}
