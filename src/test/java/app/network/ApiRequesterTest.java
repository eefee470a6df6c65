/*
 * Tests the app's network layer through the FAQ screen, whose load issues a single request to
 * /api/v2/get. Each test swaps that route on the test server for a handler that records what
 * arrives in seen and answers as the case needs: plain success, a 401 challenge, a 503 and then
 * success, or a reply carrying new_token. Assertions compare the recorded requests, the FAQ rows
 * shown, the retry sheet's state and the token in ConfigManager.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.w38s.FaqActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.config.ConfigManager;
import okhttp3.Credentials;
import server.ShopServer;
import server.State;
import testsupport.AppTest;
import web.id.isipulsa.appkita.R;

/**
 * The app's transport, seen through the FAQ screen: a GET whose parameters travel as headers, Basic
 * auth on a 401, the retry sheet on a busy server, and a new_token that replaces the stored one.
 */
public class ApiRequesterTest extends AppTest {
    /**
     * Holds one entry per request the handler receives, in arrival order, so the number of
     * requests and their contents can be asserted together.
     */
    private final List<String> seen = new ArrayList<>();

    @Before
    public void fresh() throws Exception {
        // Clears the ConfigManager singleton by reflection, so that the instance used in this test
        // is rebuilt after signIn stores the session.
        Field instance = ConfigManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        signIn("demo");
    }

    private String faqs(JSONObject extra) throws Exception {
        // Later keys from extra overwrite or extend the top level of the success reply, which is
        // how new_token is injected.
        JSONObject reply = new JSONObject().put("success", true).put("faqs", State.ok(server.state.list("faqs")));
        for (String key : extra.keySet()) reply.put(key, extra.get(key));
        return reply.toString();
    }

    private FaqActivity openFaq() {
        FaqActivity faq = Robolectric.buildActivity(FaqActivity.class).setup().get();
        settle();
        return faq;
    }

    private int rows(FaqActivity faq) {
        ExpandableListView list = faq.findViewById(R.id.expandableListView);
        // Returns zero when no adapter has been set, meaning no FAQ reply has been shown.
        return list.getExpandableListAdapter() == null ? 0 : list.getExpandableListAdapter().getGroupCount();
    }

    @Test
    public void parametersTravelAsHeadersOfAGet() throws Exception {
        server.page("/api/v2/get", (r, ex) -> {
            // Records the method, three headers and the raw query string of each request.
            seen.add(ex.getRequestMethod() + " " + r.headers.get("requests[0]") + " " + r.headers.get("auth_username")
                    + " " + r.headers.get("vss") + " " + ex.getRequestURI().getRawQuery());
            ShopServer.send(ex, 200, "application/json", faqs(new JSONObject()));
        });
        FaqActivity faq = openFaq();
        // Reads as GET, requests[0] = faqs, auth_username = demo, vss = 1 and no query string. The
        // parameters went in headers, not in the URL.
        assertEquals("[GET faqs demo 1 null]", seen.toString());
        assertEquals(3, rows(faq));
    }

    @Test
    public void a401IsAnsweredWithBasicAuthOfTheSession() throws Exception {
        String token = ConfigManager.getInstance(RuntimeEnvironment.getApplication()).getToken();
        // The first request arrives without authorization and gets a 401 with a Basic challenge.
        // The retry must then carry Basic credentials made from the username and the stored token.
        server.page("/api/v2/get", (r, ex) -> {
            String auth = r.headers.get("authorization");
            seen.add(String.valueOf(auth));
            if (auth == null) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"api\"");
                ShopServer.send(ex, 401, "text/plain", "");
            } else {
                ShopServer.send(ex, 200, "application/json", faqs(new JSONObject()));
            }
        });
        FaqActivity faq = openFaq();
        // Exactly two requests: one unauthorised, then one with the session's Basic credentials.
        assertEquals("[null, " + Credentials.basic("demo", token) + "]", seen.toString());
        assertEquals(3, rows(faq));
    }

    @Test
    public void aBusyServerOpensTheRetrySheetWhoseCountdownGuardsRefresh() throws Exception {
        server.page("/api/v2/get", (r, ex) -> {
            seen.add("get");
            // Only the first request is answered with 503. Every later one succeeds, so a single
            // retry is enough to load the FAQ.
            if (seen.size() == 1) ShopServer.send(ex, 503, "text/html", "busy");
            else ShopServer.send(ex, 200, "application/json", faqs(new JSONObject()));
        });
        FaqActivity faq = openFaq();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The expected text is the not-200 message with the {APP_NAME} placeholder replaced by the
        // app's name.
        assertTrue(texts(sheet.getWindow().getDecorView()).contains(
                faq.getString(R.string.error_not_200).replace("{APP_NAME}", faq.getString(R.string.app_name))));
        Button refresh = sheet.findViewById(R.id.buttonRefresh);
        assertFalse(refresh.isEnabled());
        advance(Duration.ofSeconds(3));
        // After 3 s the button counts down, and the regex accepts 7 or 8 remaining, depending on
        // how the ticks line up with the advance.
        assertTrue(refresh.getText().toString(), refresh.getText().toString().matches("Coba Lagi \\((7|8)\\)"));
        assertEquals(0, rows(faq));
        // Nine more seconds, twelve in all, outlast the countdown, so the button is enabled again
        // and shows the plain try-again label.
        advance(Duration.ofSeconds(9));
        assertTrue(refresh.isEnabled());
        assertEquals(faq.getString(R.string.try_again), refresh.getText().toString());
        refresh.performClick();
        settle();
        assertFalse(sheet.isShowing());
        // The refresh caused exactly one more request, which succeeded and filled the list.
        assertEquals(2, seen.size());
        assertEquals(3, rows(faq));
    }

    @Test
    public void aNewTokenReplacesTheStoredOne() throws Exception {
        // The server issues a fresh token for demo, and the handler returns it as new_token in an
        // otherwise normal reply.
        String fresh = server.state.newToken("demo");
        server.page("/api/v2/get", (r, ex) -> ShopServer.send(ex, 200, "application/json",
                faqs(new JSONObject().put("new_token", fresh))));
        openFaq();
        assertEquals(fresh, ConfigManager.getInstance(RuntimeEnvironment.getApplication()).getToken());
    }

    @Test
    public void aServerThatCannotBeReachedReportsTheConnectionError() {
        // With the server stopped, no reply arrives, and the screen must show the connection-error
        // dialog rather than the retry sheet.
        server.stop();
        FaqActivity faq = openFaq();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(faq.getString(R.string.error_connecting)));
    }
}
