package app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

import backend.Backend;

/**
 * The run command (README): starts the server stand-in, opens the launcher entry that the property
 * "launcher" names (a part of its class name), prints the texts on the screen it reaches and
 * writes target/launch.png. Plain "mvn test" skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws Exception {
        // Backend.start directly, so none of the resets that Host.start does take place.
        Backend.start();
        String wanted = System.getProperty("launcher", "LoginCheckClass");
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        String chosen = null;
        for (ResolveInfo entry : entries) {
            // The first entry is taken as a fallback, and any later entry whose name contains the
            // wanted text replaces it; with entries A, B and C where B and C match, C is chosen.
            if (chosen == null || entry.activityInfo.name.contains(wanted)) chosen = entry.activityInfo.name;
        }
        Activity screen = Robolectric.buildActivity(Class.forName(chosen).asSubclass(Activity.class), main).setup().get();
        // An always-true condition makes waitFor idle the main looper for 20 ms once, so work the
        // screen posted while starting gets to run.
        Host.waitFor("the screen it reaches", () -> true);
        Activity shown = screen;
        Intent next = org.robolectric.Shadows.shadowOf(screen).getNextStartedActivity();
        // A screen that started nothing, or that started something but stays open, is the one
        // printed.
        if (next != null && screen.isFinishing()) {
            // a launcher that only routes (LoginCheckClass) hands on to the screen it chose
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            Host.waitFor("the screen it reaches", () -> true);
        }
        System.out.println("Screen: " + shown.getClass().getName() + " \"" + shown.getTitle() + "\"");
        View root = shown.getWindow().getDecorView();
        print(root);
        // Exact specs make the window fill the bitmap size used below.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            // PNG is lossless, so the quality argument has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/launch.png");
    }

    private static void print(View v) {
        // Walks the tree depth first and prints only texts that are visible and not empty.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
