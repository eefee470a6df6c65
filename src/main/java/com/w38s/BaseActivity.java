/*
 * Shared base for the app's screens: it wraps each screen's context so layouts inflate through
 * ViewPump with the configured fonts, forces the day theme, and runs a PIN lock. Every screen not
 * in noLockActivities adds an observer to the process-wide lifecycle. When the whole app goes to
 * the background, the observer stamps lastStopTime and registers lockReceiver for local
 * LOCK_SCREEN broadcasts. When the app returns after more than five minutes and a PIN is stored,
 * it broadcasts LOCK_SCREEN, and the receiver turns that into a start of PinActivity. Activity
 * results, permission results and destroying the screen all unregister the receiver.
 */
package com.w38s;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.LifecycleOwner;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import java.util.Arrays;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.config.ConfigManager;
import app.network.CustomTypefaceSpan;
import app.network.WebAppBridge;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import web.id.isipulsa.appkita.R;

abstract public class BaseActivity extends AppCompatActivity {
    private Typeface boldTypeface;
    protected Context baseContext;
    protected ConfigManager appConfig;
    /**
     * Seconds since the epoch when the app last went to the background while this screen was
     * alive; 0 means no stop is waiting to be checked.
     */
    long lastStopTime = 0;
    /**
     * Screens that never get the lock observer or receiver. They are compared with the exact
     * runtime class name, so a subclass of one of these is not exempt unless it is listed itself.
     */
    String[] noLockActivities = new String[]{
            StartupActivity.class.getName(), LoginActivity.class.getName(), RegisterActivity.class.getName(), VerificationsActivity.class.getName(),
            ForgotPassActivity.class.getName(), ExitActivity.class.getName(), PinActivity.class.getName(), EmailVerificationActivity.class.getName(),
            PhoneVerificationActivity.class.getName()
    };
    protected androidx.lifecycle.DefaultLifecycleObserver lifecycleObserver;
    BroadcastReceiver lockReceiver;
    WebAppBridge jsBridge;
    /**
     * While this dialog is showing, a background stop is neither recorded nor used to register the
     * lock receiver.
     */
    BottomSheetDialog activeDialog;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping here lets the ViewPump interceptors installed in onCreate replace views at
        // inflation, so the default font from R.string.font applies to every layout.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Drops the lock receiver once a launched activity returns a result, so a LOCK_SCREEN
        // broadcast sent after this point does not open the PIN screen until the next background
        // stop registers the receiver again.
        unregisterLockReceiver();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Same as for activity results: coming back from a permission prompt removes the lock
        // receiver.
        unregisterLockReceiver();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_NO:
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
                break;

