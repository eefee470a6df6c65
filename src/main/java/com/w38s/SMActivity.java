/*
 * Shows three pages (send, history and info) in a ViewPager2 with tabs, plus the current balance
 * as an always-visible action-bar item. The history fragment's balance callback and SMTabListener,
 * which serves the send fragment, both write into menuItem. That item exists only after
 * onCreateOptionsMenu, so earlier updates are dropped by null checks. SMTabListener also reads
 * tabLayout to switch tabs.
 */
package com.w38s;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import app.adapter.PagerAdapter;

import app.history.HistoryFragment;
import fragment.InfoFragment;
import app.history.SendMoneyFragment;

import web.id.isipulsa.appkita.R;

public class SMActivity extends ContactPicker
{
	/**
	 * Null until the options menu is created; its title shows R.string.dot3 until a balance
	 * arrives.
	 */
	MenuItem menuItem;
	TabLayout tabLayout;

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sm_activity);

		// toolbar
		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// The up arrow goes through onBackPressed so it gets the same slide-right transition.
		toolbar.setNavigationOnClickListener((view) -> { onBackPressed(); });
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

		// view pager & tabs
		final ViewPager2 viewPager = findViewById(R.id.pager);
		tabLayout = findViewById(R.id.tabs);

		final HistoryFragment historyFragment = new HistoryFragment(this);
		historyFragment.setBalanceListener((String balance) -> {
				if (menuItem != null)
				{
					menuItem.setTitle(balance);
				}
			});

		final InfoFragment infoFragment = new InfoFragment(this);

		final SendMoneyFragment smFragment = new SendMoneyFragment(this);
		smFragment.setListener(new SMTabListener(this, historyFragment, infoFragment));

		final PagerAdapter pagerAdapter = new PagerAdapter(this);
		// Insertion order fixes the tab positions: 0 is send, 1 is history and 2 is info.
		// SMTabListener depends on history being at index 1.
		pagerAdapter.addFragment(smFragment, null, getString(R.string.send));
		pagerAdapter.addFragment(historyFragment, null, getString(R.string.history));
		pagerAdapter.addFragment(infoFragment, null, getString(R.string.info));

		viewPager.setAdapter(pagerAdapter);

		new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {

			tab.setText(pagerAdapter.getTitle(position));

		}).attach();

		// Runs after attach so the tabs exist. The TabLayout's first child is the strip holding
		// one view per tab, and every TextView inside each tab gets the bold typeface.
		final ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);

		for (int i = 0, count = tabStrip.getChildCount(); i < count; i ++)
		{
			final ViewGroup vgTab = (ViewGroup) tabStrip.getChildAt(i);

			for (int j = 0, tabCount = vgTab.getChildCount(); j < tabCount; j ++)
			{
				final View view = vgTab.getChildAt(j);
				if (view instanceof TextView)
				{
					((TextView) view).setTypeface(getBoldTypeface(), Typeface.BOLD);
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menuItem = menu.add(R.string.dot3);
		menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menuItem.setCheckable(false);

		return super.onCreateOptionsMenu(menu);
	}
}
