package server;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/** Sign-in endpoints: login (password, then the OTP step for users that have it). */
public class AuthApi {
    /** username → the OTP code that the last password login sent */
    public static final Map<String, String> pendingOtp = new HashMap<>();
    private static final Random random = new Random();

    static void register(ShopServer server) {
        State s = server.state;
        server.api("login", r -> login(s, r));
    }

    static JSONObject login(State s, Request r) throws Exception {
        JSONObject user = s.user(r.param("username"));
        if (user == null) return State.fail("Username atau password salah");
        String username = user.getString("username");
        String otp = pendingOtp.get(username);
        if (otp != null && otp.equals(r.param("password"))) {
            pendingOtp.remove(username);
            return signedIn(s, username);
        }
        if (!user.getString("password").equals(r.param("password"))) {
            return State.fail(otp != null ? "Kode OTP salah" : "Username atau password salah");
        }
        if (!user.optBoolean("otp")) return signedIn(s, username);
        String code = String.format("%05d", random.nextInt(100000));
        pendingOtp.put(username, code);
        System.out.println("OTP for " + username + ": " + code);
        return State.ok(new JSONObject().put("otp", "SMS").put("otp_value", "SMS ke " + user.optString("phone")).put("token", ""));
    }

    static JSONObject signedIn(State s, String username) throws Exception {
        return State.ok(new JSONObject().put("otp", "").put("token", s.newToken(username)));
    }
}
