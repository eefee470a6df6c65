package server;

/** Favorites endpoints of the stand-in server. */
public class FavoritesApi {
    static void register(ShopServer server) {
    }
}
