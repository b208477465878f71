/*
 * Static helpers that display images into ImageViews through one shared Universal Image Loader
 * instance, which BaseApplication supplies. Each display method pairs a URI and view with one of
 * several option presets, and each call builds a new options object. All presets cache in memory
 * and on disk and decode to RGB_565. They differ in placeholder drawables, in whether the view is
 * cleared before loading, and in exact scaling with EXIF handling. The presets for detail views
 * and for loading without a view scale the image exactly.
 */
package com.obnolin.electricitymeternfc.utils;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.obnolin.electricitymeternfc.R;
import com.obnolin.electricitymeternfc.base.BaseApplication;

public class ImageLoaderUtil {

    /**
     * Filled on the first getImageLoader call and reused afterwards; everything in this class goes
     * through that getter rather than reading this field.
     */
    private static ImageLoader imageLoader;
    /** the maximum disk cache size is 50M */
    private static final int MAX_DISK_CACHE = 50 * 1024 * 1024;
    /** the maximum memory cache size is 10M */
    private static final int MAX_MEMORY_CACHE = 10 * 1024 * 1024;
    /** show log or not */
    private static boolean isShowLog = false;

    public static ImageLoader getImageLoader(){

        // If BaseApplication hands back null, the field stays null and the next call asks it
        // again.
        if(imageLoader == null){
            synchronized (ImageLoaderUtil.class){
                imageLoader = BaseApplication.getImageLoaderIntance();
            }
        }
        return imageLoader;
    }

    public static void displayImage(String imageUri, ImageView imageView, DisplayImageOptions options) {
        getImageLoader().displayImage(imageUri, imageView, options);
    }

    public static void displayHeadIcon(String imageUri, ImageView imageView){
        getImageLoader().displayImage(imageUri, imageView, getOptions4Header());
    }

    public static void displayCustomIcon(String imageUri, ImageView imageView, int defaultIcon){
        getImageLoader().displayImage(imageUri, imageView, getOptions4Custom(defaultIcon));
    }

    /**
     * One drawable serves as the placeholder for an empty URI, a failed load and a load in
     * progress. RGB_565 stores 2 bytes per pixel instead of the 4 that ARGB_8888 uses.
     */
    public static DisplayImageOptions getOptions4Custom(int defaultIcon){

        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageForEmptyUri(defaultIcon)
                .showImageOnFail(defaultIcon)
                .showImageOnLoading(defaultIcon)
                .build();
    }

    public static void displayVerticalIcon(String imageUri, ImageView imageView){
        getImageLoader().displayImage(imageUri, imageView, getOptions4VerticalHeader());
    }

    /**
     * Uses the exact-scale options and reports progress and the result to the listener.
     */
    public static void displayImage4Detail(String imageUri, ImageView imageView, SimpleImageLoadingListener listener){
        getImageLoader().displayImage(imageUri, imageView, getOption4ExactlyType(), listener);
    }

    public static void displayImageList(String imageUri, ImageView imageView, int defaultIcon, SimpleImageLoadingListener listener, ImageLoadingProgressListener progressListener){

        getImageLoader().displayImage(imageUri, imageView, getOptions4PictureList(defaultIcon), listener, progressListener);
    }

    public static void displayImageWithLoadingPicture(String imageUri, ImageView imageView, int defaultIcon){
        getImageLoader().displayImage(imageUri, imageView , getOptions4PictureList(defaultIcon));
    }

    /**
     * Loads without a target view and passes the bitmap to the listener, using the same
     * exact-scale options as displayImage4Detail.
     */
    public static void loadImageFromLocalCache(String imageUri, SimpleImageLoadingListener listener){
        getImageLoader().loadImage(imageUri, getOption4ExactlyType(), listener);
    }

    /**
     * No placeholders are set. The view is cleared before loading, EXIF orientation is honoured,
     * and the image is scaled exactly to the target size.
     */
    public static DisplayImageOptions getOption4ExactlyType(){

        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
    }

    /**
     * Builds the same options as getOptions4VerticalHeader, with img_default as every placeholder.
     */
    public static DisplayImageOptions getOptions4Header(){

        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageForEmptyUri(R.mipmap.img_default)
                .showImageOnFail(R.mipmap.img_default)
                .showImageOnLoading(R.mipmap.img_default)
                .build();
    }

    private static DisplayImageOptions getOptions4VerticalHeader(){

        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageForEmptyUri(R.mipmap.img_default)
                .showImageOnFail(R.mipmap.img_default)
                .showImageOnLoading(R.mipmap.img_default)
                .build();
    }

    /**
     * Like getOptions4Custom, but clears the view before loading, so a recycled list row does not
     * keep showing its previous image.
     */
    public static DisplayImageOptions getOptions4PictureList(int defaultPicture){

        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true)
                .showImageOnLoading(defaultPicture)
                .showImageForEmptyUri(defaultPicture)
                .showImageOnFail(defaultPicture)
                .build();
    }
}
