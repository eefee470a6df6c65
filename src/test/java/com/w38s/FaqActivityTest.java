/*
 * Checks the FAQ screen against the test server. Every group's question and the first answer of
 * group 1 are read straight from the expandable list adapter. A second test makes the server
 * refuse, then checks that the message shows with a button leading to the login screen.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import server.ShopServer;
import server.State;
import testsupport.AppTest;
import web.id.isipulsa.appkita.R;

/** The FAQ: the server's questions, each opening to its answer; a refusal offers to log in. */
public class FaqActivityTest extends AppTest {

    @Before
    public void fresh() throws Exception {
        Screens.freshConfig();
        signIn("demo");
        Screens.freshConfig();
    }

    @Test
    public void theQuestionsOpenToTheirAnswers() {
        FaqActivity faq = Robolectric.buildActivity(FaqActivity.class).setup().get();
        settle();
        ExpandableListView list = faq.findViewById(R.id.expandableListView);
        ExpandableListAdapter rows = list.getExpandableListAdapter();
        List<String> shown = new ArrayList<>();
        // Views are taken from the adapter, not the list, so collapsed groups and their children
        // are read without expanding or laying out anything.
        for (int i = 0; i < rows.getGroupCount(); i++) shown.addAll(texts(rows.getGroupView(i, false, null, list)));
        shown.addAll(texts(rows.getChildView(1, 0, true, null, list)));
        assertTrue(shown.toString(), shown.contains("Bagaimana cara deposit saldo?"));
        assertTrue(shown.contains("Transaksi saya belum masuk?"));
        // Trimmed before comparing, so whitespace around the answer text does not break the match.
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.trim().equals("Tunggu beberapa menit. Jika tetap belum masuk, hubungi CS.")));
    }

    @Test
    public void aRefusalShowsTheMessageWithTheLoginButton() throws Exception {
        // Every /api/v2/get request now gets HTTP 200 whose body is the NOT_SIGNED_IN failure, so
        // the refusal comes from the payload, not the status.
        server.page("/api/v2/get", (r, ex) -> ShopServer.send(ex, 200, "application/json",
                State.fail(State.NOT_SIGNED_IN).toString()));
        FaqActivity faq = Robolectric.buildActivity(FaqActivity.class).setup().get();
        settle();
        View dialog = Screens.dialogView();
        assertTrue(texts(dialog).contains(State.NOT_SIGNED_IN));
        dialog.findViewById(R.id.button).performClick();
        assertEquals(LoginActivity.class.getName(), Screens.next(faq));
    }
}
