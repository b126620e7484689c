package io.cynodex.app.custom;

import android.app.Activity;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * Base of the app's activities: views wired with setTouchNClick report to onClick.
 */
public class CustomActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "CustomActivity";

    public View setTouchNClick(int id) {
        View view = findViewById(id);
        view.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * TransitionManager keeps running transitions in static state keyed by their scene root, which
     * can hold a finished activity's window. Removes this activity's entry when it is there.
     */
    public void removeActivityFromTransitionManager(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
        try {
            Field field = TransitionManager.class.getDeclaredField("sRunningTransitions");
            field.setAccessible(true);
            WeakReference<?> ref = (WeakReference<?>) ((ThreadLocal<?>) field.get(null)).get();
            if (ref != null && ref.get() != null)
                ((Map<?, ?>) ref.get()).remove(activity.getWindow().getDecorView());
        } catch (Exception e) {
            Log.d(TAG, "removeActivityFromTransitionManager: " + e);
        }
    }
}
