/*
 * Initialises the shared ImageLoader singleton with default settings when the process starts,
 * before any activity runs, and exposes it through a static getter that returns null only before
 * onCreate.
 */
package com.obnolin.electricitymeternfc.base;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class BaseApplication extends Application {

    private static ImageLoader imageLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));
    }

    public static ImageLoader getImageLoaderIntance() {
        return imageLoader;
    }
}
