package testsupport;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import com.w38s.StartupActivity;

/**
 * The app's host (README: how the app is started): starts the stand-in server and the launcher
 * activity under Robolectric, follows the screens the app opens, prints the texts the last one
 * shows and writes its screenshot to target/screen.png. With -Dstart.user=demo the session of a
 * seeded user is stored first, as after a login.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {
    @Test
    public void start() throws Exception {
        String user = System.getProperty("start.user", "");
        if (!user.isEmpty()) signIn(user);
        Activity screen = Robolectric.buildActivity(StartupActivity.class).setup().get();
        settle();
        for (Activity next = startNext(); next != null; next = startNext()) screen = next;
        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : texts(root)) System.out.println("  " + text);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File png = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
