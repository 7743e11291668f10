package app.levels;

import android.app.Activity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public abstract class BaseGameActivity extends Activity {
    protected SignInHelper signInHelper;
    protected FirebaseAnalytics firebaseAnalytics;
    protected FirebaseRemoteConfig remoteConfig;

    // the analytics object is one per application, so this is the one a subclass gets from getInstance too
    protected void setupGameServices() {
        firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        remoteConfig = FirebaseRemoteConfig.getInstance();
        signInHelper = new SignInHelper(new ApiClient());
    }

    protected void beginSignIn() {
        signInHelper.apiClient.connect();
    }
}
