/*
 * Settings screen with a toolbar whose back arrow calls onBackPressed. The content is a
 * PrintSettingsFragment built with this activity and two null arguments.
 */
package com.w38s;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import app.fragments.PrintSettingsFragment;

import web.id.isipulsa.appkita.R;

/**
 * The settings screen (/in-app/settings, /akun/pengaturan). PrintSettingsFragment builds it; given
 * no account and no section list, the fragment loads both from the server.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Only on a fresh start. After recreation, the fragment manager restores the fragment
        // already in the container, so it isn't added twice.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new PrintSettingsFragment(this, null, null))
                    .commit();
        }
    }
}
