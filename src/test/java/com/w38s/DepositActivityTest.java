/*
 * Walks the deposit screens as a signed-in user would. One path goes from the balance screen's
 * button to the deposit list and on to one deposit's details. Another follows the home menu's
 * Deposit entry for a user with no deposits. A third opens another user's deposit directly, which
 * must be refused. tapText(), also used by other tests, finds a view by its exact text and clicks
 * the nearest clickable view at or above it, so buttons and rows are pressed without knowing their
 * ids.
 */
package com.w38s;

import static com.w38s.BalanceActivityTest.dialogText;
import static com.w38s.BalanceActivityTest.home;
import static com.w38s.BalanceActivityTest.screenText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppTest;
import web.id.isipulsa.appkita.R;

/** The deposit list (with and without the transfer extra) and one deposit's details. */
public class DepositActivityTest extends AppTest {

    /** Taps the nearest clickable view around the first visible text equal to the given one. */
    static boolean tapText(View view, String text) {
        // Subtrees that are not VISIBLE are skipped entirely, so text inside a GONE or INVISIBLE
        // view is never tapped.
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            // Walks up from the matched text to the first clickable view, itself included, and
            // returns what performClick() returns; with no clickable ancestor the search goes on
            // through the remaining children and siblings.
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.isClickable()) return v.performClick();
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first in child order, stopping at the first click that succeeds.
                if (tapText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void depositsFromBalanceScreenOpenDetails() throws Exception {
        signIn("demo");
        Activity home = home();
        home.findViewById(R.id.navb_saldo).performClick();
        settle();
        Activity balance = startNext();
        assertTrue(tapText(balance.getWindow().getDecorView(), "Tambah Saldo"));
        Activity deposits = startNext();
        assertTrue(deposits instanceof DepositActivity);
        String list = screenText(deposits);
        assertTrue(list, list.contains("Rp100.000") && list.contains("Menunggu Pembayaran") && list.contains("Dibatalkan"));

        RecyclerView rows = deposits.findViewById(R.id.recyclerView);
        // The first row's card is tapped, and the details screen must receive that deposit's id 3
        // in its "id" extra.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.materialCardView).performClick();
        Activity details = startNext();
        assertTrue(details instanceof DepositDetailsActivity);
        assertEquals(3, details.getIntent().getIntExtra("id", 0));
        String text = screenText(details);
        assertTrue(text, text.contains("#3") && text.contains("Transfer Bank BCA") && text.contains("Transfer tepat Rp100.123"));
    }

    @Test
    public void depositLinkShowsEmptyListForUserWithoutDeposits() throws Exception {
        signIn("sari");
        // the home screen's "Deposit" menu opens the /akun/deposit link, with the transfer extra
        Activity home = home();
        assertTrue(tapText(home.getWindow().getDecorView(), "Deposit"));
        settle();
        Activity deposits = startNext();
        assertTrue(deposits instanceof DepositActivity);
        assertTrue(deposits.getIntent().getBooleanExtra("transfer", false));
        // For a user without deposits the info layout is visible and the adapter holds no rows.
        assertEquals(View.VISIBLE, deposits.findViewById(R.id.layoutInfo).getVisibility());
        assertEquals(0, ((RecyclerView) deposits.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void detailsOfAnotherUsersDepositAreRefused() throws Exception {
        signIn("sari");
        // Deposit 1 belongs to a user other than sari; the details screen must show the not-found
        // dialog and keep R.id.content GONE.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DepositDetailsActivity.class).putExtra("id", 1);
        Activity details = Robolectric.buildActivity(DepositDetailsActivity.class, intent).setup().get();
        settle();
        assertTrue(dialogText(), dialogText().contains("Deposit tidak ditemukan"));
        assertEquals(View.GONE, details.findViewById(R.id.content).getVisibility());
    }
}
