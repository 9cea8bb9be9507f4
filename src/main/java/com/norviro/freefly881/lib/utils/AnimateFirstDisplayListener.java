/*
 * Records every URI it has faded in, in one process-wide set, and asks the image loader's fade-in
 * displayer to animate only on the first successful load.
 */
package com.norviro.freefly881.lib.utils;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Fades an image in the first time its URI is displayed; later displays of the same URI (list rows
 * scrolled back into view) show it at once.
 */
public class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

    private static final int FADE_IN_MS = 500;

    // Shared by all instances, so an image faded in one list is not faded again in another.
    private static final Set<String> displayedImages = Collections.synchronizedSet(new HashSet<String>());

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // add returns false for a URI already in the set, so only the first display fades. A null
        // bitmap leaves the URI unrecorded, so a later successful load still fades. The set is
        // never cleared.
        if (loadedImage != null && displayedImages.add(imageUri)) {
            FadeInBitmapDisplayer.animate(view, FADE_IN_MS);
        }
    }
}
