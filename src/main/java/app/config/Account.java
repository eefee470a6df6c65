/*
 * Holds the signed-in user's profile, balance and verification flags as a plain serializable bean.
 * parse, or its alias fromJson, builds one from a JSON object in a single pass. It fills the
 * top-level fields through setters and builds a nested AccountVerification from the "data" object.
 * Screens then read it through getters. Every key except "photo" is required, so a reply with any
 * gap yields an exception and never a half-filled Account.
 */
package app.config;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * The signed-in user's account, as the server's account_details reply describes it. Serializable
 * so that screens can hand it on as an intent extra.
 */
public class Account implements Serializable {
    private int id;
    private String username;
    private String name;
    private String email;
    private String gender;
    private String phone;
    private String address;
    /**
     * The numeric balance from "balance"; balanceStr holds the separate "balance_str" text, and
     * the class never derives one from the other.
     */
    private int balance;
    private String balanceStr;
    private String status;
    private String type;
    /**
     * Null for an Account made with the no-arg constructor until setVerification is called; parse
     * always sets it.
     */
    private AccountVerification verification;
    private int totalTrx;
    private String regDate;
    /**
     * Has no setter; parse is the only code here that assigns it.
     */
    private String photoUrl;

    /**
     * Leaves every field at its Java default (0, false or null) for callers that fill it through
     * setters.
     */
    public Account() {
    }

    /**
     * Reads an account_details "results" object; a missing key raises JSONException.
     */
    public static Account parse(JSONObject results) throws JSONException {
        Account account = new Account();
        account.setId(results.getInt("id"));
        account.setUsername(results.getString("username"));
        account.setName(results.getString("name"));
        account.setEmail(results.getString("email"));
        account.setGender(results.getString("gender"));
        account.setPhone(results.getString("phone"));
        account.setAddress(results.getString("address"));
        account.setBalance(results.getInt("balance"));
        account.setBalanceStr(results.getString("balance_str"));
        account.setStatus(results.getString("status"));
        account.setType(results.getString("type"));

        // The security flags sit in a nested "data" object, not at the top level; getBoolean
        // accepts a JSON boolean or the strings "true"/"false" and throws on anything else.
        JSONObject data = results.getJSONObject("data");
        AccountVerification verification = new AccountVerification();
        verification.setPhoneVerified(data.getBoolean("phone_verified"));
        verification.setEmailVerified(data.getBoolean("email_verified"));
        verification.setKtpVerified(data.getBoolean("ktp_verified"));
        // otp is read as a string, unlike the five boolean flags around it; getOtpMethod later
        // returns it unchanged.
        verification.setOtp(data.getString("otp"));
        verification.setLoginNotify(data.getBoolean("login_notify"));
        verification.setOrderVerifyPassword(data.getBoolean("order_verify_password"));
        account.setVerification(verification);

        account.setTotalTrx(results.getInt("total_trx"));
        account.setRegDate(results.getString("reg_date"));
        // "photo" is the only optional key: optString falls back to "", so getPhotoUrl is never
        // null for a parsed account.
        account.photoUrl = results.optString("photo", "");
        return account;
    }

    /**
     * Same as parse; both names give an Account with the same contents.
     */
    public static Account fromJson(JSONObject results) throws JSONException {
        return parse(results);
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }

    public String getGender() { return gender; }
    public void setGender(String gender) { this.gender = gender; }

    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }

    public int getBalance() { return balance; }
    public void setBalance(int balance) { this.balance = balance; }

    public String getBalanceStr() { return balanceStr; }
    public void setBalanceStr(String balanceStr) { this.balanceStr = balanceStr; }
    /**
     * A second name for setBalanceStr; both write the same field.
     */
    public void setBalanceText(String balanceText) { this.balanceStr = balanceText; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    /**
     * Returns the object stored by setVerification under another name, so it is null whenever
     * verification was never set.
     */
    public AccountVerification getSecurity() { return verification; }
    public void setVerification(AccountVerification verification) { this.verification = verification; }

    public int getTotalTrx() { return totalTrx; }
    public void setTotalTrx(int totalTrx) { this.totalTrx = totalTrx; }

    public String getRegDate() { return regDate; }
    public void setRegDate(String regDate) { this.regDate = regDate; }

    public String getPhotoUrl() { return photoUrl; }

    /**
     * The account's verification and security flags (the "data" object of account_details).
     */
    public static class AccountVerification implements Serializable {
        /**
         * The nested class must be Serializable as well, since Account holds it in a field and
         * serializing an Account would otherwise fail with NotSerializableException.
         */
        private boolean phoneVerified;
        private boolean emailVerified;
        private boolean ktpVerified;
        private String otp;
        private boolean loginNotify;
        private boolean orderVerifyPassword;

        public void setPhoneVerified(boolean value) { phoneVerified = value; }
        public void setEmailVerified(boolean value) { emailVerified = value; }
        public void setKtpVerified(boolean value) { ktpVerified = value; }
        public void setOtp(String value) { otp = value; }
        public void setLoginNotify(boolean value) { loginNotify = value; }
        public void setOrderVerifyPassword(boolean value) { orderVerifyPassword = value; }

        /**
         * The getter names differ from the setter names: getOtpMethod returns otp and
         * isOrderVerify returns orderVerifyPassword.
         */
        public String getOtpMethod() { return otp; }
        public boolean isLoginNotify() { return loginNotify; }
        public boolean isOrderVerify() { return orderVerifyPassword; }
    }
}
