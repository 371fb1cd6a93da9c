package com.selroren.dsfchgktjigbf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (README), not a test: starts a screen in Robolectric, the app's host here,
 * prints the texts on it and writes a PNG of it to target/screen.png.
 * mvn -B -q test -Dtest=StartScreen [-Dactivity=Audio288585]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen {
    @Test
    public void start() throws Exception {
        // The "activity" system property picks the screen; without it the home screen starts.
        String name = System.getProperty("activity", HomeActivity.class.getSimpleName());
        // A bare name gets the app package, e.g. Audio288585 becomes
        // com.selroren.dsfchgktjigbf.Audio288585.
        if (!name.contains(".")) {
            name = "com.selroren.dsfchgktjigbf." + name;
        }
        // the tracks' web hosts (feeds, episodes, live streams) answer from stubs/web
        WebHosts hosts = WebHosts.start(new File("stubs/web"));
        AppServices services = new AppServices();
        // setup() runs create, start, resume and makes it visible, so the views are laid out and
        // have a size before drawing.
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class))
                .setup().get();
        // the services the screen binds and starts (audio, cache, its playlist manager) answer
        services.run();
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen " + name + ":");
        printTexts(root);

        // At xhdpi (2 px per dp) the 360x640 dp screen gives a 720x1280 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
        // Puts the previous default ProxySelector back.
        hosts.stop();
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
