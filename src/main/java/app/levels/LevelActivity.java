/*
 * Runs one level of an episode, taking the episode from the intent and the level index from the
 * intent or saved state. loadLevel reads the level's record from a gzipped asset, derives three
 * star thresholds and loads the board, and the activity keeps the moves played for undo, state
 * saving and analytics. On game over the score becomes a star count that is saved, sent to the
 * games services when connected, logged on a win, and shown on one of two end screens picked by
 * remote config. End-screen buttons call the static helpers to retry, advance or leave, and while
 * resumed a broadcast can load a level and replay moves.
 */
package app.levels;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

public class LevelActivity extends BaseGameActivity {
    /**
     * Action ReplayReceiver accepts; onResume registers the receiver for it and onPause
     * unregisters it, so replays are handled only between those two calls.
     */
    public static String replayAction = "com.nrsmagic.bubblepoke.broadcast.REPLAY_GAME";

    /**
     * Loads a level from a broadcast and replays recorded moves on it. The "level" extra must read
     * episode-level-moves, for example "0-3-" followed by four characters gives episode 0, level
     * index 2 and two moves. A malformed field, an unknown episode, missing activity extras or a
     * level number outside 1..levelCount of the requested episode makes it return without changing
     * anything.
     */
    public static final class ReplayReceiver extends BroadcastReceiver {
        private LevelActivity activity;

        public ReplayReceiver(LevelActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (replayAction.equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                if (extras == null) {
                    return;
                }
                String level = extras.getString("level");
                if (level == null) {
                    return;
                }

                String[] parts = level.split("-");
                // An empty move field is dropped by split as a trailing empty string, leaving two
                // parts, so a broadcast with no moves is rejected here.
                if (parts.length != 3) {
                    return;
                }

                int episode;
                int levelNumber;
                try {
                    episode = Integer.parseInt(parts[0]);
                    levelNumber = Integer.parseInt(parts[1]);
                } catch (NumberFormatException e) {
                    return;
                }
                String replayMoves = parts[2];
                // Each move takes two characters, one per coordinate, so an odd length cannot be
                // split into whole moves.
                if (replayMoves.length() % 2 != 0) {
                    return;
                }

                EpisodeInfo episodeInfo = LevelRepository.episodes.get(episode);
                if (episodeInfo == null) {
                    return;
                }

                Bundle activityExtras = this.activity.getIntent().getExtras();
                if (activityExtras == null) {
                    return;
                }
                // Both the requested episode and the episode currently in the activity's intent
                // must exist in LevelRepository before anything is touched.
                EpisodeInfo currentEpisode = LevelRepository.episodes.get(activityExtras.getInt(IntentExtras.EPISODE));
                if (currentEpisode == null || levelNumber < 1 || levelNumber > episodeInfo.levelCount) {
                    return;
                }

                // Decodes pairs in order, characters i and i+1 becoming x and y of one Move, so a
                // six-character string yields three moves.
                ArrayList<Move> moves = new ArrayList<>();
                for (int i = 0; i < replayMoves.length(); i += 2) {
                    moves.add(new Move(MoveCodec.decode(replayMoves, i), MoveCodec.decode(replayMoves, i + 1)));
                }

                // The moves are not handed to the board here; the score-update listener set in
                // onCreate passes them on and clears the field on the board's next score update.
                this.activity.replayMoves = moves;
                // Overwriting the episode extra makes loadLevel and later game-over handling read
                // the replayed episode; the broadcast's level number is 1-based while currentLevel
                // is a 0-based index.
                this.activity.getIntent().putExtra(IntentExtras.EPISODE, episode);
                this.activity.currentLevel = levelNumber - 1;
                this.activity.showGameBoard();
                this.activity.loadLevel();
            }
        }
    }

    /**
     * Parses star thresholds from level records with fixed US integer rules, so the asset reads
     * the same on any device locale; locale below is only for display text.
     */
    private NumberFormat numberFormat = NumberFormat.getIntegerInstance(Locale.US);
    private Locale locale = Locale.getDefault();
    /**
     * Zero-based index of the level being played within the current episode; shown to the player
     * as currentLevel + 1.
     */
    private int currentLevel;
    /**
     * Minimum scores for one, two and three stars, set by loadLevel after
     * StarCalculator.adjustScore; onGameOver compares the final score against them from the top
     * down.
     */
    private int oneStarScore;
    private int twoStarScore;
    private int threeStarScore;

