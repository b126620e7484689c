/*
 * Shows a product's images both in a swipeable pager and in a three-column grid. The product comes
 * from the intent and its full info is fetched through ProdsService. parseImages then picks the
 * images to show and gives the same list to both views. setPagerPosition lets a caller jump the
 * pager to a grid entry.
 */
package io.cynodex.app.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.widget.Toast;

import io.cynodex.app.R;
import io.cynodex.app.api.IApiResponseListener;
import io.cynodex.app.api.ProdsService;
import io.cynodex.app.custom.CustomActivity;
import io.cynodex.app.models.ApiResult;
import io.cynodex.app.models.Image;
import io.cynodex.app.models.Product;
import io.cynodex.app.ui.RVImagesProductAdapter;
import io.cynodex.app.ui.SlideImagesAdapter;

import java.util.ArrayList;
import java.util.List;

public class PhotoActivity extends CustomActivity {

    private static final String TAG = "PhotoAct";
    private ViewPager mPager;
    private RVImagesProductAdapter adapterImages;
    private Product product;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // getImagesProduct reads this product's id_product and id_store, so the extra has to be
        // present.
        product = (Product) getIntent().getSerializableExtra("product");
        setupView();
    }

    private void setupView() {
        mPager = findViewById(R.id.pager);

        RecyclerView rvImages = findViewById(R.id.rec_images);
        rvImages.setLayoutManager(new GridLayoutManager(this, 3));
        adapterImages = new RVImagesProductAdapter(this);
        rvImages.setAdapter(adapterImages);

        getImagesProduct();
    }

    private void getImagesProduct() {
        ProdsService service = new ProdsService(this);
        service.info(product.id_product, product.id_store, new IApiResponseListener() {
            @Override
            public void onApiActionResponse(ApiResult response) {
                Log.i(TAG, "Get Product - info: " + response.product);
                parseImages(response.product.images);
            }

            @Override
            public void onApiActionResponseError(String error) {
                Toast.makeText(PhotoActivity.this, "Error: " + error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void parseImages(List<Image> imgs) {
        List<Image> productImages = new ArrayList();
        List<Image> genericImages = new ArrayList<>();
        // Parse por id store
        for (Image img : imgs) {
            // Images tagged with this product's store are kept, images tagged store 0 are generic,
            // and images of any other store are dropped. For example, with store 7 and images
            // tagged 7, 0 and 3, only the 7 one is shown.
            if (img.prod_pics.id_store == product.id_store) {
                productImages.add(img);
                continue;
            }
            if (img.prod_pics.id_store == 0) {
                genericImages.add(img);
            }
        }
        // Generic images are a fallback, used only when no store-specific image exists. For
        // example, tags 0, 0 and 3 show both 0 images.
        if (productImages.size() < 1 && genericImages.size() > 0) {
            productImages.addAll(genericImages);
        }
        // The pager and the grid get the same list, so an index means the same image in both.
        mPager.setAdapter(new SlideImagesAdapter(PhotoActivity.this, productImages));
        adapterImages.setItems(productImages);
        adapterImages.notifyDataSetChanged();
    }

        /**
         * position is a list position, not an image id.
         */
        public void setPagerPosition(int position) {
        // Passing true animates the page change instead of jumping straight to it.
        mPager.setCurrentItem(position, true);
    }

}
