package velrobex.pctv.player;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: runs the app as a phone on the tuner's Wi-Fi would, under Robolectric, then prints the texts of the
 * screen in front and writes its picture to target/screen.png. Run by the README's start command
 * (mvn -q test -Dtest=StartApp), not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Phone phone = new Phone();
        phone.wifi(true, Phone.TUNER_SSID, Phone.TUNER_BSSID);
        phone.start(1000);
        if (phone.top() instanceof PermissionManagerActivity) phone.answerPermissions(true);
        phone.pump(Long.getLong("seconds", 4) * 1000);

        Activity top = phone.top();
        System.out.println("== " + top.getClass().getSimpleName() + " ==");
        System.out.print(phone.screenText());
        View root = top.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(picture: target/screen.png)");
    }
}
