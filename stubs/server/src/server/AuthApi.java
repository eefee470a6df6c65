package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Sign-in and account endpoints: login (password, then the OTP step for users that have it),
 * sign in with Google, register (with its terms), forgot password, the account details and menu,
 * profile update, verifications, and the terms / privacy / help pages.
 */
public class AuthApi {
    /** username → the OTP code that the last password login sent */
    public static final Map<String, String> pendingOtp = new HashMap<>();
    private static final Random random = new Random();

    static void register(ShopServer server) {
        State s = server.state;
        server.api("login", r -> login(s, r));
        server.api("sign-with-google", r -> signWithGoogle(s, r));
        server.api("register-terms", r -> registerTerms(s));
        server.api("register", r -> register(s, r));
        server.api("forgot-password", r -> forgotPassword(s, r));
        server.api("update-profile", r -> updateProfile(s, r));
        server.api("my_verification", r -> myVerification(s, r));
        server.api("verify-account", r -> verifyAccount(s, r));
        server.getKey("account_details", (r, p) -> accountDetails(s, r));
        server.getKey("account_menu", (r, p) -> s.auth(r) == null ? State.fail(State.NOT_SIGNED_IN) : State.ok(s.list("account_menu")));
        server.page("/tos", (r, ex) -> ShopServer.send(ex, 200, "text/html", html(s.db.optString("tos"))));
        server.page("/privacy-policy", (r, ex) -> ShopServer.send(ex, 200, "text/html", html(s.db.optString("privacy_policy"))));
        server.page("/contact-us-alternative", (r, ex) -> ShopServer.send(ex, 200, "text/html", html(helpPage(s))));
        server.page("/help/account-verification", (r, ex) -> ShopServer.send(ex, 200, "text/html",
                html("<h4>Verifikasi Akun</h4><p>Ketuk salah satu kartu untuk memverifikasi nomor HP, email atau KTP kamu.</p>")));
        server.page("/customer-service", (r, ex) -> ShopServer.send(ex, 200, "text/html", html(helpPage(s))));
    }

    /** username → the verification code last sent for "phone" or "email" (key username + ":" + type) */
    public static final Map<String, String> pendingVerification = new HashMap<>();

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

    /**
     * The Google ID token stands for Google's own check: it must be the token of that e-mail in
     * google_accounts. A known e-mail signs in; an unknown one answers username "" with the token,
     * which register takes back as email_token.
     */
    static JSONObject signWithGoogle(State s, Request r) throws Exception {
        String email = r.param("email");
        if (!googleTokenValid(s, email, r.param("token"))) return State.fail("Akun Google tidak dapat diverifikasi");
        JSONObject user = s.find("users", "email", email);
        if (user == null) {
            return State.ok(new JSONObject().put("username", "").put("email", email).put("token", r.param("token")));
        }
        String username = user.getString("username");
        return State.ok(new JSONObject().put("username", username).put("email", email).put("token", s.newToken(username)));
    }

    static boolean googleTokenValid(State s, String email, String token) throws Exception {
        if (email.isEmpty() || token.isEmpty()) return false;
        JSONObject account = s.find("google_accounts", "email", email);
        return account != null && account.getString("id_token").equals(token);
    }

    static JSONObject registerTerms(State s) throws Exception {
        return new JSONObject().put("success", true)
                .put("recaptcha_key", s.db.optString("recaptcha_key"))
                .put("tos", new JSONObject().put("content", s.db.optString("tos")));
    }

    static JSONObject register(State s, Request r) throws Exception {
        String username = r.param("username").trim();
        String email = r.param("email").trim();
        String phone = r.param("phone").trim();
        String password = r.param("password");
        String recaptchaKey = s.db.optString("recaptcha_key");
        if (!recaptchaKey.isEmpty() && !r.param("token").equals(s.db.optString("recaptcha_token"))) {
            return State.fail("Verifikasi reCAPTCHA gagal, silakan coba lagi");
        }
        if (!username.matches("[A-Za-z0-9_]{4,32}")) return State.fail("Username harus 4-32 karakter (huruf, angka atau _)");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return State.fail("Alamat email tidak valid");
        if (!phone.matches("0[0-9]{8,14}")) return State.fail("Nomor WhatsApp tidak valid");
        if (password.length() < 6 || password.length() > 32) return State.fail("Password harus 6-32 karakter");
        if (s.user(username) != null) return State.fail("Username sudah digunakan");
        if (s.find("users", "email", email) != null || s.user(email) != null) return State.fail("Email sudah terdaftar");
        if (s.find("users", "phone", phone) != null) return State.fail("Nomor WhatsApp sudah terdaftar");
        boolean googleEmail = !r.param("email_token").isEmpty();
        if (googleEmail && !googleTokenValid(s, email, r.param("email_token"))) {
            return State.fail("Akun Google tidak dapat diverifikasi");
        }
        JSONObject user = new JSONObject()
                .put("id", s.nextId("users"))
                .put("username", username)
                .put("password", password)
                .put("pin", "")
                .put("name", username)
                .put("email", email)
                .put("phone", phone)
                .put("balance", 0)
                .put("otp", false)
                .put("email_verified", googleEmail)
                .put("reg_date", LocalDate.now().toString());
        if (!r.param("latitude").isEmpty()) user.put("latitude", r.param("latitude")).put("longitude", r.param("longitude"));
        s.list("users").put(user);
        return State.ok(new JSONObject().put("username", username));
    }

    /** Records a reset request for the account named by username or e-mail. */
    static JSONObject forgotPassword(State s, Request r) throws Exception {
        JSONObject user = s.user(r.param("user").trim());
        if (user == null) return State.fail("Akun tidak ditemukan");
        s.list("password_resets").put(new JSONObject().put("username", user.getString("username"))
                .put("time", System.currentTimeMillis() / 1000));
        return new JSONObject().put("success", true)
                .put("message", "Petunjuk untuk mengatur ulang password telah dikirim ke " + user.optString("email"));
    }

