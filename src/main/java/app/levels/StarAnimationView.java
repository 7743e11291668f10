/*
 * start() shows every star off, then posts nextStar, which lights one more star every 400 ms and
 * reposts itself until the count is reached, then tells the end listener. For start(2): none lit,
 * one at 400 ms, two at 800 ms, then the callback.
 */
package app.levels;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

// three stars that light up one after another, as many as were won
public class StarAnimationView extends LinearLayout {
    interface StarAnimationListener {
        void onStarAnimationEnd();
    }

    private static final long STAR_DELAY_MS = 400;

    private StarAnimationListener listener;
    private int stars;
    private int shownStars;

    private final Runnable nextStar = new Runnable() {
        @Override
        public void run() {
            shownStars++;
            showStars();
            if (shownStars < stars) {
                postDelayed(this, STAR_DELAY_MS);
            } else if (listener != null) {
                listener.onStarAnimationEnd();
            }
        }
    };

    public StarAnimationView(Context context) {
        super(context);
        // Three fixed 40 dp images; a count above 3 lights all three.
        for (int i = 0; i < 3; ++i) {
            addView(new ImageView(context), new LayoutParams(ScreenHelper.dp(40), ScreenHelper.dp(40)));
        }
    }

    void setOnStarAnimationEndListener(StarAnimationListener listener) {
        this.listener = listener;
    }

    void start(int stars) {
        // Cancels a chain still running from an earlier start.
        removeCallbacks(nextStar);
        this.stars = stars;
        shownStars = 0;
        showStars();
        postDelayed(nextStar, STAR_DELAY_MS);
    }

    private void showStars() {
        for (int i = 0; i < getChildCount(); ++i) {
            ((ImageView) getChildAt(i)).setImageResource(i < shownStars ? R.drawable.star_on : R.drawable.star_off);
        }
    }
}
