package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

public class ShopServerTest {
    private ShopServer server;

    @Before
    public void start() throws Exception {
        server = ShopServer.fromFile(Paths.get(ShopServer.DEFAULT_DATA)).start(0);
    }

    @After
    public void stop() {
        server.stop();
    }

    private JSONObject call(String name, String... headers) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/api/v2/" + name).openConnection();
        for (int i = 0; i < headers.length; i += 2) c.setRequestProperty(headers[i], headers[i + 1]);
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void loginChecksThePasswordAndGivesAToken() throws Exception {
        JSONObject wrong = call("login", "username", "demo", "password", "salah");
        assertFalse(wrong.getBoolean("success"));

        JSONObject ok = call("login", "username", "demo", "password", "rahasia123");
        assertTrue(ok.getBoolean("success"));
        assertEquals("", ok.getJSONObject("results").getString("otp"));
        String token = ok.getJSONObject("results").getString("token");
        assertEquals("demo", server.state.tokens.get(token));
    }

    @Test
    public void loginWithOtpNeedsTheCodeSent() throws Exception {
        JSONObject first = call("login", "username", "sari", "password", "sandi4567");
        assertEquals("", first.getJSONObject("results").getString("token"));
        assertFalse(call("login", "username", "sari", "password", "00000x").getBoolean("success"));
        String code = AuthApi.pendingOtp.get("sari");
        JSONObject second = call("login", "username", "sari", "password", code);
        assertTrue(second.getJSONObject("results").getString("token").length() > 0);
    }
}
