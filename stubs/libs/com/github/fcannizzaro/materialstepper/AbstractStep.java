// Stand-in for fcannizzaro material-stepper: one step of a TabStepper, a support Fragment.
package com.github.fcannizzaro.materialstepper;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.github.fcannizzaro.materialstepper.style.TabStepper;

public abstract class AbstractStep extends Fragment {
    /** The stepper hosting this step, known once attached. */
    protected TabStepper mStepper;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mStepper = (TabStepper) context;
    }

    /** The tab label. */
    public abstract String name();

    /** Whether the stepper may go on from this step. */
    public boolean nextIf() {
        return true;
    }

    /** Shown when nextIf() refuses. */
    public String error() {
        return null;
    }

    /** Called each time this step is shown. */
    public void onStepVisible() {
    }

    /** Called when the stepper goes on from this step. */
    public void onNext() {
    }
}
