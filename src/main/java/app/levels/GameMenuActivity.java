/*
 * Builds the launcher in code, reading LevelRepository.episodes in ascending key order through
 * valueAt, and starts LevelActivity with the chosen episode id and a level index as extras.
 */
package app.levels;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

// the launcher: one button per episode, each opening its first level
public class GameMenuActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < LevelRepository.episodes.size(); ++i) {
            // final so each button's click listener captures its own episode.
            final EpisodeInfo episode = LevelRepository.episodes.valueAt(i);
            Button button = new Button(this);
            button.setText(episode.nameResId);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    Intent intent = new Intent(GameMenuActivity.this, LevelActivity.class);
                    intent.putExtra(IntentExtras.EPISODE, episode.id);
                    // Level indices start at 0; LevelActivity shows index 0 as "Level: 1".
                    intent.putExtra(IntentExtras.LEVEL, 0);
                    startActivity(intent);
                }
            });
            layout.addView(button);
        }
        setContentView(layout);
    }
}
