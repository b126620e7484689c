/*
 * Shows the signed-in user's account as a four-page ViewPager: profile details with photo and
 * password change, saved addresses, payment methods and a points total. The inner PageAdapter
 * builds each page when the pager asks for it. Its setup methods store that page's widgets in
 * fragment fields and start the matching UserService request, so those fields stay null until
 * their page has been built. User data is read from the ApiService singleton each time it is
 * needed. Photo picking, camera capture, new cards and new addresses go out through activity
 * requests, and onActivityResult matches the returned request code to reload a list or upload the
 * chosen image.
 */
package io.cynodex.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.facebook.FacebookSdk;

import io.cynodex.app.R;
import io.cynodex.app.activities.NewAddressMapsActivity;
import io.cynodex.app.activities.NewCard;
import io.cynodex.app.api.ApiService;
import io.cynodex.app.api.IApiResponseListener;
import io.cynodex.app.api.ImagesService;
import io.cynodex.app.api.UserService;
import io.cynodex.app.custom.CustomFragment;
import io.cynodex.app.dialogs.CardAdapter;
import io.cynodex.app.models.Address;
import io.cynodex.app.models.ApiResult;
import io.cynodex.app.models.User;
import io.cynodex.app.ui.AddressEditAdapter;

import java.io.ByteArrayOutputStream;
import java.net.URISyntaxException;
import java.util.List;

public class ProfileFragment extends CustomFragment {

