/*
 * A vertical panel of a star row above four buttons, built in code. Clicks are matched to buttons
 * by identity and handed to a LevelOverListener, which forwards each to LevelActivity's static
 * helpers; setGameOver chooses whether the stars and the next button show, and showStars restarts
 * the star animation.
 */
package app.levels;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

// the second end-of-level view; the caller puts its text into R.id.gameOverContentView
public class GameOverView extends LinearLayout implements View.OnClickListener {
    static class LevelOverListener {
        private final LevelActivity activity;

        LevelOverListener(LevelActivity activity) {
            this.activity = activity;
        }

        void onNextLevel() {
            LevelActivity.goToNextLevel(activity);
        }

        void onRetry() {
            LevelActivity.restartLevel(activity);
        }

        void onMenu() {
            LevelActivity.openGameMenu(activity);
        }

        void onLeaderboard() {
            // A connected games client opens the level's leaderboard; otherwise sign-in starts, so
            // a signed-out player taps twice.
            if (LevelActivity.getGoogleApiClient(activity).isConnected()) {
                LevelActivity.openLevelLeaderboard(activity);
            } else {
                LevelActivity.signIn(activity);
            }
        }
    }

    private final StarAnimationView starsView;
    private final Button nextButton;
    private final Button retryButton;
    private final Button menuButton;
    private final Button leaderboardButton;
    private LevelOverListener listener;

    public GameOverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Alpha 0xe6 of 0xff leaves the dark background about 90 percent opaque.
        setBackgroundColor(0xe6202040);
        starsView = new StarAnimationView(context);
        addView(starsView);
        nextButton = addButton(context, R.string.nextLevel);
        retryButton = addButton(context, R.string.levelRetry);
        menuButton = addButton(context, R.string.menu);
        leaderboardButton = addButton(context, R.string.leaderboard);
    }

    /**
     * Buttons stack below the stars in the order added, and all four share this view as their
     * click listener.
     */
    private Button addButton(Context context, int textResId) {
        Button button = new Button(context);
        button.setText(textResId);
        button.setOnClickListener(this);
        addView(button);
        return button;
    }

    // the last argument is 0 at every call and changes nothing
    void setGameOver(boolean levelCompleted, boolean wins, boolean isLastLevel, int unused) {
        // Stars show only for a completed level, and the next button only when a completed level
        // isn't the episode's last.
        starsView.setVisibility(levelCompleted ? View.VISIBLE : View.GONE);
        nextButton.setVisibility(levelCompleted && !isLastLevel ? View.VISIBLE : View.GONE);
    }

    void showStars(int stars, boolean wins) {
        starsView.start(stars);
    }

    void setLeaderboardButtonVisibility(int visibility) {
        leaderboardButton.setVisibility(visibility);
    }

    void setLevelOverViewListener(LevelOverListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // Clicks before setLevelOverViewListener are ignored.
        if (listener == null) {
            return;
        }
        // Comparing views by reference keeps the routing independent of button text and language.
        if (view == nextButton) {
            listener.onNextLevel();
        } else if (view == retryButton) {
            listener.onRetry();
        } else if (view == menuButton) {
            listener.onMenu();
        } else if (view == leaderboardButton) {
            listener.onLeaderboard();
        }
    }
}
