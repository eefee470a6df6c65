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
import androidx.lifecycle.a0_2;
import androidx.lifecycle.p_2;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import java.util.Arrays;

import broadcast.BroadcastBus;
import app.config.ConfigManager;
import app.network.CustomTypefaceSpan;
import app.network.WebAppBridge;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import inflation.CalligraphyHolder;
import inflation.LocaleContextWrapper;

import web.id.isipulsa.appkita.R;

abstract public class BaseActivity extends AppCompatActivity {
    private Typeface boldTypeface;
    protected Context baseContext;
    protected ConfigManager appConfig;
    long lastStopTime = 0;
    String[] noLockActivities = new String[]{
            StartupActivity.class.getName(), LoginActivity.class.getName(), RegisterActivity.class.getName(), VerificationsActivity.class.getName(),
            ForgotPassActivity.class.getName(), ExitActivity.class.getName(), PinActivity.class.getName(), EmailVerificationActivity.class.getName(),
            PhoneVerificationActivity.class.getName()
    };
    protected androidx.lifecycle.f_2 lifecycleObserver;
    BroadcastReceiver lockReceiver;
    WebAppBridge jsBridge;
    BottomSheetDialog activeDialog;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        unregisterLockReceiver();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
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
        if ((getApplicationContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            getDelegate().f();
        }
        super.onCreate(savedInstanceState);
        CalligraphyHolder.setFactory(CalligraphyHolder.getFactory()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath(getString(R.string.font))
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
        if (!Arrays.asList(noLockActivities).contains(baseContext.getClass().getName())) {
            lockReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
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

    private void setupLifecycleObserver() {
        lifecycleObserver = new androidx.lifecycle.f_2() {

            @Override
            public void onStart(@NonNull p_2 source) {
                androidx.lifecycle.e_2.e(this, source);
                // Ask for the PIN when the app returns after more than 5 minutes in the background
                if (lastStopTime != 0) {
                    long currentTime = System.currentTimeMillis() / 1000;
                    if ((currentTime - lastStopTime > 5 * 60)) {
                        lastStopTime = 0;
                        String pin = appConfig.getPinApp();
                        if (!pin.isEmpty()) {
                            BroadcastBus.getInstance(baseContext)
                                    .send(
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
            public void onStop(@NonNull p_2 source) {
                androidx.lifecycle.e_2.f(this, source);
                if (activeDialog != null && activeDialog.isShowing()) {
                    return;
                }
                lastStopTime = System.currentTimeMillis() / 1000;
                BroadcastBus.getInstance(baseContext).register(lockReceiver, new IntentFilter("LOCK_SCREEN"));
            }

            @Override
            public void onDestroy(@NonNull p_2 source) {
                androidx.lifecycle.e_2.b(this, source);
                if (lifecycleObserver != null) {
                    a0_2.l().getLifecycle().c(lifecycleObserver);
                    unregisterLockReceiver();
                }
            }

            @Override
            public void a(@NonNull p_2 source) {
                androidx.lifecycle.e_2.d(this, source);
            }

            @Override
            public void q(@NonNull p_2 source) {
                androidx.lifecycle.e_2.c(this, source);
            }

            @Override
            public void j(@NonNull p_2 source) {
                androidx.lifecycle.e_2.a(this, source);
            }
        };
        a0_2.l().getLifecycle().a(lifecycleObserver);
    }

    public void applyMenuFont(android.view.MenuItem item) {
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
        if (boldTypeface == null) {
            boldTypeface = android.graphics.Typeface.createFromAsset(getAssets(), getString(R.string.font_bold));
        }
        return boldTypeface;
    }

    public void unregisterLockReceiver() {
        if (lockReceiver != null) {
            BroadcastBus.getInstance(baseContext).unregister(lockReceiver);
        }
    }
}
