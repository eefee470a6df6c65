/*
 * Shows the first-run intro slides and then opens the login screen with the "landing" extra. The
 * base context is wrapped by ViewPump, and a Calligraphy interceptor with the app's font is
 * installed, so inflated views get that font. Slides are built from whichever drawables named
 * intro_x_01 to intro_x_06 exist in the package. With none of them present, the intro is skipped
 * and the login screen opens right away. Done, skip, and the error dialog's button all lead to the
 * same login intent.
 */
package com.w38s;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.github.appintro.AppIntro;
import com.github.appintro.AppIntroFragment;
import com.github.appintro.model.SliderPagerBuilder;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import app.dialog.AlertBuilder;

import app.config.ConfigManager;

import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import web.id.isipulsa.appkita.R;

public class IntroActivity extends AppIntro
{
    /**
     * Shared configuration instance, fetched in onCreate.
     */
    protected ConfigManager session;
    protected Context context;

    @Override
    protected void attachBaseContext(Context base)
    {
        // The wrap must happen here, before any views are inflated, for the ViewPump interceptors
        // to apply to this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        context = this;
        session = ConfigManager.getInstance(this);

        // Set up after super.onCreate. The interceptor applies the font named by the font string
        // resource, through the fontPath attribute.
        ViewPump.init(ViewPump.builder()
            .addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig.Builder().setDefaultFontPath(getString(R.string.font)).setFontAttrId(R.attr.fontPath).build()))
            .build()
        );

        try {
            showStatusBar(true);
            // Counts the slides that were added, so the case with no drawables at all can be
            // detected.
            int total = 0;
            // Slides are the drawables intro_x_01 .. intro_x_06 that exist in this build
            for (int i = 1; i < 7; i++) {
                // getIdentifier returns 0 for a missing drawable. For example, with only
                // intro_x_01 and intro_x_03 present, total ends at 2 and two slides are shown.
                int drawableId = getResources().getIdentifier("intro_x_0" + i, "drawable", getPackageName());
                if (drawableId != 0) {
                    total += 1;
                    addSlide(AppIntroFragment.newInstance(new SliderPagerBuilder().backgroundColor(getResources().getColor(R.color.colorPrimary)).backgroundDrawable(drawableId).build()));
                }
            }
            // No slides means the intro would be empty, so the user goes straight to login, and
            // this activity is finished so back does not return to it.
            if (total == 0) {
                startActivity(new Intent(IntroActivity.this, LoginActivity.class).putExtra("landing", true));
                finish();
            }
        } catch (Exception e) {
            // Any exception while building the slides is reported in a dialog whose button still
            // continues to the login screen.
            new AlertBuilder(context).setTitle(R.string.error).setMessage(e.getMessage()).setPositiveButton(R.string.next, (dialog, which) -> {
                startActivity(new Intent(IntroActivity.this, LoginActivity.class).putExtra("landing", true));
            }).show();
        }
    }

    @Override
    protected void onDonePressed(Fragment fragment)
    {
        startActivity(new Intent(IntroActivity.this, LoginActivity.class).putExtra("landing", true));
    }

    @Override
    protected void onSkipPressed(Fragment currentFragment)
    {
        // The library's own skip handling runs first, then the login screen opens.
        super.onSkipPressed(currentFragment);

        startActivity(new Intent(IntroActivity.this, LoginActivity.class).putExtra("landing", true));
    }
}
