package server;

/** Balance endpoints of the stand-in server. */
public class BalanceApi {
    static void register(ShopServer server) {
    }
}
