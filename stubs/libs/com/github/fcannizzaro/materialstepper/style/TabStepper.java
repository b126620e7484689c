// Stand-in for fcannizzaro material-stepper: an AppCompatActivity showing the added steps one at a
// time under a row of their names, with Back and Next (Complete on the last step) buttons, all built
// in code by onCreate. Next asks the step's nextIf() and, when refused, shows its error() for the
// error timeout. The names are not clickable, so the steps always follow in order: linear mode and
// disabled touch are how it works anyway.
package com.github.fcannizzaro.materialstepper.style;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.fcannizzaro.materialstepper.AbstractStep;

import java.util.ArrayList;
import java.util.List;

public class TabStepper extends AppCompatActivity {
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    protected final Steps mSteps = new Steps();
    private String title;
    private int errorTimeout = 1500;
    private boolean previousVisible;
    private int content;
    private LinearLayout tabs;
    private TextView error;
    private Button back, next;
    private final Runnable hideError = () -> error.setVisibility(View.GONE);

    public void setErrorTimeout(int errorTimeout) {
        this.errorTimeout = errorTimeout;
    }

    public void setLinear(boolean linear) {
    }

    public void setPreviousVisible() {
        previousVisible = true;
    }

    /**
     * Ignored here, while the library uses it to switch to its alternative tab style.
     */
    public void setAlternativeTab(boolean alternativeTab) {
    }

    public void disabledTouch() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void addStep(AbstractStep step) {
        mSteps.list.add(step);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (title != null) super.setTitle(title);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        tabs = new LinearLayout(this);
        for (AbstractStep step : mSteps.list) {
            TextView tab = new TextView(this);
            tab.setText(step.name());
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, padding, 0, padding);
            tabs.addView(tab, new LinearLayout.LayoutParams(0, WRAP, 1));
        }
        error = new TextView(this);
        error.setGravity(Gravity.CENTER);
        error.setTextColor(Color.RED);
        error.setVisibility(View.GONE);
        FrameLayout frame = new FrameLayout(this);
        frame.setId(content = View.generateViewId());
        back = new Button(this);
        back.setText("Back");
        back.setOnClickListener(v -> onPrevious());
        next = new Button(this);
        next.setOnClickListener(v -> {
            if (mSteps.current < mSteps.list.size() - 1) onNext();
            else if (allowed()) onComplete();
        });
        LinearLayout bar = new LinearLayout(this);
        bar.addView(back, new LinearLayout.LayoutParams(0, WRAP, 1));
        bar.addView(next, new LinearLayout.LayoutParams(0, WRAP, 1));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(tabs);
        root.addView(error);
        root.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(bar);
        setContentView(root);
        getSupportFragmentManager().beginTransaction().add(content, mSteps.getCurrent()).commitNow();
        update();
        // The first step's view exists once the window shows.
        frame.post(() -> mSteps.getCurrent().onStepVisible());
    }

    public void onNext() {
        if (!allowed()) return;
        mSteps.getCurrent().onNext();
        show(mSteps.current + 1);
    }

    public void onPrevious() {
        if (mSteps.current > 0) show(mSteps.current - 1);
    }

    /** Called when the last step is left with Complete. */
    public void onComplete() {
    }

    private boolean allowed() {
        AbstractStep step = mSteps.getCurrent();
        if (step.nextIf()) return true;
        error.setText(step.error());
        error.setVisibility(View.VISIBLE);
        error.removeCallbacks(hideError);
        error.postDelayed(hideError, errorTimeout);
        return false;
    }

    private void show(int index) {
        AbstractStep to = mSteps.list.get(index);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().hide(mSteps.getCurrent());
        if (to.isAdded()) transaction.show(to);
        else transaction.add(content, to);
        transaction.commitNow();
        mSteps.current = index;
        update();
        to.onStepVisible();
    }

    private void update() {
        for (int i = 0; i < tabs.getChildCount(); i++) tabs.getChildAt(i).setAlpha(i == mSteps.current ? 1f : 0.4f);
        back.setVisibility(previousVisible && mSteps.current > 0 ? View.VISIBLE : View.INVISIBLE);
        next.setText(mSteps.current < mSteps.list.size() - 1 ? "Next" : "Complete");
    }

    public static final class Steps {
        private final List<AbstractStep> list = new ArrayList<>();
        private int current;

        public AbstractStep getCurrent() {
            return list.get(current);
        }
    }
}
