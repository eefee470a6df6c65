/*
 * Tests the balance screen: the history with all, debit and credit tabs, the date-range filter
 * that relaunches the screen, and the send-balance sheet with its refusals. It also provides the
 * static helpers the other tests import. home follows the startup chain to its last screen, rows
 * lays a list out tall enough to bind every row, and dialogText and toastText read the latest
 * dialog or toast. Assertions combine screen text with the test server's balances.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import testsupport.AppTest;
import web.id.isipulsa.appkita.R;

/** The balance screen: history tabs, date filter and the send-balance sheet. */
public class BalanceActivityTest extends AppTest {

    public static Activity home() throws Exception {
        // Starts at StartupActivity and keeps taking the next started activity until none is left,
        // returning the screen the app ends on after startup.
        Activity screen = Robolectric.buildActivity(StartupActivity.class).setup().get();
        settle();
        for (Activity next = startNext(); next != null; next = startNext()) screen = next;
        return screen;
    }

    static String screenText(Activity activity) {
        return String.join("\n", texts(activity.getWindow().getDecorView()));
    }

    /** The texts of one tab's page of the pager. */
    static String page(Activity activity, int position) {
        ViewPager2 pager = activity.findViewById(R.id.pager);
        // ViewPager2 keeps its pages in an internal RecyclerView at child 0, so a tab's page is
        // that list's view holder at the tab's position. The holder exists only once the page is
        // laid out.
        RecyclerView.ViewHolder holder = ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(position);
        return String.join("\n", texts(rows(holder.itemView.findViewById(R.id.recyclerView))));
    }

    /** A list laid out tall enough for all its rows. */
    public static RecyclerView rows(RecyclerView list) {
        // Measures the list at exactly 1080 by 10000 px, so that every row of the test data falls
        // inside the viewport and gets a bound view holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 10000);
        return list;
    }

    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns an empty string when no dialog has been shown, so contains checks fail instead
        // of throwing.
        return dialog == null ? "" : String.join("\n", texts(dialog.getWindow().getDecorView()));
    }

    public static String toastText() {
        // Reads the texts of the latest toast's view.
        return String.join("\n", texts(ShadowToast.getLatestToast().getView()));
    }

    BalanceActivity open(Intent intent) {
        BalanceActivity activity = Robolectric.buildActivity(BalanceActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    @Test
    public void historyFromHomeBottomMenuWithDebitAndCreditTabs() throws Exception {
        signIn("demo");
        Activity home = home();
        BottomNavigationView nav = home.findViewById(R.id.navigation_bottom);
        nav.findViewById(R.id.navb_saldo).performClick();
        settle();
        Activity balance = startNext();
        assertTrue(balance instanceof BalanceActivity);
        // The demo account's 250000 balance is shown formatted as Rp250.000.
        assertTrue(screenText(balance), screenText(balance).contains("Rp250.000"));
        String all = page(balance, 0);
        assertTrue(all, all.contains("Pembelian Telkomsel 5.000 #1"));
        assertTrue(all, all.contains("Kirim uang ke BCA 1234567890"));

        TabLayout tabs = balance.findViewById(R.id.tabs);
        // Tab 1 holds only debits and tab 2 only credits. Each selection is given a second to load
        // its page before it is read.
        tabs.getTabAt(1).select();
        advance(Duration.ofSeconds(1));
        String debit = page(balance, 1);
        assertTrue(debit, debit.contains("Pembelian Telkomsel 5.000 #1"));
        assertFalse(debit, debit.contains("Deposit via"));
        tabs.getTabAt(2).select();
        advance(Duration.ofSeconds(1));
        String credit = page(balance, 2);
        assertTrue(credit, credit.contains("Deposit via Transfer Bank BCA #1"));
        assertFalse(credit, credit.contains("Pembelian"));
    }

    @Test
    public void dateFilterRelaunchesWithRange() throws Exception {
        signIn("demo");
        BalanceActivity balance = open(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), BalanceActivity.class));
        ((Toolbar) balance.findViewById(R.id.toolbar)).getMenu().getItem(0).getActionView().performClick();
        // The first toolbar item's action view opens the date-filter sheet.
        settle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.sDate1)).setText("01-12-2026");
        ((EditText) sheet.findViewById(R.id.sDate2)).setText("01-12-2026");
        // Applying the filter starts a new BalanceActivity with the range in extras such as
        // s_from_date, rather than filtering in place.
        sheet.findViewById(R.id.sButton1).performClick();
        settle();
        Activity filtered = startNext();
        assertTrue(filtered instanceof BalanceActivity);
        assertEquals("01-12-2026", filtered.getIntent().getStringExtra("s_from_date"));
        String text = page(filtered, 0);
        assertTrue(text, text.contains("Deposit via Transfer Bank BCA #1"));
        assertFalse(text, text.contains("Pembelian"));
    }

    @Test
    public void sendBalanceSheetMovesBalanceToAnotherUser() throws Exception {
        signIn("demo");
        // the home screen's "Transfer" menu opens /akun/transfer-saldo: the balance screen with its sheet
        Activity home = home();
        // tapText returns whether a view with that text was found and clicked.
        assertTrue(DepositActivityTest.tapText(home.getWindow().getDecorView(), "Transfer"));
        settle();
        Activity balance = startNext();
        assertTrue(balance instanceof BalanceActivity);
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.user)).setText("sari");
        ((EditText) sheet.findViewById(R.id.amount)).setText("15000");
        // The amount field reformats as it is typed: 15000 is shown as 15.000.
        assertEquals("15.000", ((EditText) sheet.findViewById(R.id.amount)).getText().toString());
        ((EditText) sheet.findViewById(R.id.note)).setText("makan");
        ((EditText) sheet.findViewById(R.id.password)).setText("rahasia123");
        sheet.findViewById(R.id.button).performClick();
        settle();
        assertTrue(toastText(), toastText().contains("berhasil dikirim ke sari"));
        // demo goes from 250000 to 235000 after sending 15000, and sari's balance becomes 115000.
        assertEquals(235000, server.state.user("demo").getLong("balance"));
        assertEquals(115000, server.state.user("sari").getLong("balance"));
        // After a successful send the screen finishes and starts itself again, so the new history
        // row with its note appears in the relaunched screen.
        assertTrue(balance.isFinishing());
        Activity again = startNext();
        assertTrue(page(again, 0), page(again, 0).contains("Kirim saldo ke sari (makan)"));
    }

    @Test
    public void sendBalanceRefusals() throws Exception {
        signIn("demo");
        BalanceActivity balance = open(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), BalanceActivity.class));
        balance.findViewById(R.id.balance).performClick();
        settle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        EditText user = sheet.findViewById(R.id.user);
        user.setText("sa");
        ((EditText) sheet.findViewById(R.id.password)).setText("123");
        // The entry sa is refused with an error on the user field, and demo's balance is
        // unchanged.
        sheet.findViewById(R.id.button).performClick();
        settle();
        assertNotNull(((TextInputLayout) user.getParent().getParent()).getError());
        assertEquals(250000, server.state.user("demo").getLong("balance"));

        user.setText("sari");
        ((EditText) sheet.findViewById(R.id.amount)).setText("5000");
        ((EditText) sheet.findViewById(R.id.password)).setText("salah123");
        // A wrong password is reported by the server in a dialog. The balance stays at 250000 and
        // the screen is not finished.
        sheet.findViewById(R.id.button).performClick();
        settle();
        assertTrue(dialogText(), dialogText().contains("Password salah"));
        assertEquals(250000, server.state.user("demo").getLong("balance"));
        assertFalse(balance.isFinishing());
    }
}
