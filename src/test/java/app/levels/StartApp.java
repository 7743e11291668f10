/*
 * Drives the level app from a JUnit test under Robolectric and prints what the player would see.
 * The launcher activity is built first and the text of each of its buttons is printed. The test
 * then clicks one episode's button and builds the level activity from the intent that click
 * started. It feeds in the taps from the `taps` property, printing the header texts, the board
 * grid and any level-end panel after each step. The main looper is advanced after each step so
 * that posted work runs before the screen is read.
 */
package app.levels;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// The start: mvn -q test -Dtest=StartApp -Depisode=0 -Dtaps="0,14 1,14"
// opens the launcher, enters the episode, taps the board cells (column,row) and prints the screen after each step.
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        GameMenuActivity menu = Robolectric.buildActivity(GameMenuActivity.class).setup().get();
        // Each launcher child is cast to TextView, so a child of any other view type throws
        // ClassCastException here.
        for (int i = 0; i < launcher(menu).getChildCount(); ++i) {
            System.out.println("launcher button: " + ((TextView) launcher(menu).getChildAt(i)).getText());
        }
        // Integer.getInteger gives 0 when the episode property is missing or not a number.
        LevelActivity activity = enter(menu, Integer.getInteger("episode", 0)).get();
        System.out.println(screen(activity));
        // An unset or blank property splits to a single empty string, which the check below skips.
        for (String tap : System.getProperty("taps", "").trim().split("\\s+")) {
            if (!tap.isEmpty()) {
                tap(activity, tap);
                System.out.println("after tap " + tap + ":" + screen(activity));
            }
        }
        System.out.println("analytics events: " + FirebaseAnalytics.getInstance(activity).eventNames);
    }

    static ViewGroup launcher(GameMenuActivity menu) {
        // The launcher is the first child of the content frame, which is the root of the menu's
        // layout.
        return (ViewGroup) ((ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0);
    }

    // clicks the episode's button in the launcher and starts the activity it asks for
    static ActivityController<LevelActivity> enter(GameMenuActivity menu, int episode) {
        launcher(menu).getChildAt(episode).performClick();
        ActivityController<LevelActivity> controller =
                Robolectric.buildActivity(LevelActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
        idle(100);
        return controller;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // a tap on the cell "column,row"
    static void tap(LevelActivity activity, String cell) {
        View board = activity.findViewById(R.id.bubbleBoard);
        // Integer division, then the smaller side wins. If width/COLUMNS is 100 and height/ROWS is
        // 120, size is 100, so cell 0,14 is hit at (50, 1450).
        int size = Math.min(board.getWidth() / BubbleBoardView.COLUMNS, board.getHeight() / BubbleBoardView.ROWS);
        float x = (Integer.parseInt(cell.split(",")[0]) + 0.5f) * size;
        float y = (Integer.parseInt(cell.split(",")[1]) + 0.5f) * size;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same time and point make a tap rather than a drag.
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // Two seconds of looper time let delayed work from the tap finish before the screen is
        // read.
        idle(2000);
    }

    static String text(LevelActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String screen(LevelActivity activity) {
        StringBuilder screen = new StringBuilder();
        for (int id : new int[] { R.id.levelText, R.id.scoreText, R.id.bestScoreText, R.id.movesText }) {
            screen.append(" | ").append(text(activity, id));
        }
        BubbleBoardView board = activity.findViewById(R.id.bubbleBoard);
        for (int row = 0; row < BubbleBoardView.ROWS; ++row) {
            screen.append(String.format("\n  %2d ", row));
            for (int column = 0; column < BubbleBoardView.COLUMNS; ++column) {
                // Cells are stored column by column, so cell (column, row) is at column*ROWS+row.
                // Values 0 to 5 map to ".RBGYP", and any other value throws.
                screen.append(".RBGYP".charAt(board.engine.cells[column * BubbleBoardView.ROWS + row]));
            }
        }
        LevelEndView end = activity.findViewById(R.id.levelEndView);
        if (end.getVisibility() == View.VISIBLE) {
            screen.append("\n  level end:");
            for (TextView label : new TextView[] { end.scoreLabel, end.targetLabel, end.infoLabel }) {
                // Hidden labels add nothing, so only the texts the player can see are printed.
                screen.append(label.getVisibility() == View.VISIBLE ? " " + label.getText() : "");
            }
            screen.append(" stars ").append(stars(end.starsView)).append(" [").append(end.actionButton.getText()).append("]");
        }
        return screen.toString();
    }

    static int stars(ViewGroup starsView) {
        int stars = 0;
        // A hidden stars view counts as 0 stars. Otherwise the view must have at least three
        // ImageView children.
        for (int i = 0; i < 3 && starsView.getVisibility() == View.VISIBLE; ++i) {
            ImageView star = (ImageView) starsView.getChildAt(i);
            // A star counts when its drawable was created from star_on.
            stars += shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.star_on ? 1 : 0;
        }
        return stars;
    }
}
