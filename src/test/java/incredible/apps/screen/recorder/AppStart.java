/*
 * Drives one activity through its full start-up with Robolectric, settles the main looper, then
 * reports what is on screen. The intent is the package's launch intent unless system properties
 * set the class or the data. If the latest dialog is showing, its texts are printed in their own
 * section. The PNG is always drawn from the activity's decor view, so a dialog's texts are printed
 * but its window is not in the image.
 */
package incredible.apps.screen.recorder;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, which plays the part of Android's launcher: it opens the manifest's
 * launcher activity (or -Dactivity=ClassName with an optional -Duri=data), grants the runtime and overlay
 * permissions when run with -Dgrant=true, writes a PNG of the screen (-Dpng=path, default target/screen.png)
 * and prints the texts that are visible. Not part of the test suite: run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("grant")) {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions lists every permission in the manifest, normal ones included,
            // so later permission checks in the app pass.
            shadowOf(app).grantPermissions(info.requestedPermissions);
            org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String activity = System.getProperty("activity", "");
        if (!activity.isEmpty()) {
            // A name without a dot is taken as relative to the package, e.g. MainActivity becomes
            // the package name plus ".MainActivity".
            intent = new Intent().setClassName(app, activity.contains(".") ? activity : app.getPackageName() + "." + activity);
        }
        String uri = System.getProperty("uri", "");
        if (!uri.isEmpty()) {
            intent.setData(Uri.parse(uri));
        }
        // The class named by the intent's component is loaded and must be an Activity; asSubclass
        // throws ClassCastException otherwise.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, post-create, resume and visible, so the window has its views
        // and a size before anything is read.
        Activity shown = Robolectric.buildActivity(type, intent).setup().get();
        // Runs work posted to the main thread during start-up, such as dialogs or fragment
        // changes, before the screen is inspected.
        shadowOf(Looper.getMainLooper()).idle();

        View root = shown.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            root = dialog.getWindow().getDecorView();
        }
        System.out.println("Screen: " + shown.getClass().getSimpleName() + " \"" + shown.getTitle() + "\"");
        printTexts(shown.getWindow().getDecorView());
        // Identity comparison: the dialog section prints only when root was switched to a dialog's
        // decor view.
        if (root != shown.getWindow().getDecorView()) {
            System.out.println("Dialog:");
            printTexts(root);
        }
        View screen = shown.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; NATIVE graphics mode makes draw produce
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("png", "target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A hidden subtree is skipped as a whole, since isShown is false when the view or any
        // ancestor is not visible.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are skipped; Button extends TextView, so button labels print too.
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
