package app.levels;

import android.app.Activity;
import android.app.AlertDialog;

final class ScoreDialog {
    // the player's progress in each episode, as the caller wrote it
    static void show(Activity activity, ApiClient client, boolean cancelable, DatabaseHelper databaseHelper, String text) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.progress)
                .setMessage(text)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
