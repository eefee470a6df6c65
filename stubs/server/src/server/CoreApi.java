package server;

/** Core endpoints of the stand-in server. */
public class CoreApi {
    static void register(ShopServer server) {
    }
}
