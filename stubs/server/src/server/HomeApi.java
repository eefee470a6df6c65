package server;

/** Home endpoints of the stand-in server. */
public class HomeApi {
    static void register(ShopServer server) {
    }
}