    private BubbleBoardView bubbleBoard;
    private LevelEndView levelEndView;
    private GameOverView gameOverView;
    private TextView gameOverText;
    private TextView levelText;
    private TextView movesText;
    private TextView bestScoreText;
    private TextView scoreText;

    /**
     * Moves of the current attempt: loadLevel replaces it with an empty list, undo drops the last
     * entry, onSaveInstanceState flattens it into x,y pairs and a starred win encodes it for
     * analytics.
     */
    private ArrayList<Move> gamePlayMoves;
    /**
     * Moves waiting to be replayed, set by ReplayReceiver and consumed by the next score update;
     * null means no replay is pending.
     */
    private ArrayList<Move> replayMoves = null;

    private int winSoundId;
    private int loseSoundId;
    private SoundPool soundPool;
    private FirebaseAnalytics analytics;
    private AlertDialog dialog;

    private Button undoButton;

    /**
     * One receiver instance, created with the activity and reused for every onResume register and
     * onPause unregister pair.
     */
    private ReplayReceiver replayReceiver = new ReplayReceiver(this);

    /**
     * Plays at full volume on both channels with no loop at normal rate; does nothing once
     * onDestroy has released the pool or when sound is off in GameSettings.
     */
    public static void playSound(LevelActivity activity, int soundId) {
        if (activity.soundPool != null && GameSettings.instance.soundEnabled) {
            activity.soundPool.play(soundId, 1f, 1f, 0, 0, 1f);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_levels, menu);
        return true;
    }

