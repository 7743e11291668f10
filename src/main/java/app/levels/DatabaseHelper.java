/*
 * Stores each level's best score and stars in one SQLite table keyed by episode and level, through
 * a single writable connection opened in the constructor. getLevelScore reads a row or gives null,
 * saveLevelScore writes one, merging with the stored values when asked, and readEpisodeScores
 * turns a caller's cursor of per-episode sums into EpisodeScore objects.
 */
package app.levels;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

final class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Locale.US symbols keep bound ids as ASCII digits, so level 12 is bound as "12" whatever the
     * device locale.
     */
    static final DecimalFormat idFormat = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));

    final SQLiteDatabase database;

    DatabaseHelper(Context context) {
        super(context, "scores.db", null, 1);
        database = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE EpisodeLevelScores (episodeId INTEGER NOT NULL, level INTEGER NOT NULL, "
                + "highscore INTEGER NOT NULL, stars INTEGER NOT NULL, PRIMARY KEY (episodeId, level))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    LevelScore getLevelScore(int episodeId, int level) {
        Cursor cursor = database.rawQuery("SELECT highscore, stars FROM EpisodeLevelScores WHERE episodeId = ? AND level = ?",
                new String[] { idFormat.format(episodeId), idFormat.format(level) });
        try {
            return cursor.moveToFirst() ? new LevelScore(episodeId, level, cursor.getInt(0), cursor.getInt(1)) : null;
        } finally {
            cursor.close();
        }
    }

    // keepBest: a lower score or fewer stars don't replace what is saved
    void saveLevelScore(LevelScore newScore, LevelScore existingScore, boolean keepBest) {
        int score = newScore.score;
        int stars = newScore.stars;
        // Score and stars are maxed apart: saving 2730 with 0 stars over 13706 with 3 keeps 13706
        // and 3.
        if (keepBest && existingScore != null) {
            score = Math.max(score, existingScore.score);
            stars = Math.max(stars, existingScore.stars);
        }
        // INSERT OR REPLACE overwrites the row with the same episode and level.
        database.execSQL("INSERT OR REPLACE INTO EpisodeLevelScores (episodeId, level, highscore, stars) VALUES (?, ?, ?, ?)",
                new Object[] { newScore.episodeId, newScore.level, score, stars });
    }

    /**
     * The cursor needs episodeId, scoreSum, starsSum and completedLevels columns, else
     * getColumnIndexOrThrow throws; it is closed either way, and a repeated episodeId keeps the
     * last row.
     */
    static SparseArray<EpisodeScore> readEpisodeScores(Cursor cursor) {
        SparseArray<EpisodeScore> scores = new SparseArray<>();
        try {
            while (cursor.moveToNext()) {
                int episodeId = cursor.getInt(cursor.getColumnIndexOrThrow("episodeId"));
                scores.put(episodeId, new EpisodeScore(episodeId,
                        cursor.getLong(cursor.getColumnIndexOrThrow("scoreSum")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("starsSum")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("completedLevels"))));
            }
        } finally {
            cursor.close();
        }
        return scores;
    }
}
