// Stand-in for the Facebook SDK: there is no Facebook app to share through here, so the dialog
// can never show and says so when asked to.
package com.facebook.share.widget;

import android.app.Activity;
import android.widget.Toast;

import com.facebook.share.model.ShareLinkContent;

public final class ShareDialog {
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow(Class<? extends ShareLinkContent> contentType) {
        return false;
    }

    public void show(ShareLinkContent content) {
        Toast.makeText(activity, "Facebook sharing is not available", Toast.LENGTH_SHORT).show();
    }
}