    /**
     * Runs before each showing of the menu, so the achievements and leaderboard items are set
     * visible every time regardless of how the inflated menu declares them.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (menu != null) {
            MenuItem achievementsMenuItem = menu.findItem(R.id.achievementsMenuItem);
            if (achievementsMenuItem != null) {
                achievementsMenuItem.setVisible(true);
            }
        }
        if (menu != null) {
            MenuItem leaderboardMenuItem = menu.findItem(R.id.leaderboardMenuItem);
            if (leaderboardMenuItem != null) {
                leaderboardMenuItem.setVisible(true);
            }
        }
        return true;
    }

    /**
     * Each item logs a button_click event first. Request code 2 (settings) is the only one
     * onActivityResult acts on; 3 and 4 open games-service screens whose results are only passed
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Bundle params;
        switch (item.getItemId()) {
            case R.id.settingsMenuItem:
                params = new Bundle();
                params.putString("button_name", "levels_menu_settings");
                firebaseAnalytics.logEvent("button_click", params);

                Intent showSettingsIntent = new Intent(this, SettingsActivity.class);
                showSettingsIntent.putExtra("EXTRA_PARAM_GAME_SETTING_TYPE", 1);
                startActivityForResult(showSettingsIntent, 2);
                return true;
            case R.id.newGameMenuItem:
                params = new Bundle();
                params.putString("button_name", "levels_menu_new_game");
                firebaseAnalytics.logEvent("button_click", params);

                // Starts the same level over without hiding an end screen or clearing a pending
                // replay, unlike restartLevel.
                loadLevel();
                bubbleBoard.invalidate();
                return true;
            case R.id.achievementsMenuItem:
                params = new Bundle();
                params.putString("button_name", "levels_menu_achievements");
                firebaseAnalytics.logEvent("button_click", params);

                // Without a connected client the player is sent through sign-in instead of to the
                // achievements screen; the leaderboard item below follows the same rule.
                if (!getGoogleApiClient(this).isConnected()) {
                    beginSignIn();
                } else {
                    super.startActivityForResult(GamesApi.getGamesClient(getGoogleApiClient(this)).getAchievementsIntent(), 4);
                }
                return true;
            case R.id.leaderboardMenuItem:
                params = new Bundle();
                params.putString("button_name", "levels_menu_leaderboard");
                firebaseAnalytics.logEvent("button_click", params);

                if (!getGoogleApiClient(this).isConnected()) {
                    beginSignIn();
                } else {
                    showLevelLeaderboard();
                }
                return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);

        // Only the settings result is handled: settings are reloaded and the color-blind and hint
        // options pushed into the board so they apply to the level already running.
        switch (requestCode) {
            case 2: // settings
                GameSettings.instance.load(this);
                bubbleBoard.setColorBlindMode(GameSettings.instance.colorBlindMode);
                bubbleBoard.setHintsEnabled(GameSettings.instance.hintsEnabled);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.levels);
        final LevelActivity activity = this;

        analytics = FirebaseAnalytics.getInstance(getApplicationContext());

        super.setupGameServices();
        
        ScreenHelper.init(this);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        GameSettings.instance.load(this);
        // A pool of up to four simultaneous streams on the music stream, the same stream the
        // volume keys were bound to above; the win and lose ids are kept for playSound.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        winSoundId = soundPool.load(this, R.raw.win, 0);
        loseSoundId = soundPool.load(this, R.raw.lose, 0);

        this.gameOverView = findViewById(R.id.gameOverView);
        // The game-over text view is built in code and added to gameOverView's content area;
        // onGameOver fills it with score and target when no star is earned and hides it otherwise.
        this.gameOverText = new TextView(getApplicationContext());
        this.gameOverText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        this.gameOverText.setTextColor(Color.WHITE);
        this.gameOverText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        ((ViewGroup) this.gameOverView.findViewById(R.id.gameOverContentView)).addView(this.gameOverText);

        levelEndView = findViewById(R.id.levelEndView);
        // The win sound waits for the end view's star animation to finish instead of playing at
        // game over.
        levelEndView.setOnStarAnimationEndListener(new StarAnimationView.StarAnimationListener() {
            @Override
            public final void onStarAnimationEnd() {
                LevelActivity.playSound(activity, getWinSoundId(activity));
            }
        });
        // All end-screen buttons route back into this activity through its static helpers: next,
        // menu, retry and the leaderboard (game controller) button.
        gameOverView.setLevelOverViewListener(new GameOverView.LevelOverListener(this));
        levelEndView.setOnButtonNextClickListener(new NextClickListener(this));
        levelEndView.setOnButtonMenuClickListener(new MenuClickListener(this));
        levelEndView.setOnButtonRetryClickListener(new RetryClickListener(this));
        levelEndView.setOnButtonGameControllerClickListener(new LeaderboardClickListener(this));

        levelText = findViewById(R.id.levelText);
        scoreText = findViewById(R.id.scoreText);
        movesText = findViewById(R.id.movesText);
        bestScoreText = findViewById(R.id.bestScoreText);

        bubbleBoard = findViewById(R.id.bubbleBoard);
        bubbleBoard.setColorBlindMode(GameSettings.instance.colorBlindMode);
        bubbleBoard.setHintsEnabled(GameSettings.instance.hintsEnabled);
        bubbleBoard.setOnBubblePoppedListener(new BubbleBoardView.BubblePoppedListener(activity));
        // Each score update shows the move count; the first one after a replay broadcast also
        // hands the pending moves to the board and clears them so they are replayed once.
        bubbleBoard.setOnScoreUpdateListener(new BoardListeners.ScoreUpdateListener() {
            @Override
            public final void onScoreUpdate(int moves) {
                movesText.setText(String.format(locale, "%d", moves));

                if (replayMoves != null && replayMoves.size() > 0) {
                    bubbleBoard.setGameReplay(replayMoves);
                    replayMoves = null;
                }
            }
        });
        // Order: stars from score, score saved, leaderboard and summary dialog when connected,
        // achievements and analytics on a win, then input is disabled and one of the two end
        // screens is filled in.
        bubbleBoard.setOnGameOverListener(new BoardListeners.GameOverListener() {
            @Override
            public final void onGameOver(int score, boolean wins) {
                // Checks the highest threshold first, so with thresholds 1000/2000/3000 a score of
                // 2500 fails the three-star test and gets 2, while 900 gets 0.
                int numStars = 0;
                if (score >= threeStarScore) {
                    numStars = 3;
                } else if (score >= twoStarScore) {
                    numStars = 2;
                } else if (score >= oneStarScore) {
                    numStars = 1;
                }

                // Read from the intent extra, which ReplayReceiver may have overwritten with the
                // replayed episode.
                int episodeNumber = getIntent().getExtras().getInt(IntentExtras.EPISODE);
                EpisodeInfo episodeData = LevelRepository.episodes.get(episodeNumber);   
                
                DatabaseHelper databaseHelper = null;
                try {
                    // A fresh helper is opened per game over and closed in the finally block even
                    // when saving or a games-service call throws.
                    databaseHelper = new DatabaseHelper(activity);

                    LevelScore newLevelScore = new LevelScore(episodeNumber, currentLevel, score, numStars);
                    LevelScore existingLevelScore = databaseHelper.getLevelScore(newLevelScore.episodeId, newLevelScore.level);
                    // The stored score for this episode and level index is fetched first and
                    // handed to saveLevelScore together with the new one.
                    databaseHelper.saveLevelScore(newLevelScore, existingLevelScore, true);

                    if (getGoogleApiClient(activity).isConnected()) {
                        // Sums high scores, stars and levels with at least one star for this
                        // episode only; the summed high score is what gets submitted to the
                        // episode's leaderboard.
                        SparseArray<EpisodeScore> episodeScoreData = DatabaseHelper.readEpisodeScores(databaseHelper.database.rawQuery(
                                "SELECT episodeId, SUM(highscore) as scoreSum, SUM(stars) AS starsSum, SUM(CASE WHEN stars > 0 THEN 1 ELSE 0 END) AS completedLevels FROM EpisodeLevelScores WHERE episodeId = ? GROUP BY episodeId",
                                new String[] { DatabaseHelper.idFormat.format(episodeData.id) }));
                        EpisodeScore episodeScore = episodeScoreData.get(episodeData.id);
                        LeaderboardApi.submitScore(getGoogleApiClient(activity), getString(episodeData.leaderboardId), episodeScore.scoreSum);
                    }

                    // Builds a summary across every episode with stored scores, each shown as its
                    // name plus completed/total such as " (12/50)", joined by commas; ids missing
                    // from LevelRepository are left out.
                    if (getGoogleApiClient(activity).isConnected())
                    {
                        StringBuilder scoreBuilder = new StringBuilder();
                        SparseArray<EpisodeScore> episodeScoresData = DatabaseHelper.readEpisodeScores(databaseHelper.database.rawQuery(
                                "SELECT episodeId, SUM(highscore) as scoreSum, SUM(stars) AS starsSum, SUM(CASE WHEN stars > 0 THEN 1 ELSE 0 END) AS completedLevels  FROM EpisodeLevelScores GROUP BY episodeId",
                                null));
                        for (int i = 0; i < episodeScoresData.size(); ++i) {
                            if (scoreBuilder.length() > 0) {
                                scoreBuilder.append(", ");
                            }

                            EpisodeScore episodeScore = episodeScoresData.valueAt(i);
                            EpisodeInfo episodeInfo = LevelRepository.episodes.get(episodeScore.episodeId);
                            if (episodeInfo != null) {
                                scoreBuilder.append(getString(episodeInfo.nameResId))
                                        .append(String.format(locale, " (%d/%d)", episodeScore.completedLevels, episodeInfo.levelCount));
                            }
                        }

                        ScoreDialog.show(
                                activity,
                                getGoogleApiClient(activity),
                                true,
                                databaseHelper,
                                scoreBuilder.toString());
                    }
                } finally {
                    if (databaseHelper != null) {
                        databaseHelper.close();
                    }
                }

                // report to play games services if signed in 
                if (wins) {
                    // Achievements use the 1-based level number, so finishing level index 9 or any
                    // later level of episode 0 requests the first one, and each qualifying win
                    // sends the request again.
                    final ApiClient client = getGoogleApiClient(activity);
                    if (client.isConnected()) {
                        if (episodeData.id == 0 && (currentLevel + 1) >= 10) {
                            client.execute(new AchievementUpdate(getString(R.string.achievement_on_the_rocks), client, getString(R.string.achievement_on_the_rocks)));
                        }

                        if (episodeData.id == 0 && (currentLevel + 1) >= 50) {
                            client.execute(new AchievementUpdate(getString(R.string.achievement_cold_as_ice), client, getString(R.string.achievement_cold_as_ice)));
                        }

                        if (episodeData.id == 1 && (currentLevel + 1) >= 10) {
                            client.execute(new AchievementUpdate(getString(R.string.achievement_top_of_the_mountain), client, getString(R.string.achievement_top_of_the_mountain)));
                        }

                        if (episodeData.id == 1 && (currentLevel + 1) >= 50) {
                            client.execute(new AchievementUpdate(getString(R.string.achievement_out_of_this_world), client, getString(R.string.achievement_out_of_this_world)));
                        }

                        if (numStars == 3) {
                            client.execute(new AchievementUpdate(getString(R.string.achievement_three_star_general), client, getString(R.string.achievement_three_star_general)));
                        }
                    }
                }

                // report the finished level to analytics
                if (wins) {
                    // Pads the episode to two digits and the 1-based level to five, so episode 1
                    // and level index 4 give "01-00005".
                    String analyticsLevelId =
                            String.format(Locale.US, "%02d-%05d", episodeNumber, currentLevel + 1);
                    Bundle endLevelParams = new Bundle();
                    endLevelParams.putString("level", analyticsLevelId);
                    // value is 1 only when at least one star was earned; stars, move count and the
                    // move string are added only in that case.
                    endLevelParams.putLong("value", numStars > 0 ? 1 : 0);
                    endLevelParams.putLong("score", score);

                    if (numStars > 0) {
                        endLevelParams.putLong("stars", numStars);
                        endLevelParams.putLong("moves_count", gamePlayMoves.size());

                        // Encodes x then y for each move, the layout ReplayReceiver reads back in
                        // pairs.
                        StringBuilder moves = new StringBuilder();
                        for (int i = 0; i < gamePlayMoves.size(); ++i) {
                            moves.append(MoveCodec.encode(gamePlayMoves.get(i).x))
                                    .append(MoveCodec.encode(gamePlayMoves.get(i).y));
                        }

                        // split the encoded moves into parameters of at most 100 characters
                        for (int i = 0; i < moves.length(); i += 100) {
                            // A 250-character string becomes moves_0 and moves_1 with 100
                            // characters each and moves_2 with the last 50; Math.min keeps the
                            // final chunk inside the string.
                            String chunk = moves.substring(i, Math.min(i + 100, moves.length()));
                            String key = "moves_" + Integer.toString(i / 100);
                            endLevelParams.putString(key, chunk);
                        }
                    }

                    analytics.logEvent("game_over_win_data", endLevelParams);
                }

                // Input stays off until showGameBoard re-enables the undo button and board on
                // retry, next level or a replay.
                undoButton.setEnabled(false);

                bubbleBoard.setEnabled(false);

                levelEndView.setButtonGameControllerVisible(true);

                // Remote config chooses between gameOverView and the classic levelEndView, and
                // only the chosen one is made visible.
                boolean showGameOver2View = remoteConfig.getBoolean("ui_use_game_over_2_view", "configns:firebase");
                if (showGameOver2View)
                {
                    gameOverView.setVisibility(View.VISIBLE);
                } else {
                    levelEndView.setVisibility(View.VISIBLE);
                }

                // No star: both views show the current score and the one-star score as the target;
                // the classic view also switches to the lose background and relabels its action
                // button as retry.
                if (numStars == 0) {
                    String targetScoreText = String.format(locale, "%s: %d", getString(R.string.modeTower), oneStarScore);
                    String currentScoreText = String.format(locale, "%s: %d", getString(R.string.currentScore), score);

                    if (showGameOver2View)
                    {
                        gameOverView.setGameOver(false, false, false, 0);
                        gameOverText.setVisibility(View.VISIBLE);
                        gameOverText.setText(currentScoreText + "\n" + targetScoreText);
                        gameOverView.setLeaderboardButtonVisibility(View.GONE);
                    } else {
                        levelEndView.setBackgroundResource(R.drawable.dialog_lose);
                        LevelEndView.setTextViewOrHide(levelEndView.scoreLabel, currentScoreText);
                        LevelEndView.setTextViewOrHide(levelEndView.targetLabel, targetScoreText);
                        LevelEndView.setTextViewOrHide(levelEndView.infoLabel, null);
                        levelEndView.starsView.setVisibility(View.GONE);
                        levelEndView.nextLevelView.setVisibility(View.INVISIBLE);
                        levelEndView.actionButton.setText(levelEndView.getContext().getString(R.string.levelRetry));
                    }

                    if (wins) {
                        playSound(activity, loseSoundId);
                    }
                } else {
                    
                    levelEndView.setBackgroundColor(0xbf009f00);
                    levelEndView.showStars(numStars, wins);

                    // Uses the 1-based level, so with levelCount 50 level index 49 is the last and
                    // the classic action button reads back to levels instead of next level.
                    boolean isLastLevel = (currentLevel + 1) >= episodeData.levelCount;
                    if (showGameOver2View) {
                        gameOverView.setGameOver(true, wins, isLastLevel, 0);
                        gameOverView.showStars(numStars, wins);
                        gameOverText.setVisibility(View.GONE);
                        gameOverView.setLeaderboardButtonVisibility(View.VISIBLE);
                    } else {
                        levelEndView.setBackgroundResource(R.drawable.dialog_win);
                        LevelEndView.setTextViewOrHide(levelEndView.scoreLabel, null);
                        LevelEndView.setTextViewOrHide(levelEndView.targetLabel, null);
                        LevelEndView.setTextViewOrHide(levelEndView.infoLabel, null);

                        if (!isLastLevel) {
                            levelEndView.actionButton.setText(levelEndView.getContext().getString(R.string.nextLevel));
                            levelEndView.nextLevelView.setVisibility(View.VISIBLE);
                        } else {
                            levelEndView.actionButton.setText(levelEndView.getContext().getString(R.string.back_to_levels));
                            levelEndView.nextLevelView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        });

        undoButton = findViewById(R.id.undoButton);
        // Undo only raises a flag on the board's engine; the move list here is trimmed at once,
        // and an empty list is left unchanged.
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                logButtonClick(activity, "levels_undo");
                // ask the board to undo the last move
                bubbleBoard.engine.undoRequested = true;
                if (gamePlayMoves.size() > 0) {
                    gamePlayMoves.remove(gamePlayMoves.size() - 1);
                }
            }
        });

        // The level index comes from saved state after recreation and otherwise from the launching
        // intent's extras.
        if (savedInstanceState != null) {
            currentLevel = savedInstanceState.getInt("mCurrentLevel");
        } else {
            Bundle extras = getIntent().getExtras();
            currentLevel = extras.getInt(IntentExtras.LEVEL);
        }
        // loadLevel must run before moves are restored, because it replaces gamePlayMoves with an
        // empty list.
        loadLevel();
        
        // restore moves
        if (savedInstanceState != null) {
            // Saved moves are flat x,y pairs written by onSaveInstanceState, so [3, 5, 7, 1]
            // becomes moves (3,5) and (7,1); saved state without them is treated as an error.
            int[] savedGameMoves = savedInstanceState.getIntArray("mGamePlayMoves");
            if (savedGameMoves == null) {
                throw new RuntimeException("gamePlayMoves");
            }

            gamePlayMoves = new ArrayList<>();
            for (int i = 0; i < savedGameMoves.length; i += 2) {
                gamePlayMoves.add(new Move(savedGameMoves[i], savedGameMoves[i + 1]));
            }
        }
        
        showGameBoard();
    }

    /**
     * Hides both end screens and re-enables input; used on create, retry, next level and replay.
     */
    private void showGameBoard() {
        levelEndView.setVisibility(View.GONE);
        gameOverView.setVisibility(View.GONE);

        undoButton.setEnabled(true);
        bubbleBoard.setEnabled(true);
    }

