/*
 * A runnable demonstration rather than a check: it asserts nothing and fails only when a step
 * throws. For example, it fails when SplashScreen starts no activity within Ui.until's limit of
 * about 30 seconds, or when the started component is not an Activity. Its results are the text
 * tree on standard output and the PNG file.
 */
package mobile.mancharter.charterflight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standins.StandIns;

/**
 * Starts the app as a user would, with Robolectric as the device: the stand-in servers are started
 * and the agency settings pointed at them, the manifest's permissions are granted as an install
 * grants them, SplashScreen is launched and runs to the screen it opens; that screen's views are
 * printed and a screenshot saved to target/start-screen.png. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandIns.start();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // GET_PERMISSIONS makes requestedPermissions hold every permission the manifest asks for.
        // Granting all of them lets the app's permission checks report granted from the first
        // screen on.
        PackageInfo info = pm.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(info.requestedPermissions);

        Intent next = Ui.nextStarted(Robolectric.buildActivity(SplashScreen.class).setup().get());
        // The next screen is known only by the intent's component name, so its class is loaded by
        // name. asSubclass throws ClassCastException if that class is not an Activity.
        Class<? extends Activity> screenClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        // Building with the same intent hands the screen whatever SplashScreen put into it, extras
        // included.
        Activity screen = Robolectric.buildActivity(screenClass, next).setup().get();
        // Forty rounds of 50 ms, about 2 s, give work on other threads time to post back, and each
        // idle runs what has reached the main looper by then.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("Screen: " + screenClass.getSimpleName() + " \"" + screen.getTitle() + "\"");
        View root = screen.getWindow().getDecorView();
        print(root, "");
        // Measuring and laying out at exactly 480 by 800 px, the size of the bitmap below, fixes
        // the frame the drawing uses whatever display Robolectric emulates.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and mkdirs creates target when it does
        // not exist yet.
        File png = new File("target/start-screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Prints the view tree depth first, one line per view, indented two spaces per level. Each
     * line gives the class name, the resource name when there is one, and for a TextView its text
     * or, when that is empty, its hint. A view that is not VISIBLE is skipped together with all
     * its children.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Ids of zero or below, such as View.NO_ID, name no resource, so no lookup is tried.
        String id = view.getId() > 0 ? safeName(view) : "";
        String text = "";
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // A TextView with empty text and no hint prints "null", since string concatenation
            // turns a null hint into that word.
            text = " \"" + (textView.getText().length() > 0 ? textView.getText() : textView.getHint()) + "\"";
        }
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    /**
     * A positive id need not be a resource id; ids made with View.generateViewId have no entry.
     * getResourceEntryName then throws, and the view is printed without a name.
     */
    private static String safeName(View view) {
        try {
            return " #" + view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return "";
        }
    }
}
