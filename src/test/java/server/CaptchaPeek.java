package server;

/** Reads the code of the payment captcha that the stand-in server handed out last (the user reads it off the image). */
public final class CaptchaPeek {
    private CaptchaPeek() {
    }

    public static String code(String payment) {
        synchronized (TransactionsApi.captchas) {
            for (TransactionsApi.Captcha c : TransactionsApi.captchas.values()) {
                if (c.payment.equals(payment)) return c.code;
            }
        }
        return "";
    }
}
