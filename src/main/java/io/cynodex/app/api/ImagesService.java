/*
 * Loads remote images into views through Glide: SVGs go through one request builder prepared in
 * the constructor, and bitmaps are shown plain, cropped to a circle, or as a layout background.
 * Each method only starts an asynchronous load bound to the stored context, and the result reaches
 * the target view later. The integer-id variants turn an id and a size into a URL through
 * ApiService.getImageUrl and then follow the same path as the URL variants.
 */
package io.cynodex.app.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.StreamEncoder;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.resource.file.FileToStreamDecoder;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.caverock.androidsvg.SVG;

import io.cynodex.app.R;
import io.cynodex.app.utils.CircleTransform;
import io.cynodex.app.utils.SvgDecoder;
import io.cynodex.app.utils.SvgDrawableTranscoder;
import io.cynodex.app.utils.SvgSoftwareLayerSetter;

import java.io.InputStream;

public class ImagesService extends BaseService {
    private final static String TAG = "imgService";
    /**
     * Built once per service and reused by every loadSvg call, so its decoder chain, placeholder,
     * animation and listener are shared by all SVG loads.
     */
    private final GenericRequestBuilder<Uri, InputStream, SVG, PictureDrawable> requestBuilder;

    public ImagesService(Context context){
        super(context);

        // The raw stream is written to the disk cache by StreamEncoder, then read back as a file
        // stream and decoded again with SvgDecoder, so cached and fresh loads yield the same SVG;
        // SvgDrawableTranscoder then turns that SVG into the PictureDrawable the view displays.
        requestBuilder = Glide
                .with(context)
                .using ( Glide.buildStreamModelLoader( Uri.class, context ), InputStream.class)
                .from( Uri.class )
                .as( SVG.class )
                .transcode( new SvgDrawableTranscoder(), PictureDrawable.class )
                .sourceEncoder(new StreamEncoder())
                .cacheDecoder(new FileToStreamDecoder<SVG>(new SvgDecoder()))
                .decoder(new SvgDecoder())
                .placeholder(R.drawable.ic_image_not_found)
                .error(R.drawable.ic_image_not_found)
                .animate(android.R.anim.fade_in)
                .listener(new SvgSoftwareLayerSetter<Uri>());
    }

    //Carga imagenes SVG remotas desde Urls
    public void loadSvg(String url, ImageView view){
        // The string must be parseable by Uri.parse, because the Uri is the model for the stream
        // loader set up in the constructor.
        Uri uri = Uri.parse(url);
        // SOURCE caching keeps the downloaded SVG bytes, which matches the sourceEncoder and
        // cacheDecoder pair set in the constructor.
        requestBuilder
                .diskCacheStrategy( DiskCacheStrategy.SOURCE )
                .load( uri )
                .into( view );
    }

    public void loadImage(int id, ImageView imageView, int tamano){
        String url = ApiService.getImageUrl(id, tamano);
        Log.d(TAG, "Cargando imagen: " + url);
        // asBitmap decodes a static bitmap, and a failed load shows the not-found drawable; no
        // placeholder is set, so nothing is shown while the load runs.
        Glide.with(context)
                .load(url)
                .asBitmap()
                .error(R.drawable.ic_image_not_found)
                .into(imageView);
    }

    public void loadImage(String url, ImageView imageView){
        Log.d(TAG, "Cargando imagen: " + url);
        Glide.with(context)
                .load(url)
                .asBitmap()
                .error(R.drawable.ic_image_not_found)
                .into(imageView);
    }

    //Carga una imagen remota colocandola dentro de un circleView.
    public void loadImageCircle(String url, ImageView imageView){

        Log.d(TAG, "Cargando imagen: " + url);
        // Glide will not start a load for a destroyed Activity, so the method returns early and
        // the view keeps its current content.
        if ( (context instanceof Activity) && (((Activity) context).isDestroyed())){
            return;
        }
        // CircleTransform is applied to the decoded bitmap; unlike loadImage, no error drawable is
        // set here.
        Glide.with(context)
                .load(url)
                .asBitmap()
                .transform(new CircleTransform(context))
                .into(imageView);
    }

    //Carga la imagen del id indicado dentro de un circleView.
    public void loadImageCircle(int id, ImageView imageView, int tamano){
        // Delegates to the URL variant, so the destroyed-Activity check also covers loads by id.
        loadImageCircle(ApiService.getImageUrl(id, tamano), imageView);
    }


    //Setea la imagen en background del layout pasado
    public void setBackground(String url, final LinearLayout layout){
        // A LinearLayout has no image source, so a custom ViewTarget receives the drawable and
        // assigns it as the background; centerCrop scales the image to the size the target reports
        // for the layout.
        Glide.with(context)
                .load(url)
                .centerCrop()
                .into(new ViewTarget<LinearLayout, GlideDrawable>(layout) {
                    @Override
                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                        // Each delivered resource replaces whatever background the layout had
                        // before.
                        this.view.setBackground(resource);
                    }
                });
    }
}