            case Configuration.UI_MODE_NIGHT_YES:
                break;
        }
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        baseContext = this;
        appConfig = ConfigManager.getInstance(this);
        // Night mode is switched off app-wide before super.onCreate, so the delegate builds this
        // screen with the day theme even when the system is dark.
        if ((getApplicationContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            getDelegate().applyDayNight();
        }
        super.onCreate(savedInstanceState);
        // The ViewPump configuration is global and is rebuilt by every screen's onCreate,
        // installing the same font settings each time.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath(getString(R.string.font))
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
        // Only screens outside the exempt list get a receiver and an observer; for the exempt ones
        // lockReceiver stays null, so unregisterLockReceiver skips them.
        if (!Arrays.asList(noLockActivities).contains(baseContext.getClass().getName())) {
            lockReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // NEW_TASK with CLEAR_TOP closes the activities above an existing PinActivity
                    // in the task, or starts a new one. It passes on the PIN and the class name of
                    // the screen that sent the broadcast.
                    startActivity(new Intent(context, PinActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            .putExtra("pin", intent.getStringExtra("pin"))
                            .putExtra("activity", intent.getStringExtra("activity"))
                    );
                }
            };
            setupLifecycleObserver();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // the app-wide lifecycle never ends, so each screen stops watching it when it goes
        if (lifecycleObserver != null) {
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(lifecycleObserver);
            unregisterLockReceiver();
        }
    }

    private void setupLifecycleObserver() {
        lifecycleObserver = new androidx.lifecycle.DefaultLifecycleObserver() {

            @Override
            public void onStart(@NonNull LifecycleOwner source) {
                androidx.lifecycle.DefaultLifecycleObserver.super.onStart(source);
                // Ask for the PIN when the app returns after more than 5 minutes in the background
                if (lastStopTime != 0) {
                    long currentTime = System.currentTimeMillis() / 1000;
                    // Worked example: a stop at 1000 s and a return at 1301 s give 301 > 300, so
                    // the lock fires and lastStopTime resets. A return at 1300 s gives exactly
                    // 300, which only unregisters the receiver and leaves lastStopTime set.
                    if ((currentTime - lastStopTime > 5 * 60)) {
                        lastStopTime = 0;
                        String pin = appConfig.getPinApp();
                        // An empty stored PIN means no lock is set, so the receiver registered at
                        // stop is removed instead of being used.
                        if (!pin.isEmpty()) {
                            LocalBroadcastManager.getInstance(baseContext)
                                    .sendBroadcast(
                                            new Intent("LOCK_SCREEN")
                                                    .putExtra("pin", pin)
                                                    .putExtra("activity", baseContext.getClass().getName())
                                    );
                        } else {
                            unregisterLockReceiver();
                        }
                    } else {
                        unregisterLockReceiver();
                    }
                }
            }

            @Override
            public void onStop(@NonNull LifecycleOwner source) {
                androidx.lifecycle.DefaultLifecycleObserver.super.onStop(source);
                if (activeDialog != null && activeDialog.isShowing()) {
                    return;
                }
                // Times are kept in whole seconds. The receiver is registered on the way to the
                // background, so the LOCK_SCREEN broadcast sent on return can reach it.
                lastStopTime = System.currentTimeMillis() / 1000;
                LocalBroadcastManager.getInstance(baseContext).registerReceiver(lockReceiver, new IntentFilter("LOCK_SCREEN"));
            }

            @Override
            public void onDestroy(@NonNull LifecycleOwner source) {
                androidx.lifecycle.DefaultLifecycleObserver.super.onDestroy(source);
                if (lifecycleObserver != null) {
                    ProcessLifecycleOwner.get().getLifecycle().removeObserver(lifecycleObserver);
                    unregisterLockReceiver();
                }
            }

            @Override
            public void onCreate(@NonNull LifecycleOwner source) {
                androidx.lifecycle.DefaultLifecycleObserver.super.onCreate(source);
            }

            @Override
            public void onResume(@NonNull LifecycleOwner source) {
                androidx.lifecycle.DefaultLifecycleObserver.super.onResume(source);
            }

            @Override
            public void onPause(@NonNull LifecycleOwner source) {
                androidx.lifecycle.DefaultLifecycleObserver.super.onPause(source);
            }
        };
        // The observer joins the process lifecycle, not this activity's own, so it sees the whole
        // app entering and leaving the background; this activity's onDestroy removes it.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleObserver);
    }

    public void applyMenuFont(android.view.MenuItem item) {
        // The span runs from 0 to the full title length, so the whole menu title is drawn in the
        // bold face.
        android.text.SpannableString s = new android.text.SpannableString(item.getTitle());
        s.setSpan(
                new CustomTypefaceSpan("", getBoldTypeface()),
                0,
                s.length(),
                android.text.Spannable.SPAN_INCLUSIVE_INCLUSIVE
        );
        item.setTitle(s);
    }

    public android.graphics.Typeface getBoldTypeface() {
        // Loaded from assets on first use and then reused for the life of this activity.
        if (boldTypeface == null) {
            boldTypeface = android.graphics.Typeface.createFromAsset(getAssets(), getString(R.string.font_bold));
        }
        return boldTypeface;
    }

    public void unregisterLockReceiver() {
        if (lockReceiver != null) {
            LocalBroadcastManager.getInstance(baseContext).unregisterReceiver(lockReceiver);
        }
    }
}
