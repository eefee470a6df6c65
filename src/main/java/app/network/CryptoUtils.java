/*
 * Returns the server base URL. decrypt ignores both of its arguments and reads the server.url
 * system property, falling back to DEFAULT_SERVER_URL when the property is unset.
 */
package app.network;

/**
 * Stand-in: the shop server's address sits in ConfigManager behind an encrypted constant.
 * Nothing is decoded here; {@link #decrypt} answers with the address from the system property
 * {@code server.url} (default the local stand-in server, http://127.0.0.1:8080).
 */
public final class CryptoUtils {
    public static final String SERVER_URL_PROPERTY = "server.url";
    public static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8080";

    private CryptoUtils() {
    }

    public static String decrypt(String key, String data) {
        String url = System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL);
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
