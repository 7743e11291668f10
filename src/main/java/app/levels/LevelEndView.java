/*
 * Builds in code a vertical stack of three labels, a star row, a marker label and three buttons.
 * The action button has no fixed job: on each click it compares its current text with the retry
 * and next-level strings and calls the matching stored listener, falling back to the menu
 * listener. The menu and leaderboard buttons get their listeners directly, so callers set the
 * action text and the listeners before the view is used.
 */
package app.levels;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

// the end of a level: its result, and buttons for what comes next
public class LevelEndView extends LinearLayout {
    final TextView scoreLabel;
    final TextView targetLabel;
    final TextView infoLabel;
    final StarAnimationView starsView;
    final TextView nextLevelView;
    final Button actionButton;
    private final Button menuButton;
    private final Button gameControllerButton;
    private View.OnClickListener nextListener;
    private View.OnClickListener retryListener;
    private View.OnClickListener menuListener;

    public LevelEndView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        scoreLabel = addLabel(context);
        targetLabel = addLabel(context);
        infoLabel = addLabel(context);
        starsView = new StarAnimationView(context);
        addView(starsView);
        nextLevelView = addLabel(context);
        nextLevelView.setText("\u25b6");
        actionButton = new Button(context);
        addView(actionButton);
        menuButton = new Button(context);
        menuButton.setText(R.string.menu);
        addView(menuButton);
        gameControllerButton = new Button(context);
        gameControllerButton.setText(R.string.leaderboard);
        addView(gameControllerButton);

        // the action button does what its text says
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                CharSequence action = actionButton.getText();
                View.OnClickListener listener = menuListener;
                // Any other text, empty included, is treated as the menu action.
                if (action.equals(getContext().getString(R.string.levelRetry))) {
                    listener = retryListener;
                } else if (action.equals(getContext().getString(R.string.nextLevel))) {
                    listener = nextListener;
                }
                // A listener that was never set makes the tap do nothing.
                if (listener != null) {
                    listener.onClick(view);
                }
            }
        });
    }

    private TextView addLabel(Context context) {
        TextView label = new TextView(context);
        label.setTextColor(Color.WHITE);
        label.setTextSize(18);
        addView(label);
        return label;
    }

    /**
     * null hides the label; an empty string still shows it, empty.
     */
    static void setTextViewOrHide(TextView view, String text) {
        view.setText(text);
        view.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    void showStars(int stars, boolean wins) {
        // Made visible first, so stars hidden for an earlier result show again.
        starsView.setVisibility(View.VISIBLE);
        starsView.start(stars);
    }

    void setOnStarAnimationEndListener(StarAnimationView.StarAnimationListener listener) {
        starsView.setOnStarAnimationEndListener(listener);
    }

    void setButtonGameControllerVisible(boolean visible) {
        gameControllerButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    void setOnButtonNextClickListener(View.OnClickListener listener) {
        nextListener = listener;
    }

    void setOnButtonRetryClickListener(View.OnClickListener listener) {
        retryListener = listener;
    }

    void setOnButtonMenuClickListener(View.OnClickListener listener) {
        menuListener = listener;
        // The menu listener is kept too, as the action button's fallback.
        menuButton.setOnClickListener(listener);
    }

    /**
     * Unlike the other listeners, this one isn't kept.
     */
    void setOnButtonGameControllerClickListener(View.OnClickListener listener) {
        gameControllerButton.setOnClickListener(listener);
    }
}