    private static final String TAG = "profileFrag";

    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }
    /**
     * Set by setCards when the payments page is built; getPayMethods's callback puts its adapter
     * here, so that page must exist before the callback runs.
     */
    private ListView cardList;
    private TextInputEditText txtPass;

    /**
     * Request codes that onActivityResult compares against; the address screen uses the literal 2
     * instead of a constant, so no constant here should take the value 2.
     */
    private static final int NEW_CARD = 20012;
    private static final int PERM_CAMERA = 40000;
    private static final int UPLOAD_IMAGE = 50002;
    private static final int TAKE_PICTURE = 50003;

    private ImageView takePicture;
    private ImageView imgUser;
    /**
     * Replaced as a whole by each successful getAddresses response and handed to the adapter built
     * from it.
     */
    private List<Address> addresses;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        setupView(view);
        return view;
    }

    /**
     * PageAdapter reads its titles with getString when it is constructed here, so the fragment
     * must already be attached, which holds inside onCreateView.
     */
    private void setupView(View view) {
        // ViewPager initialization
        ViewPager pager = view.findViewById(R.id.pager);
        // The margin is in pixels and separates neighbouring pages while swiping.
        pager.setPageMargin(10);
        pager.setAdapter(new PageAdapter());
    }

    /**
     * Gives the camera thumbnail a Uri so it can be loaded and uploaded the same way as a gallery
     * pick. insertImage writes the bitmap into the shared MediaStore image collection under the
     * title ProfilePic, and the path it returns is parsed into the Uri.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "ProfilePic", null);
        Log.d(TAG, "Path : " + path);
        return Uri.parse(path);
    }

    /**
     * Uploads the picture for the current user's id through UserService.setPicture and reports the
     * outcome in a dialog. A URISyntaxException thrown by setPicture is shown at once instead of
     * through the listener.
     */
    private void setUserImage(Uri selectedImage) {
        User user = ApiService.getInstance().getUserInfo();
        UserService userService = new UserService(getActivity());
        try {
            userService.setPicture(selectedImage, user.id, new IApiResponseListener() {
                @Override
                public void onApiActionResponse(ApiResult result) {
                    new SweetAlertDialog(getContext(), SweetAlertDialog.SUCCESS_TYPE)
                            .setTitleText(getString(R.string.success))
                            .setContentText(getString(R.string.data_saved))
                            .show();
                }

                @Override
                public void onApiActionResponseError(String error) {
                    new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("Oops...")
                            .setContentText(error)
                            .show();
                }
            });
        } catch (URISyntaxException e) {
            e.printStackTrace();
            new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("Oops...")
                    .setContentText(e.getMessage())
                    .show();
        }
    }

    /**
     * Only RESULT_OK results are handled, and each request code has its own independent check. For
     * example, a camera result with 50003 saves the thumbnail, shows it in the round image view
     * and uploads it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: " + resultCode);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2) {
                Log.d(TAG, "onActivityResult: Actualizando info");
                getAddresses();
            }

            if (requestCode == NEW_CARD) {
                getPayMethods();
            }

            // Any exception in the capture branch, such as a result with no extras, is only
            // printed; the user sees no dialog.
            try {
                if (requestCode == TAKE_PICTURE) {
                    // ACTION_IMAGE_CAPTURE started without an output location returns a small
                    // bitmap under the "data" extra.
                    Bitmap photo = (Bitmap) data.getExtras().get("data");
                    Uri tempUri = getImageUri(FacebookSdk.getApplicationContext(), photo);

                    ImagesService imageService = new ImagesService(getContext());
                    imageService.loadImageCircle(tempUri.toString(), imgUser);
                    setUserImage(tempUri);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The upload is started before the preview is loaded, and preview failures are caught
            // on their own so they cannot stop the upload.
            if (requestCode == UPLOAD_IMAGE) {
                Uri selectedImage = data.getData();
                Log.i(TAG, "SelectedImage: " + selectedImage);

                setUserImage(selectedImage);
                try {
                    ImagesService imageService = new ImagesService(getContext());
                    imageService.loadImageCircle(selectedImage.toString(), imgUser);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Chooses the action by the clicked view's id. The card screen is started from the
        // fragment, so its result arrives here with NEW_CARD.
        switch (v.getId()) {
            case R.id.btnNewCard:
                Intent newCard = new Intent(getContext(), NewCard.class);
                startActivityForResult(newCard, NEW_CARD);
                break;
            case R.id.btnNewAddress:
                Intent newAddress = new Intent(getActivity(), NewAddressMapsActivity.class);
                // The address screen is started through the hosting activity, so request code 2
                // belongs to the activity's result handling.
                getActivity().startActivityForResult(newAddress, 2);

                break;

        }
    }

    /**
     * Fetches the current user's payment methods and replaces the card list's adapter with a
     * CardAdapter built from result.pay_methods.
     */
    private void getPayMethods() {
        UserService userService = new UserService(getContext());
        User user = ApiService.getInstance().getUserInfo();
        userService.getPayMethods(user.id, new IApiResponseListener() {
            @Override
            public void onApiActionResponse(ApiResult result) {
                // A response that arrives after the fragment is hidden is dropped, as for the
                // addresses below.
                if (!isVisible()) {
                    return;
                }
                CardAdapter ca = new CardAdapter(getActivity(), result.pay_methods, true);
                cardList.setAdapter(ca);
            }

            @Override
            public void onApiActionResponseError(String error) {
                if (!isVisible()) {
                    return;
                }
                new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                        .setTitleText("Oops...")
                        .setContentText(error)
                        .show();
            }
        });
    }
    private ListView lstAddress;
    /**
     * Same pattern as getPayMethods for addresses; lstAddress must already be set by setAddress
     * when the response arrives.
     */
    private void getAddresses() {
        User user = ApiService.getInstance().getUserInfo();
        UserService userService = new UserService(getContext());
        userService.getUserAddress(user.id, new IApiResponseListener() {
            @Override
            public void onApiActionResponse(ApiResult result) {
                if (!isVisible()) {
                    return;
                }
                addresses = result.addresses;
                AddressEditAdapter adapter = new AddressEditAdapter
                        (getContext(), addresses);
                lstAddress.setAdapter(adapter);
            }

            @Override
            public void onApiActionResponseError(String error) {
                if (!isVisible()) {
                    return;
                }
                new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                        .setTitleText("Oops...")
                        .setContentText(error)
                        .show();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Fills the profile page from the session user. Name, email, username and phone are disabled
     * so they show read-only, and only the password field can be edited. Also wires the gallery,
     * camera and save handlers.
     */
    private void setProfile(View view) {

        takePicture = view.findViewById(R.id.take_picture);
        imgUser = view.findViewById(R.id.img_user);

        TextInputEditText txtName = view.findViewById(R.id.txtName);
        txtName.setEnabled(false);
        TextInputEditText txtEmail = view.findViewById(R.id.email);
        txtEmail.setEnabled(false);
        TextInputEditText txtUser = view.findViewById(R.id.txtUsername);
        txtUser.setEnabled(false);
        TextInputEditText txtPhone = view.findViewById(R.id.txtPhone);
        txtPhone.setEnabled(false);
        txtPass = view.findViewById(R.id.password);

        User userSession = ApiService.getInstance().getUserInfo();

        txtName.setText(userSession.firstName);
        txtEmail.setText(userSession.email);
        txtUser.setText(userSession.username);
        txtPhone.setText(userSession.mobile);

        // An id_image of 0 or less means no stored picture, so the view keeps its layout default
        // and no load is started.
        if (userSession.id_image > 0) {
            ImagesService imageService = new ImagesService(getContext());
            imageService.loadImageCircle(userSession.id_image, imgUser, 80);
        }

        // Tapping the photo opens a chooser for any image type; the pick comes back as
        // UPLOAD_IMAGE.
        imgUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mostrar galeria de imagenes
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), UPLOAD_IMAGE);
            }
        });

        takePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The camera opens only when camera, read-storage and write-storage permission are
                // all granted. If any one is missing, all three are requested and that tap ends
                // there. onRequestPermissionsResult only calls super, so the user taps again after
                // granting.
                if (ContextCompat.checkSelfPermission(getContext(),
                        android.Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(getContext(),
                                android.Manifest.permission.READ_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(getContext(),
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {

                    String camPermission = android.Manifest.permission.CAMERA;
                    String readPermission = android.Manifest.permission.READ_EXTERNAL_STORAGE;
                    String writePermission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
                    requestPermissions(new String[]{camPermission, readPermission, writePermission},
                            PERM_CAMERA);

                } else {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // With no app able to handle the capture intent, the tap does nothing.
                    if (takePictureIntent.resolveActivity(getContext().getPackageManager()) != null) {
                        startActivityForResult(takePictureIntent, TAKE_PICTURE);
                    }
                }

            }
        });

        final Button btnSave = view.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty or whitespace-only input such as three spaces has a trimmed length of 0,
                // so an error is shown on the field and no request is sent.
                if (txtPass.getText() == null
                        || TextUtils.getTrimmedLength(txtPass.getText().toString()) == 0) {
                    txtPass.setError(getString(R.string.error_invalid_password));
                    return;
                }
                UserService userService = new UserService(getActivity());
                // The untrimmed text is sent, so surrounding spaces in a non-blank password are
                // kept.
                userService.updatePass(ApiService.getInstance().getUserInfo().id, txtPass.getText().toString(), new IApiResponseListener() {
                    @Override
                    public void onApiActionResponse(ApiResult result) {
                        new SweetAlertDialog(getContext(), SweetAlertDialog.SUCCESS_TYPE)
                                .setTitleText(getString(R.string.success))
                                .setContentText(getString(R.string.data_saved))
                                .show();
                    }

                    @Override
                    public void onApiActionResponseError(String error) {
                        new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("Oops...")
                                .setContentText(error)
                                .show();
                    }
                });

            }
        });

    }

    /**
     * Shows the session user's acc_points as plain text on the fourth page.
     */
    private void setCynodexPoints(View view) {
        User user = ApiService.getInstance().getUserInfo();
        TextView txtPoints = view.findViewById(R.id.txt_points);
        txtPoints.setText(String.valueOf(user.acc_points));
    }

    /**
     * Fixed four-page adapter: positions 0 to 3 map to profile, addresses, payment methods and
     * points, in that order.
     */
    private class PageAdapter extends PagerAdapter {

        private static final String TAG = "paProfile";
        /**
         * The order must match the switch in instantiateItem; getCount takes its value from this
         * array's length, which is 4.
         */
        private String[] titles = {
                getString(R.string.profile),
                getString(R.string.my_address),
                getString(R.string.my_payament_methods),
                getString(R.string.my_cynodex_points)};

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page inflates its own layout and runs its setup, which may start a network
            // request. The pager calls this again when a destroyed page comes back, so the
            // requests repeat.
            LayoutInflater layoutInflater =
                    (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = null;

            switch (position) {
                case 0:
                    Log.d(TAG, "Profile");
                    // Inflated without a parent and then added to the container below, which is
                    // what the pager expects.
                    view = layoutInflater.inflate(R.layout.view_profile, null);
                    setProfile(view);
                    break;
                case 1:
                    view = layoutInflater.inflate(R.layout.view_address, null);
                    setAddress(view);
                    break;
                case 2:
                    view = layoutInflater.inflate(R.layout.view_payment_methods, null);
                    setCards(view);
                    break;
                case 3:
                    view = layoutInflater.inflate(R.layout.view_cynodex_points, null);
                    setCynodexPoints(view);
                    break;
            }

            container.addView(view);
            return view;
        }

        /**
         * The list is stored before the request starts so the callback has a target.
         */
        private void setCards(View view) {
            cardList = view.findViewById(R.id.lstPaymentMethods);

            getPayMethods();

            Button btnNew = view.findViewById(R.id.btnNewCard);
            setTouchNClick(btnNew);
        }

        /**
         * Removes the page view; fragment fields such as cardList keep pointing at the removed
         * widgets until the page is built again.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            container.removeView((View) view);
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as its key, so an identity comparison
            // is enough.
            return view == o;
        }

        /**
         * Stores the address list before requesting, as setCards does; the new-address button's
         * clicks reach this fragment's onClick.
         */
        private void setAddress(View view) {
            lstAddress = view.findViewById(R.id.lstAddress);

            getAddresses();

            Button btnNew = view.findViewById(R.id.btnNewAddress);
            setTouchNClick(btnNew);
        }

    }
}
