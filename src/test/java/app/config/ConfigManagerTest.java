/*
 * Robolectric tests that pass URLs to ConfigManager.handleUrl and read the next started activity
 * to see where each link went. fresh resets the singleton by reflection and signs in. It then
 * clears the singleton again so that StartupActivity builds the ConfigManager, drains the screen
 * startup opened, and takes that same instance for the tests. assertOpens compares the target
 * component's class, or the action when the intent has no component, against a name under
 * com.w38s.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.w38s.StartupActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import testsupport.AppTest;

/** The link router: app links open their native screens, other app pages the in-app browser, other hosts outside. */
public class ConfigManagerTest extends AppTest {
    private ConfigManager config;

    @Before
    public void fresh() throws Exception {
        Field instance = ConfigManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static instance makes each test start from a new ConfigManager rather than
        // one left by an earlier test.
        instance.set(null, null);
        signIn("demo");
        // Cleared again after signIn, so the ConfigManager used below is the one StartupActivity
        // creates.
        instance.set(null, null);
        // the launcher is the app's first screen: it creates the ConfigManager (which starts screens)
        Robolectric.buildActivity(StartupActivity.class).setup();
        settle();
        // Throws away the screen that startup opened, so a test's first getNextStartedActivity
        // returns the link's target.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        config = ConfigManager.getInstance(RuntimeEnvironment.getApplication());
    }

    private Intent open(String url) {
        config.handleUrl(url);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The screen is named as under com.w38s. */
    private Intent assertOpens(String url, String screen) {
        Intent intent = open(url);
        // The url is the assertion message, so a failing route names itself.
        assertEquals(url, "com.w38s." + screen, intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void eachRouteOpensItsScreen() {
        String[][] routes = {
                {"/in-app/edit-profile", "EditProfileActivity"},
                {"/in-app/favorites", "FavoritesActivity"},
                {"/in-app/settings/change-password", "settings.PasswordActivity"},
                {"/in-app/settings/pin-app", "settings.PinAppActivity"},
                {"/in-app/settings/pin-trx", "settings.PinTrxActivity"},
                {"/in-app/settings", "SettingsActivity"},
                {"/user/login", "LoginActivity"},
                {"/user/forgot-password", "ForgotPassActivity"},
                {"/faq", "FaqActivity"},
                {"/akun/verifikasi", "VerificationsActivity"},
                {"/akun/profil", "AccountActivity"},
                {"/user/logout", "AccountActivity"},
                {"/akun/riwayat-saldo", "BalanceActivity"},
                {"/akun/notifikasi", "NotificationActivity"},
                {"/akun/deposit", "DepositActivity"},
                {"/akun/riwayat-transaksi", "TransactionsActivity"},
                {"/akun/pengaturan", "SettingsActivity"},
                {"/akun/contact-us", "ContactUsActivity"},
                {"/testimonial", "TestimonialActivity"},
                {"/blog", "BlogActivity"},
                {"/", "HomeActivity"},
        };
        // Each path is prefixed with the test server's base url, which makes it an app link.
        for (String[] route : routes) assertOpens(server.url() + route[0], route[1]);
        // Paths without a host are routed the same way. The transfer route reuses the balance
        // screen with its transfer extra set to true.
        assertEquals(true, assertOpens("/akun/transfer-saldo", "BalanceActivity").getBooleanExtra("transfer", false));
        assertEquals("cara-isi-pulsa", assertOpens("/blog/cara-isi-pulsa", "BlogSinglePostActivity").getStringExtra("slug"));
        // The expected id 2 is the trailing number of the last path segment.
        assertEquals(2, assertOpens("/produk/pulsa/telkomsel/telkomsel-10000-2", "ProductDetailsActivity").getIntExtra("id", 0));
        Intent order = assertOpens("/in-app/order-page?product=pulsa&provider_id=1&phone=0812", "OrderActivityV2");
        assertEquals("pulsa", order.getStringExtra("product_id"));
        assertEquals(1, order.getIntExtra("provider_id", 0));
        assertEquals("0812", order.getStringExtra("phone"));
        // share starts a chooser whose wrapped intent carries the message parameter as its text.
        Intent share = open("/in-app/share?message=Halo&title=Bagikan");
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals("Halo", share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void otherPagesOfTheAppOpenInTheBrowserAndOtherHostsOutside() {
        // A bare page name becomes an absolute url on the server's host before it reaches the
        // browser screen.
        assertEquals(server.url() + "/harga", assertOpens("harga", "WebViewActivity").getStringExtra("url"));
        // This other host still opens inside the app, while unlisted hosts get an ACTION_VIEW
        // intent.
        assertEquals("https://t.me/toko", assertOpens("https://t.me/toko", "WebViewActivity").getStringExtra("url"));
        Intent outside = open("https://example.org/promo");
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://example.org/promo", outside.getDataString());
        // a host that only holds a trusted one in its name is another host
        assertEquals(Intent.ACTION_VIEW, open("https://wwwxt.me/toko").getAction());
    }

    @Test
    public void productLinkWithoutAnIdOpensInTheBrowser() {
        // A product path whose last segment is empty gives no id, so the full url goes to the
        // browser screen instead.
        assertEquals(server.url() + "/produk/pulsa/telkomsel/", assertOpens("/produk/pulsa/telkomsel/", "WebViewActivity").getStringExtra("url"));
    }

    @Test
    public void autoLoginCarriesALongTargetWhole() {
        // The target has a query and trailing characters, so the check covers the whole string and
        // not just the path.
        String target = server.url() + "/produk/pulsa/telkomsel/telkomsel-10000-2?ref=promo~~~";
        String redirect = Uri.parse(config.buildAutoLoginUrl(target)).getQueryParameter("redirect");
        // The redirect parameter is the standard Base64 of the complete target.
        assertEquals(target, new String(java.util.Base64.getDecoder().decode(redirect)));
    }
}