    /**
     * Opens the leaderboard of the episode in the intent extras with request code 3; its callers
     * check that the client is connected first.
     */
    private void showLevelLeaderboard() {
        int episodeNumber = getIntent().getExtras().getInt(IntentExtras.EPISODE);
        EpisodeInfo episodeData = LevelRepository.episodes.get(episodeNumber);

        ApiClient client = getGoogleApiClient(this);
        Intent intent = GamesApi.getGamesClient(client).getLeaderboardIntent(getString(episodeData.leaderboardId));
        super.startActivityForResult(intent, 3);
    }

    /**
     * Reloads the current level index: refreshes the best-score label from the database, reads and
     * parses the level record, loads the board and starts an empty move list. An episode missing
     * from LevelRepository or a record that cannot be read or parsed ends in a RuntimeException.
     */
    private void loadLevel() {
        String userPercentile = remoteConfig.getString("user_percentile", "configns:firebase");
        analytics.setUserProperty("user_percentile", userPercentile);

        int episodeNumber = getIntent().getExtras().getInt(IntentExtras.EPISODE);

        EpisodeInfo episodeData = LevelRepository.episodes.get(episodeNumber);
        if (episodeData == null) {
            throw new RuntimeException("Failed to load levels data for episode: " + Integer.toString(episodeNumber));
        }

        DatabaseHelper databaseHelper = null;
        try {
            databaseHelper = new DatabaseHelper(this);

            LevelScore levelScore = databaseHelper.getLevelScore(episodeNumber, currentLevel);
            if (levelScore != null)
                bestScoreText.setText(String.format(locale, "%s: %d", getString(R.string.modeBestScore), levelScore.score));
            else
                bestScoreText.setText("");
        } finally {
            if (databaseHelper != null) {
                databaseHelper.close();
            }
        }

        String levelLine = readLevelString(this, episodeData.levelsAsset, currentLevel);
        if (levelLine == null) {
            throw new RuntimeException(String.format(Locale.US, "Failed to load levelString for episode: %d, level: %d ", episodeNumber, currentLevel));
        }

        // The board layout starts at character 18 of the record; only the first level (index 0)
        // loads its start position from the bottom.
        String levelBoard = levelLine.substring(18);
        boolean startPositionFromBottom = (currentLevel == 0);
        bubbleBoard.engine.loadBoard(startPositionFromBottom, levelBoard);

        // The first three space-separated fields are the one-, two- and three-star scores; the US
        // parser also accepts grouping commas such as "1,500".
        String[] parameters = StringSplitter.split(levelLine, " ");
        try {
            oneStarScore = numberFormat.parse(parameters[0]).intValue();
            twoStarScore = numberFormat.parse(parameters[1]).intValue();
            threeStarScore = numberFormat.parse(parameters[2]).intValue();

            // The file values are only a base: each threshold goes through
            // StarCalculator.adjustScore with the remote config, the episode's star score type,
            // its star count and the level index, and the result replaces it.
            oneStarScore = StarCalculator.adjustScore(remoteConfig, episodeData.starScoreType, oneStarScore, 1, currentLevel);
            twoStarScore = StarCalculator.adjustScore(remoteConfig, episodeData.starScoreType, twoStarScore, 2, currentLevel);
            threeStarScore = StarCalculator.adjustScore(remoteConfig, episodeData.starScoreType, threeStarScore, 3, currentLevel);

        } catch (ParseException e) {
            throw new RuntimeException(levelLine, e);
        }

        levelText.setText(String.format(locale, "%s: %d", getString(R.string.modeTitle), currentLevel + 1));
        // The target label shows the one-star threshold, the least score that earns a star.
        scoreText.setText(String.format(locale, "%s: %d", getString(R.string.modeTower), oneStarScore));

        gamePlayMoves = new ArrayList<>();
    }