    static JSONObject accountDetails(State s, Request r) throws Exception {
        JSONObject user = s.auth(r);
        if (user == null) return State.fail(State.NOT_SIGNED_IN);
        long balance = user.optLong("balance");
        return State.ok(new JSONObject()
                .put("id", user.getInt("id"))
                .put("username", user.getString("username"))
                .put("name", user.getString("name"))
                .put("email", user.optString("email"))
                .put("gender", user.optString("gender"))
                .put("phone", user.optString("phone"))
                .put("address", user.optString("address"))
                .put("balance", balance)
                .put("balance_str", HomeApi.rupiah(balance))
                .put("status", user.optString("status", "active"))
                .put("type", user.optString("type", "member"))
                .put("data", new JSONObject()
                        .put("phone_verified", user.optBoolean("phone_verified"))
                        .put("email_verified", user.optBoolean("email_verified"))
                        .put("ktp_verified", user.optBoolean("ktp_verified"))
                        .put("otp", user.optBoolean("otp") ? user.optString("otp_method", "sms") : "")
                        .put("login_notify", user.optBoolean("login_notify"))
                        .put("order_verify_password", user.optBoolean("order_verify_password")))
                .put("total_trx", transactionsOf(s, user.getString("username")))
                .put("reg_date", user.optString("reg_date", "2024-01-01")));
    }

    static int transactionsOf(State s, String username) throws Exception {
        JSONArray transactions = s.list("transactions");
        int count = 0;
        for (int i = 0; i < transactions.length(); i++) {
            if (username.equalsIgnoreCase(transactions.getJSONObject(i).optString("username"))) count++;
        }
        return count;
    }

    static JSONObject updateProfile(State s, Request r) throws Exception {
        JSONObject user = s.auth(r);
        if (user == null) return State.fail(State.NOT_SIGNED_IN);
        String name = r.param("nama").trim();
        String gender = r.param("jenis_kelamin");
        String address = r.param("alamat").trim();
        if (name.length() < 3 || name.length() > 32) return State.fail("Nama lengkap harus 3-32 karakter");
        if (!gender.equals("male") && !gender.equals("female")) return State.fail("Jenis kelamin tidak valid");
        if (address.split(",").length != 3) return State.fail("Alamat tidak lengkap");
        user.put("name", name).put("gender", gender).put("address", address);
        return new JSONObject().put("success", true).put("message", "Profil berhasil diperbarui");
    }

    static JSONObject myVerification(State s, Request r) throws Exception {
        JSONObject user = s.auth(r);
        if (user == null) return State.fail(State.NOT_SIGNED_IN);
        JSONObject required = s.db.has("verification_required") ? s.db.getJSONObject("verification_required")
                : new JSONObject().put("phone", true).put("email", false).put("ktp", false);
        return State.ok(new JSONObject()
                .put("required", required)
                .put("verifications", new JSONObject()
                        .put("phone", new JSONObject().put("data", user.optString("phone")).put("verified", user.optBoolean("phone_verified")))
                        .put("email", new JSONObject().put("data", user.optString("email")).put("verified", user.optBoolean("email_verified")))
                        .put("ktp", new JSONObject().put("verified", user.optBoolean("ktp_verified")))));
    }

    /**
     * Phone and e-mail: an empty code sends a new code (printed, as the OTP is), a code checks it.
     * KTP: the code is the 16-digit NIK, which is recorded.
     */
    static JSONObject verifyAccount(State s, Request r) throws Exception {
        JSONObject user = s.auth(r);
        if (user == null) return State.fail(State.NOT_SIGNED_IN);
        String type = r.param("type");
        String code = r.param("code").trim();
        String username = user.getString("username");
        if (type.equals("ktp")) {
            if (!code.matches("[0-9]{16}")) return State.fail("NIK harus 16 angka");
            user.put("nik", code).put("ktp_verified", true);
            return State.ok(new JSONObject().put("verified", true).put("message", "KTP berhasil diverifikasi"));
        }
        if (!type.equals("phone") && !type.equals("email")) return State.fail("Jenis verifikasi tidak dikenal");
        String target = user.optString(type);
        if (code.isEmpty()) {
            String sent = String.format("%05d", random.nextInt(100000));
            pendingVerification.put(username + ":" + type, sent);
            System.out.println("Verification code for " + username + " (" + type + "): " + sent);
            return State.ok(new JSONObject().put("verified", false).put("message", "Kode verifikasi telah dikirim ke " + target));
        }
        String expected = pendingVerification.get(username + ":" + type);
        if (expected == null || !expected.equals(code)) return State.fail("Kode verifikasi salah");
        pendingVerification.remove(username + ":" + type);
        user.put(type + "_verified", true);
        return State.ok(new JSONObject().put("verified", true).put("message", (type.equals("phone") ? "Nomor HP" : "Email") + " berhasil diverifikasi"));
    }

    static String helpPage(State s) throws Exception {
        JSONObject contact = s.db.optJSONObject("contact");
        StringBuilder body = new StringBuilder("<h4>Bantuan</h4><p>Butuh bantuan? Hubungi kami:</p>");
        if (contact != null) {
            for (String key : contact.keySet()) {
                body.append("<p>").append(TransactionsApi.esc(key)).append(": ")
                        .append(TransactionsApi.esc(String.valueOf(contact.get(key)))).append("</p>");
            }
        }
        return body.toString();
    }

    static String html(String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"></head><body>"
                + body + "</body></html>";
    }
}
