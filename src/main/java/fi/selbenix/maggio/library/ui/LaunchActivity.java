/*
 * Shows a splash layout with a launch progress bar and starts the library activity at most once.
 * It starts only after the standalone state reports AppState.Ok, no external login is pending and
 * no blocking alert has been shown. onCreate wires the views, subscribes to launch steps and state
 * changes, and then branches into a JWT alert, a missing SD card alert or the normal start path.
 * onCreate, onResume, state changes and login completion all call startLibraryActivity, whose
 * flags make repeat calls harmless.
 */
package fi.selbenix.maggio.library.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.jakewharton.processphoenix.ProcessPhoenix;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.StorageOption;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.maggio.library.AppLaunchLogForwarder;
import fi.selbenix.maggio.library.AppState;
import fi.selbenix.maggio.library.AppUtils;
import fi.selbenix.maggio.library.DebugMode;
import fi.selbenix.maggio.library.LaunchCompletedSteps;
import fi.selbenix.maggio.library.LaunchError;
import fi.selbenix.maggio.library.Provider;
import fi.selbenix.maggio.library.StandaloneState;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.login.authentication.ExternalUrlLoginHandler;
import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.rxjava.disposables.CompositeDisposable;

import kotlin.Unit;

/**
 * Application launch activity.
 * <p>
 * The main job of this activity is to add a layer of indirection to defer books library activity
 * start until {@link AppState.Ok} has been received from {@link StandaloneState}.
 */
@SuppressLint("CustomSplashScreen")
public class LaunchActivity extends AppCompatActivity {

    /**
     * Shows the error text set by onAppInitializationFailed; it stays null until onCreate finds
     * the view, which the assertion there checks.
     */
    private TextView mConnectionErrorLabel;
    /**
     * Its max is the number of LaunchCompletedSteps entries, and it only ever advances (see
     * onStepCompleted).
     */
    private ProgressBar mLaunchProgressBar;
    private final LocaleContext mLocaleContext = Provider.INSTANCE.getStatic().getLocaleContext();

    private final StandaloneState mStandaloneState = Provider.INSTANCE.getStatic().getStandaloneState();
    private final UserProfile mUserProfile = Provider.INSTANCE.getStatic().getUserProfile();
    private final AppLaunchLogForwarder mAppLaunchLogForwarder = Provider.INSTANCE.getStatic().getAppLaunchLogForwarder();
    /**
     * Holds the launch step and state subscriptions. It is disposed both when the library activity
     * starts and in onDestroy, which stops those callbacks.
     */
    private final CompositeDisposable mDisposeBag = new CompositeDisposable();

    /**
     * Set just before the library activity is started, so every later call to startLibraryActivity
     * returns at once.
     */
    private boolean mLibraryActivityStarted = false;
    /**
     * Set when the JWT or missing SD card alert is shown, and never cleared, so this instance
     * never starts the library.
     */
    private boolean mShouldNotStartApp = false;
    /**
     * True while checkLoginIntent reports a pending login intent; onExternalLoginComplete clears
     * it.
     */
    private boolean mWaitForLogin = false;
    /**
     * Created in onCreate before the state subscription, because onAppReadyToLaunch dereferences
     * it.
     */
    private ExternalUrlLoginHandler mExternalUrlLoginHandler;

    private void startLibraryActivity() {
        startLibraryActivity(false);
    }


    /**
     * Any set flag, a state other than AppState.Ok, or a ProcessPhoenix process blocks the start.
     * On success, mLibraryActivityStarted is set before the subscriptions are disposed, so a
     * re-entrant call returns early. fromExternalLogin is handed to intentWithExtras. Example:
     * onResume while the state is not yet Ok returns at the state check, and the next Ok emission
     * retries.
     */
    private void startLibraryActivity(Boolean fromExternalLogin) {
        if (mWaitForLogin || mLibraryActivityStarted || mShouldNotStartApp) {
            return;
        }

        if (!(mStandaloneState.getState().getValue() instanceof AppState.Ok)) {
            return;
        }

        if (ProcessPhoenix.isPhoenixProcess(this)) {
            return;
        }

        mLibraryActivityStarted = true;
        mDisposeBag.dispose();
        startActivity(LaunchIntentHandlerKt.intentWithExtras(this, getIntent(), mUserProfile.getAppConfig(), fromExternalLogin));
        finish();
    }

