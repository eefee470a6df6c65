package server;

/** Order endpoints of the stand-in server. */
public class OrderApi {
    static void register(ShopServer server) {
    }
}
