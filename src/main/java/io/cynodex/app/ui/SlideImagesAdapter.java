/*
 * Shows a list of Image models as swipeable pages, one page per image. instantiateItem inflates a
 * photo layout, puts it in the pager's container and starts loading the image by its id. The
 * inflated view is also the page's key object: isViewFromObject matches it and destroyItem removes
 * it.
 */
package io.cynodex.app.ui;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import io.cynodex.app.R;
import io.cynodex.app.api.ImagesService;
import io.cynodex.app.models.Image;

import java.util.List;

public class SlideImagesAdapter extends PagerAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<Image> images;



    public SlideImagesAdapter(Context context, List<Image> images) {
        this.context = context;
        this.images = images;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object instantiateItem(ViewGroup view, int position) {
        View myImageLayout = inflater.inflate(R.layout.prod_photo_view, view, false);
        ImageView myImage = myImageLayout.findViewById(R.id.image);
        // Adding at index 0 puts the new page first in the container's children. The pager places
        // pages by position, not by child order.
        view.addView(myImageLayout, 0);
        ImagesService imagesService = new ImagesService(context);
        // A new ImagesService is made for each page. The size argument is passed through
        // unchanged.
        imagesService.loadImage(images.get(position).id_image, myImage, 470);

        return myImageLayout;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    /**
     * Returning null and restoring nothing means the adapter keeps no state across recreation, so
     * pages are rebuilt from the list.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }
}
