package io.cynodex.app.custom;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Base of the app's fragments. The title given with setTitle becomes the activity title whenever
 * the fragment is resumed and visible to the user; a null title leaves the current one.
 */
public class CustomFragment extends Fragment implements View.OnClickListener {
    private String title = null;

    public void setTitle(String title) {
        this.title = title;
        showTitle();
    }

    @Override
    public void onResume() {
        super.onResume();
        showTitle();
    }

    /**
     * Pager pages learn here that they became the current page.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        showTitle();
    }

    private void showTitle() {
        if (title != null && isResumed() && getUserVisibleHint())
            getActivity().setTitle(title);
    }

    public View setTouchNClick(View view) {
        view.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
    }
}
