/*
 * Shows one activity in a Robolectric environment for inspection by hand. It picks the launcher
 * activity or the named one, and starts the local feed server and binds the audio service through
 * AudioScreenTestBase. It then lets the looper and started services run for about a second, lays
 * the window out at a fixed size, prints its visible texts and draws it to a PNG.
 */
package com.briritra.hazemsadeer;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Starts the app under Robolectric (not part of the test run): opens the manifest's launcher
 * activity, or the one named by -Dactivity=ClassName, prints the texts shown and writes
 * target/screen.png. Run: mvn test -Dtest=StartApp [-Dactivity=AndromoAboutActivity]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // An empty property falls back to the first launcher activity; a name with no dot gets the
        // package prefix, so AndromoAboutActivity becomes
        // com.briritra.hazemsadeer.AndromoAboutActivity, while a name with a dot is used as given.
        String name = System.getProperty("activity", "");
        if (name.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // get(0) throws if the manifest declares no launcher activity.
            ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
            name = launcher.activityInfo.name;
        } else if (!name.contains(".")) {
            name = "com.briritra.hazemsadeer." + name;
        }
        // the screens bind the audio service, start playlist managers and read feeds (served locally)
        AudioScreenTestBase.serve();
        ServiceController<AudioService> audio = AudioScreenTestBase.bindAudioService(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().get();
        // 50 passes with 20 ms sleeps, about one second, so work posted by the screen and its
        // services can settle before drawing.
        for (int i = 0; i < 50; i++, Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            AudioScreenTestBase.runStartedServices(RuntimeEnvironment.getApplication(), audio, new ArrayList<Intent>());
        }

        View root = activity.getWindow().getDecorView();
        // 720 × 1280 px is 360 × 640 dp at xhdpi's factor of 2, matching the Config qualifiers.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        System.out.println("Screen: " + name);
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist under the working
        // directory.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/screen.png");
    }

    private static void printTexts(View view) {
        // A view that isn't VISIBLE is skipped along with its whole subtree, so nothing inside a
        // hidden container is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
