/*
 * Robolectric tests that play the app through its screens. Each test enters episode 0 at level 1
 * from the launcher, plays taps given as "x,y" board coordinates, and checks labels, board cells,
 * saved bests, the two end-of-level views, sounds, analytics, settings, games-service calls,
 * replays and recreation. Remote config values are cleared after each test so a flag set in one
 * doesn't carry over.
 */
package app.levels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.SoundPool;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LevelActivityTest {
    // level 1 is rows of one colour: popping the rows between the red ones, then the red ones, scores
    // 7 * 14 * 13 + 112 * 111 = 13706 (three stars); the bottom row 15 times, 15 * 14 * 13 = 2730 (no star)
    private static final String THREE_STARS = "0,13 0,12 0,11 0,10 0,9 0,8 0,7 0,14";
    /**
     * trim() drops the leading space that repeat() leaves, so split(" ") in play() yields no empty
     * first tap.
     */
    private static final String NO_STAR = " 0,14".repeat(15).trim();

    private ActivityController<LevelActivity> controller;
    private LevelActivity activity;

    @Before
    public void enterFirstEpisode() {
        controller = StartApp.enter(Robolectric.buildActivity(GameMenuActivity.class).setup().get(), 0);
        activity = controller.get();
    }

    @After
    public void clearRemoteConfig() {
        // getInstance() hands back one shared object, so values put in one test would reach the
        // next.
        FirebaseRemoteConfig.getInstance().values.clear();
    }

    private void open(int level) {
        // A new activity for the given level index replaces the current one in controller and
        // activity.
        controller = Robolectric.buildActivity(LevelActivity.class, new Intent(activity, LevelActivity.class)
                .putExtra(IntentExtras.EPISODE, 0).putExtra(IntentExtras.LEVEL, level)).setup();
        activity = controller.get();
    }

    private void play(String taps) {
        for (String tap : taps.split(" ")) {
            StartApp.tap(activity, tap);
        }
    }

    private String text(int id) {
        return StartApp.text(activity, id);
    }

    private String board() {
        return Arrays.toString(((BubbleBoardView) activity.findViewById(R.id.bubbleBoard)).engine.cells);
    }

    /**
     * Matches any TextView child, Button included, by its text and clicks every match.
     */
    private static void click(int viewId, LevelActivity activity, String text) {
        ViewGroup group = activity.findViewById(viewId);
        for (int i = 0; i < group.getChildCount(); ++i) {
            if (group.getChildAt(i) instanceof TextView && ((TextView) group.getChildAt(i)).getText().toString().equals(text)) {
                group.getChildAt(i).performClick();
            }
        }
    }

    private Intent started() {
        // Takes the next started intent off Robolectric's queue, so null means nothing has started
        // since the last look.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launcherOpensAnEpisodeOnItsFirstLevel() {
        GameMenuActivity menu = Robolectric.buildActivity(GameMenuActivity.class).setup().get();
        // LevelRepository holds two episodes, so the launcher has two buttons.
        assertEquals(2, StartApp.launcher(menu).getChildCount());
        activity = StartApp.enter(menu, 1).get();
        assertEquals(1, activity.getIntent().getIntExtra(IntentExtras.EPISODE, -1));
        assertEquals("Level: 1", text(R.id.levelText));
    }

    @Test
    public void levelShowsItsTextsAndThenItsBestScore() {
        assertEquals("Target: 4298", text(R.id.scoreText));
        // No best yet, so the label is empty.
        assertEquals("", text(R.id.bestScoreText));
        assertEquals("0", text(R.id.movesText));
        play(THREE_STARS);
        // Reopening the level shows the best just earned.
        open(0);
        assertEquals("Best: 13706", text(R.id.bestScoreText));
        play(NO_STAR);
        shadowOf(activity).clickMenuItem(R.id.newGameMenuItem);
        // A worse finish, 2730, doesn't replace the best.
        assertEquals("Best: 13706", text(R.id.bestScoreText));
    }

    @Test
    public void tapPopsAGroupOfTwoOrMoreOnly() {
        open(1);
        String before = board();
        play("0,0");
        // 0,0 isn't in a group of two or more, so nothing changes.
        assertEquals(before, board());
        play("1,1");
        assertEquals("1", text(R.id.movesText));
        Move move = LevelActivity.getGamePlayMoves(activity).get(0);
        // The move keeps the tapped coordinates.
        assertEquals("1,1", move.x + "," + move.y);
        String popped = board();
        play("1,0");
        assertEquals(popped, board());
    }

    @Test
    public void undoTakesBackTheLastMoveAndItsScore() {
        String before = board();
        play("0,13");
        activity.findViewById(R.id.undoButton).performClick();
        // The clock moves 100 ms, two of the board's 50 ms ticks.
        StartApp.idle(100);
        assertEquals("0", text(R.id.movesText));
        assertEquals(before, board());
        // Undo also drops the recorded move.
        assertTrue(LevelActivity.getGamePlayMoves(activity).isEmpty());
        play(NO_STAR);
        LevelEndView end = activity.findViewById(R.id.levelEndView);
        // 2730 is below the 4298 target, so the action button reads Retry and no stars show.
        assertEquals("Score: 2730 Target: 4298 Retry", end.scoreLabel.getText() + " " + end.targetLabel.getText() + " " + end.actionButton.getText());
        assertEquals(View.GONE, end.starsView.getVisibility());
        // The Retry text routes the action click to the retry listener, which hides the view and
        // resets the count.
        end.actionButton.performClick();
        assertEquals(View.GONE, end.getVisibility());
        assertEquals("0", text(R.id.movesText));
    }

    @Test
    public void clearedLevelCountsStarsAndReports() throws Exception {
        play(THREE_STARS);
        LevelEndView end = activity.findViewById(R.id.levelEndView);
        assertEquals(3, StartApp.stars(end.starsView));
        assertEquals("Next level", end.actionButton.getText().toString());
        // soundPool is private in LevelActivity, hence the reflection.
        Field soundPool = LevelActivity.class.getDeclaredField("soundPool");
        soundPool.setAccessible(true);
        assertTrue(shadowOf((SoundPool) soundPool.get(activity)).wasResourcePlayed(R.raw.win));
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(activity);
        int event = analytics.eventNames.lastIndexOf("game_over_win_data");
        // Each coordinate is one base-36 character: taps 0,13 0,12 ... 0,7 0,14 become 0d 0c 0b 0a
        // 09 08 07 0e.
        assertEquals("0d0c0b0a0908070e", analytics.eventParams.get(event).getString("moves_0"));
    }

    @Test
    public void levelEndButtonsLeadOn() {
        play(THREE_STARS);
        // The first Leaderboard click starts nothing; the second starts the leaderboard for
        // episode 0.
        click(R.id.levelEndView, activity, "Leaderboard");
        assertNull(started());
        click(R.id.levelEndView, activity, "Leaderboard");
        assertEquals("leaderboard_ice", started().getStringExtra("leaderboardId"));
        click(R.id.levelEndView, activity, "Menu");
        // Menu finishes the activity; the same instance still handles the next click.
        assertTrue(activity.isFinishing());
        click(R.id.levelEndView, activity, "Next level");
        assertEquals("Level: 2 Target: 938", text(R.id.levelText) + " " + text(R.id.scoreText));
    }

    @Test
    public void secondGameOverViewHasTheSameActions() {
        // This flag makes the level end show the GameOverView and keep the LevelEndView hidden.
        FirebaseRemoteConfig.getInstance().values.put("ui_use_game_over_2_view", "true");
        play(THREE_STARS);
        assertEquals(View.GONE, activity.findViewById(R.id.levelEndView).getVisibility());
        click(R.id.gameOverView, activity, "Leaderboard");
        click(R.id.gameOverView, activity, "Leaderboard");
        assertEquals(GamesApi.ACTION_LEADERBOARD, started().getAction());
        click(R.id.gameOverView, activity, "Retry");
        assertEquals(View.GONE, activity.findViewById(R.id.gameOverView).getVisibility());
        // Retry restored the board, so the same taps clear it again.
        play(THREE_STARS);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gameOverView).getVisibility());
        click(R.id.gameOverView, activity, "Menu");
        assertTrue(activity.isFinishing());
        click(R.id.gameOverView, activity, "Next level");
        assertEquals("Level: 2", text(R.id.levelText));
    }

    @Test
    public void optionsMenuItemsDoTheirWork() {
        shadowOf(activity).clickMenuItem(R.id.settingsMenuItem);
        // The settings intent carries setting type 1.
        assertEquals(1, started().getIntExtra("EXTRA_PARAM_GAME_SETTING_TYPE", 0));
        play("0,14");
        shadowOf(activity).clickMenuItem(R.id.newGameMenuItem);
        assertEquals("0", text(R.id.movesText));
        shadowOf(activity).clickMenuItem(R.id.achievementsMenuItem);
        // As with the leaderboard, the first Achievements click starts nothing and the second
        // opens them.
        assertNull(started());
        shadowOf(activity).clickMenuItem(R.id.achievementsMenuItem);
        assertEquals(GamesApi.ACTION_ACHIEVEMENTS, started().getAction());
        shadowOf(activity).clickMenuItem(R.id.leaderboardMenuItem);
        assertEquals(GamesApi.ACTION_LEADERBOARD, started().getAction());
    }

    @Test
    public void settingsApplyToTheBoardAndStay() {
        shadowOf(activity).clickMenuItem(R.id.settingsMenuItem);
        Intent intent = started();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ViewGroup boxes = (ViewGroup) ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < boxes.getChildCount(); ++i) {
            // Each box flips once: sound from on to off, colour-blind mode and hints from off to
            // on, given the defaults.
            boxes.getChildAt(i).performClick();
        }
        // The settings result reaches the level, whose board then has both flags and makes no pop
        // sound.
        shadowOf(activity).receiveResult(intent, android.app.Activity.RESULT_OK, null);
        BubbleBoardView board = activity.findViewById(R.id.bubbleBoard);
        assertTrue(board.colorBlindMode && board.hintsEnabled);
        play("0,14");
        assertFalse(shadowOf(board.soundPool).wasResourcePlayed(R.raw.pop));
        // A new activity reads the same saved choices.
        open(0);
        board = activity.findViewById(R.id.bubbleBoard);
        assertTrue(board.colorBlindMode && board.hintsEnabled && !GameSettings.instance.soundEnabled);
    }

    @Test
    public void signedInLevelEndSubmitsUnlocksAndShowsProgress() {
        // A Leaderboard click before play; the level then ends signed in, as the submitted score
        // shows.
        shadowOf(activity).clickMenuItem(R.id.leaderboardMenuItem);
        play(THREE_STARS);
        ApiClient client = LevelActivity.getGoogleApiClient(activity);
        // The submitted score is the cleared score, 13706.
        assertEquals(Long.valueOf(13706), client.leaderboardScores.get("leaderboard_ice"));
        assertTrue(client.unlockedAchievements.contains("achievement_three_star_general"));
        assertFalse(client.unlockedAchievements.contains("achievement_on_the_rocks"));
        // The progress dialog shows the episode name and 1 of its 50 levels completed.
        assertEquals("Ice (1/50)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private void replay(String level) {
        activity.sendBroadcast(new Intent(LevelActivity.replayAction).putExtra("level", level));
        // 5000 ms leaves room for eight moves at the board's 400 ms replay spacing, 3200 ms in
        // all.
        StartApp.idle(5000);
    }

    @Test
    public void replayBroadcastPlaysItsLevelAndIgnoresMalformedOnes() {
        play("0,14");
        // Each differs from a well-formed "episode-level-moves" string in one part: three move
        // characters don't make whole x,y pairs, x isn't a level, level 51 is past the episode's
        // 50, episode 7 isn't in LevelRepository, and "0-1" has no moves.
        for (String malformed : new String[] { "0-1-0d0", "0-x-0d", "0-51-0d", "7-1-0d", "0-1" }) {
            replay(malformed);
        }
        // Still one move: none of them replayed or restarted the level.
        assertEquals("1", text(R.id.movesText));
        replay("0-1-0d0c0b0a0908070e");
        // Sixteen move characters make eight taps.
        assertEquals(8, LevelActivity.getGamePlayMoves(activity).size());
        assertEquals(3, StartApp.stars(((LevelEndView) activity.findViewById(R.id.levelEndView)).starsView));
        replay("1-2-00");
        // 1-2-00 switches to episode 1, level 2, whose target is 488.
        assertEquals("Target: 488", text(R.id.scoreText));
    }

    @Test
    public void recreatedActivityKeepsLevelBoardAndMoves() {
        open(1);
        play("1,1");
        String board = board();
        // recreate() goes through saving and restoring instance state.
        controller.recreate();
        activity = controller.get();
        assertEquals("Level: 2 1", text(R.id.levelText) + " " + text(R.id.movesText));
        assertEquals(board, board());
        assertEquals(1, LevelActivity.getGamePlayMoves(activity).size());
    }
}