    // each level occupies a fixed number of characters, so the reader skips straight to it
    private static String readLevelString(LevelActivity activity, String assetFile, int levelNumber) {
        BufferedReader reader = null;
        // Record length the skip relies on: level index n starts n * 229 characters into the text,
        // so index 3 skips 687.
        int levelSize = 229;

        InputStream is = null;
        try {
            is = activity.getAssets().open(assetFile);
            InputStreamReader streamReader = new InputStreamReader(new GZIPInputStream(is));
            // The count is in characters after GZIP decompression and decoding, since skip is
            // called on the reader rather than the raw asset stream.
            if (levelNumber > 0) {
                streamReader.skip(levelSize * levelNumber);
            }

            // Starting one below the target makes the first readLine match, so the loop returns
            // the line right after the skip, or null when the text ends before it.
            int currentLevel = levelNumber - 1;
            String line = null;
            try {
                reader = new BufferedReader(streamReader);
                while ((line = reader.readLine()) != null) {
                    currentLevel += 1;
                    if (currentLevel == levelNumber) {
                        break;
                    }
                }
            } finally {
                // Closing the BufferedReader also closes the GZIP and asset streams beneath it;
                // the outer finally closes the asset stream again and only prints an error from
                // that.
                if (reader != null) {
                    reader.close();
                }
            }

            return line;

        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            try
            {
                if (is != null) is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // save state
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        outState.putInt("mCurrentLevel", currentLevel);

        // Moves are flattened with x at index 2i and y at 2i+1, so three moves give a six-element
        // array that onCreate turns back into a list.
        int[] gameMoves = new int[gamePlayMoves.size() << 1];
        for (int i = 0; i < gamePlayMoves.size(); ++i) {
            gameMoves[i << 1] = gamePlayMoves.get(i).x;
            gameMoves[(i << 1) + 1] = gamePlayMoves.get(i).y;
        }

        outState.putIntArray("mGamePlayMoves", gameMoves);
    }

    // lifecycle

    @Override
    public void onResume() {
        // Registered only while resumed, so a replay broadcast is handled only between here and
        // onPause.
        IntentFilter replayFilter = new IntentFilter();
        replayFilter.addAction(replayAction);
        this.registerReceiver(replayReceiver, replayFilter);

        super.onResume();
        bubbleBoard.resume();
    }

    @Override
    public void onPause() {
        // Unregistering throws if the receiver is not registered; any error is printed and ignored
        // so the pause still reaches the superclass and the board.
        try {
            unregisterReceiver(replayReceiver);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        super.onPause();
        bubbleBoard.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the board, destroys its engine and releases both the board's and the activity's
        // sound pools, nulling them so playSound and later checks skip them.
        this.bubbleBoard.pause();
        this.bubbleBoard.engine.destroy();
        if (this.bubbleBoard.soundPool != null) {
            this.bubbleBoard.soundPool.release();
            this.bubbleBoard.soundPool = null;
        }

        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }

        dialog = null;
    }

    // fields

    public static int getWinSoundId(LevelActivity activity) {
        return activity.winSoundId;
    }

    public static ArrayList<Move> getGamePlayMoves(LevelActivity activity) {
        return activity.gamePlayMoves;
    }

    // button clicks
    
    public static void logButtonClick(LevelActivity activity, String buttonName) {
        // Used by every end-screen listener; the event name and parameter key match the ones
        // onOptionsItemSelected logs inline.
        Bundle params = new Bundle();
        params.putString("button_name", buttonName);
        activity.firebaseAnalytics.logEvent("button_click", params);
    }
    
    public static void logMenuClick(LevelActivity activity, String buttonName) {
        Bundle params = new Bundle();
        params.putString("button_name", buttonName);
        activity.firebaseAnalytics.logEvent("button_click", params);
    }

    public static void logNavigationClick(LevelActivity activity, String buttonName) {
        Bundle params = new Bundle();
        params.putString("button_name", buttonName);
        activity.firebaseAnalytics.logEvent("button_click", params);
    }

    public static void logGameClick(LevelActivity activity, String buttonName) {
        Bundle params = new Bundle();
        params.putString("button_name", buttonName);
        activity.firebaseAnalytics.logEvent("button_click", params);
    }

    public static ApiClient getGoogleApiClient(LevelActivity activity) {
        // Throws IllegalStateException when the sign-in helper holds no client, so callers can
        // call isConnected on the result directly.
        SignInHelper helper = activity.signInHelper;
        if (helper.apiClient == null) {
            throw new IllegalStateException("No GoogleApiClient. Did you call setup()?");
        }
        return helper.apiClient;
    }

    public static void signIn(LevelActivity activity) {
        activity.beginSignIn();
    }

    public static void openLevelLeaderboard(LevelActivity activity) {
        activity.showLevelLeaderboard();
    }

    public static void openGameMenu(LevelActivity activity) {
        activity.finish();
    }

    public static void restartLevel(LevelActivity activity) {
        // Shows the board, reloads the same level index, then clears any pending replay and hides
        // the game-controller button that game over made visible.
        activity.showGameBoard();
        activity.loadLevel();
        activity.resetLevelState();
    }

    // what a level leaves behind that loadLevel doesn't reset
    private void resetLevelState() {
        replayMoves = null;
        levelEndView.setButtonGameControllerVisible(false);
    }

    public static void goToNextLevel(LevelActivity activity) {
        activity.showGameBoard();
        // Advances one level but clamps to the last index, so with levelCount 50 a player at index
        // 49 reloads level index 49 again.
        activity.currentLevel += 1;

        int episodeNumber = activity.getIntent().getExtras().getInt(IntentExtras.EPISODE);
        EpisodeInfo episodeData = LevelRepository.episodes.get(episodeNumber);

        if (activity.currentLevel >= episodeData.levelCount) {
            activity.currentLevel = episodeData.levelCount - 1;
        }

        activity.loadLevel();
        activity.resetLevelState();
    }
}
