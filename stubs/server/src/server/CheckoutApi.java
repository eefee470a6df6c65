package server;

/** Checkout endpoints of the stand-in server. */
public class CheckoutApi {
    static void register(ShopServer server) {
    }
}
