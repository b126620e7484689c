/*
 * Drives the profile screen of a demo session opened in MainActivity, and checks each action both
 * on screen and in the test server's record for user 1. One test saves a new password, uploads a
 * picture through the chooser and reads the points page. Another leaves the payment page before
 * its reply comes. A third refuses a blank password and keeps the stored one.
 */
package io.cynodex.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import io.cynodex.app.AppTestBase;
import io.cynodex.app.MainActivity;
import io.cynodex.app.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile: password, picture, points. */
public class ProfileFragmentTest extends AppTestBase {

    /**
     * Set by openProfile() and needed later to answer the chooser and to press back.
     */
    private MainActivity main;

    /**
     * Each test calls this first, because it fills main before anything reads it.
     */
    private ProfileFragment openProfile() {
        main = openDemoMain();
        return openProfile(main);
    }

    @Test
    public void profileSavesPasswordUploadsPictureShowsPoints() throws Exception {
        ProfileFragment profile = openProfile();
        ((TextView) profile.getView().findViewById(R.id.password)).setText("newpass9");
        profile.getView().findViewById(R.id.btnSave).performClick();
        // The save reaches the server asynchronously, so the test polls the stored password
        // instead of asserting straight after the click.
        waitFor("the password", () -> "newpass9".equals(server.data.user(1).password));
        waitFor("the dialog", () -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
        assertEquals("Success", ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText());

        // A 40 by 40 RGB PNG is written to a temp file and its bytes are kept, so the upload can
        // be compared byte for byte with what the server stored.
        File picture = File.createTempFile("pic", ".png");
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", picture);
        byte[] bytes = Files.readAllBytes(picture.toPath());
        ImageView avatar = profile.getView().findViewById(R.id.img_user);
        avatar.performClick();
        // Tapping the avatar starts a chooser for a result. The test answers it with RESULT_OK and
        // the file's URI, as if the user had picked that file.
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // id_image stays 0 until the upload is linked to the user. After that it keys the stored
        // bytes in server.data.pictures.
        waitFor("the picture", () -> server.data.user(1).id_image != 0);
        assertArrayEquals(bytes, server.data.pictures.get(server.data.user(1).id_image));
        waitFor("the picture in the avatar", () -> avatar.getDrawable() instanceof BitmapDrawable);

        ViewPager pager = profile.getView().findViewById(R.id.pager);
        // Page 3 holds the points, and false skips the scroll animation. The next step polls until
        // txt_points exists, because the page's view may not be there yet.
        pager.setCurrentItem(3, false);
        waitFor("the points page", () -> profile.getView().findViewById(R.id.txt_points) != null);
        assertEquals("120", ((TextView) profile.getView().findViewById(R.id.txt_points)).getText().toString());
    }

    @Test
    public void leavingBeforeThePayMethodsArriveIsNoCrash() {
        ProfileFragment profile = openProfile();
        // The backend answers only once the user has left the profile.
        synchronized (server.data) {
            ((ViewPager) profile.getView().findViewById(R.id.pager)).setCurrentItem(2, false);
            waitFor("the payment page", () -> profile.getView().findViewById(R.id.lstPaymentMethods) != null);
            main.onBackPressed();
        }
        waitFor("the home screen", () -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MainFragment);
        // AppTestBase lets the pay methods' reply reach the app before the test ends.
    }

    @Test
    public void blankPasswordIsRefused() {
        ProfileFragment profile = openProfile();
        TextView password = profile.getView().findViewById(R.id.password);
        password.setText("   ");
        profile.getView().findViewById(R.id.btnSave).performClick();
        assertEquals("Invalid password", password.getError().toString());
        // Both checks run right after the click without waiting: the field's error is already set
        // and the server still holds demo123, so nothing was saved.
        assertEquals("demo123", server.data.user(1).password);
    }
}
