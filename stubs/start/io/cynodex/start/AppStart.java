/*
 * Runs the app under Robolectric: it builds each activity the app starts from its Intent, prints
 * the texts of each one and saves a PNG of it, and stops once no new activity has started for
 * QUIET_MS.
 */
package io.cynodex.start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.cynodex.app.SplashScreen;
import io.cynodex.server.BackendServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric stands in for the Android host. It starts the backend replacement,
 * launches the launcher activity and then, as Android would, creates each activity the app
 * starts with its Intent. It prints every screen reached and saves a PNG of it under
 * target/screens. It types nothing; it stops when no new screen comes for a while.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private static final long QUIET_MS = 8000;

    private final List<ActivityController<? extends Activity>> running = new ArrayList<>();
    private int screens = 0;

    @Test
    public void run() throws Exception {
        BackendServer server = BackendServer.start(BackendServer.PORT);
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(RuntimeEnvironment.getApplication(), SplashScreen.class.getName());
            show(Robolectric.buildActivity(SplashScreen.class, launcher).setup());
            long last = System.currentTimeMillis();
            while (System.currentTimeMillis() - last < QUIET_MS) {
                shadowOf(Looper.getMainLooper()).idle();
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName())
                            .asSubclass(Activity.class);
                    // Unlike Android, the new activity is created and resumed before the earlier
                    // ones are paused, and the Intent's launch flags are not applied. Android
                    // pauses the old activity first and honours flags such as
                    // FLAG_ACTIVITY_CLEAR_TASK.
                    show(Robolectric.buildActivity(cls, next).setup());
                    last = System.currentTimeMillis();
                }
                for (ActivityController<? extends Activity> c : new ArrayList<>(running)) {
                    if (c.get().isFinishing()) {
                        c.pause().stop().destroy();
                        running.remove(c);
                    }
                }
                Thread.sleep(100);
            }
        } finally {
            server.stop();
        }
    }

    private void show(ActivityController<? extends Activity> controller) throws Exception {
        for (ActivityController<? extends Activity> c : running)
            if (!c.get().isFinishing())
                c.pause().stop();
        running.add(controller);
        // Lets the first layout pass and the animations it starts run before the screen is taken.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Activity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        screens++;
        System.out.println("SCREEN " + screens + ": " + activity.getClass().getSimpleName() + " " + texts);
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, String.format("%02d-%s.png", screens, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + png.getPath());
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0)
                texts.add(text.toString());
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }
}
