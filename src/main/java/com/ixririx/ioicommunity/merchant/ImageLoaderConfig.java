package com.ixririx.ioicommunity.merchant;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Sets up the app's image loader (Universal Image Loader) with its default configuration, once.
 */
public class ImageLoaderConfig {

    public ImageLoaderConfig(Context context) {
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
    }
}