    /**
     * Static entry used by the Function1 adapter with classId 0; it forwards to
     * onExternalLoginComplete and returns that result.
     */
    public static Unit startFromExternalLogin(LaunchActivity activity, Boolean fromIntentHandlerOrOnCreate) {
        return activity.onExternalLoginComplete(fromIntentHandlerOrOnCreate);
    }

    private void hideActionBar() {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.hide();
        }
    }

    /**
     * Clears the login wait and retries the start, marked as coming from external login; the state
     * and other guards still apply. It returns null in place of a Unit value for the callback.
     */
    private Unit onExternalLoginComplete(Boolean fromIntentHandlerOrOnCreate) {
        mWaitForLogin = false;
        startLibraryActivity(true);
        Log.info("start from external login");
        return null;
    }

    /**
     * The update is posted with runOnUiThread because the bar is a view. Progress only grows: if
     * steps 3 and then 2 arrive, the bar stays at 3.
     */
    private void onStepCompleted(int step) {
        Assertions.assertTrue(mLaunchProgressBar != null);
        runOnUiThread(() -> {
            if (mLaunchProgressBar.getProgress() < step) {
                mLaunchProgressBar.setProgress(step, true);
            }
        });
    }


    public static void setStorageLocationToInternal(UserProfile userProfile, Activity activity) {
        SettingsPageInteractor.setStorageLocation(userProfile, StorageOption.INTERNAL, activity);
    }

    /**
     * Returns true only when this activity is not the task root and was started by a launcher MAIN
     * intent; any other intent returns false.
     */
    private boolean shouldPreventLibraryActivityStart() {
        if (!isTaskRoot()) {
            // A launcher start of an activity that is not the task root: the app already has a
            // task, so no new library activity is started.
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(intentAction)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Both the button and a cancel restart the app; mShouldNotStartApp is already set, so this
     * instance never starts the library.
     */
    private static void showJwtReceivedAlert(Activity activity, LocaleContext localeContext) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String mainTitle = localeContext.getString(R.string.ui_jwt_received_alert_message);
        builder.setMessage(mainTitle);

        builder.setPositiveButton(localeContext.getString(R.string.ui_jwt_received_alert_button), (dialogInterface, i) -> {
            AppUtils.INSTANCE.restartApp(activity);
        });

        builder.setOnCancelListener((dialogInterface) -> {
            AppUtils.INSTANCE.restartApp(activity);
        });
        builder.create().show();
    }

    /**
     * Confirming and cancelling both set storage to internal; mShouldNotStartApp stays true, so
     * this instance still does not start the library.
     */
    private static void showStorageLocationChangeAlert(UserProfile userProfile, Activity activity, LocaleContext localeContext) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String mainTitle = localeContext.getString(R.string.ui_data_storage_missing_sd_alert_title);
        builder.setTitle(mainTitle);
        builder.setMessage(localeContext.getString(R.string.ui_data_storage_missing_sd_alert_message));

        builder.setPositiveButton(localeContext.getString(R.string.ui_neutral_button_title), (dialogInterface, i) -> {
            LaunchActivity.setStorageLocationToInternal(userProfile, activity);
        });

        builder.setOnCancelListener((dialogInterface) -> {
            LaunchActivity.setStorageLocationToInternal(userProfile, activity);
        });
        builder.create().show();
    }

    public void onAppInitializationFailed(String errorCode) {
        // Shows the error code of a failed app initialization.
        Assertions.assertTrue(mConnectionErrorLabel != null);
        // Example: a RecoverableError with a null code shows the code of LaunchError.UNKNOWN in
        // the message.
        if (errorCode == null) {
            errorCode = LaunchError.UNKNOWN.getCode();
        }
        mConnectionErrorLabel.setText(mLocaleContext.getString(R.string.ui_error_loading_app_data, errorCode));
    }

    public void onAppReadyToLaunch() {
        // Called when the standalone state is AppState.Ok.
        mWaitForLogin = mExternalUrlLoginHandler.checkLoginIntent(getIntent());
        // If a login intent is pending, this call returns early and onExternalLoginComplete
        // retries later.
        startLibraryActivity();
    }

    /**
     * Dispatches each emitted state: Ok tries to launch, RecoverableError shows its code, and any
     * other state is only logged.
     */
    public void onAppStateChanged(AppState appState) {
        if (appState instanceof AppState.Ok) {
            onAppReadyToLaunch();
        } else if (appState instanceof AppState.RecoverableError) {
            AppState.RecoverableError recoverableError = (AppState.RecoverableError) appState;
            onAppInitializationFailed(recoverableError.getErrorCode());
        } else {
            Log.debug("Ignoring state: " + appState);
        }
    }

    @SuppressLint("DiscouragedApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // In a ProcessPhoenix process, nothing else is set up: no layout, no subscriptions and no
        // login handler.
        if (ProcessPhoenix.isPhoenixProcess(this)) {
            return;
        }

        // Optional branding resources are looked up by name; getIdentifier returns 0 when the
        // resource is absent, which selects the default launch layout.
        int appLaunchImage = LaunchActivity.this.getResources()
                .getIdentifier("m_splash_screen_logo", "drawable", LaunchActivity.this
                        .getPackageName());
        if (appLaunchImage != 0) {
            setContentView(R.layout.m_custom_activity_launch);

            AppCompatImageView mImageView = findViewById(R.id.m_splash_logo_image_view);
            View backgroundView = findViewById(R.id.m_splash_background_view);
            int colorId =
                    getResources().getIdentifier("m_splash_screen_background_color", "color",
                            this
                                    .getPackageName());
            // The background color is optional as well; without it, the custom layout keeps its
            // own background.
            if (colorId != 0) {
                backgroundView.setBackgroundColor(ContextCompat.getColor(this, colorId));
            }
            mImageView.setImageDrawable(ContextCompat.getDrawable(this, appLaunchImage));
        } else {
            setContentView(R.layout.m_activity_launch);
        }

        // Checked after setContentView but before the views are wired, so a duplicate launcher
        // start finishes without subscribing to anything.
        if (shouldPreventLibraryActivityStart()) {
            finish();
            return;
        }
        mConnectionErrorLabel = findViewById(R.id.launch_activity_connection_error);
        mLaunchProgressBar = findViewById(R.id.launch_activity_progress_bar);

        mLaunchProgressBar.setMax(LaunchCompletedSteps.getEntries().size());
        mDisposeBag.add(mAppLaunchLogForwarder.getSteps().subscribe(this::onStepCompleted));
        hideActionBar();

        // The callback lets the handler resume the launch once an external login finishes.
        mExternalUrlLoginHandler = new ExternalUrlLoginHandler(mUserProfile, this::onExternalLoginComplete);

        // The branches are exclusive: a received JWT takes precedence over a missing SD card, and
        // only the last branch subscribes to state changes and tries to start.
        if (DebugMode.didReceiveJwt(AndroidVersionUtils.legacyPreferences(this), getIntent())) {
            mShouldNotStartApp = true;
            showJwtReceivedAlert(this, mLocaleContext);
        } else if (mStandaloneState.getState().getValue() instanceof AppState.SdCardMissing) {
            mShouldNotStartApp = true;
            showStorageLocationChangeAlert(mUserProfile, this, mLocaleContext);
        } else {
            // Both the state subscription and the direct call below can reach
            // startLibraryActivity; mLibraryActivityStarted turns whichever arrives second into a
            // no-op.
            mDisposeBag.add(mStandaloneState.getState().subscribe(this::onAppStateChanged));
            mWaitForLogin = mExternalUrlLoginHandler.checkLoginIntent(getIntent());
            startLibraryActivity();
        }
    }

    @Override
    public void onDestroy() {
        mDisposeBag.dispose();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A finishing activity, such as one ended by shouldPreventLibraryActivityStart, must not
        // start the library.
        if (isFinishing()) {
            return;
        }

        // Retries on every resume; the guards in startLibraryActivity decide whether the start
        // goes ahead.
        startLibraryActivity();
    }
}
