// Stand-in for the Facebook SDK: there is no Facebook app here, so sharing a link shows the link
// that would be shared.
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
        return true;
    }

    public void show(ShareLinkContent content) {
        Toast.makeText(activity, "Shared on Facebook: " + content.getContentUrl(), Toast.LENGTH_LONG).show();
    }
}
