/*
 * Loads GameSettings and builds one check box per flag, each starting from the loaded value. A
 * change is written at once to the preferences file under the box's key; GameSettings.instance is
 * left as it was, so other screens see the change only after calling load() again.
 */
package app.levels;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

// sound, colour-blind mode and hints, each a check box kept in the app's preferences
public class SettingsActivity extends Activity {
    private LinearLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GameSettings.instance.load(this);
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        addCheckBox(R.string.sound, GameSettings.SOUND, GameSettings.instance.soundEnabled);
        addCheckBox(R.string.color_blind_mode, GameSettings.COLOR_BLIND, GameSettings.instance.colorBlindMode);
        addCheckBox(R.string.hints, GameSettings.HINTS, GameSettings.instance.hintsEnabled);
        setContentView(layout);
    }

    /**
     * key is final so the listener can capture it.
     */
    private void addCheckBox(int textResId, final String key, boolean checked) {
        CheckBox checkBox = new CheckBox(this);
        checkBox.setText(textResId);
        checkBox.setChecked(checked);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // apply() saves in the background and doesn't report failure.
                getSharedPreferences(GameSettings.PREFERENCES, MODE_PRIVATE).edit().putBoolean(key, isChecked).apply();
            }
        });
        layout.addView(checkBox);
    }
}
