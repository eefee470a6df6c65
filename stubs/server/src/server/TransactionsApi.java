package server;

/** Transactions endpoints of the stand-in server. */
public class TransactionsApi {
    static void register(ShopServer server) {
    }
}
