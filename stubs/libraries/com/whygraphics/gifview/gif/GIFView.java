/*
 * Stand-in for com.whygraphics.gifview.gif.GIFView of the GIFView library: an ImageView that shows
 * the image given as "url:<address>", handed to Glide, which loads it and plays it when it is a GIF.
 */
package com.whygraphics.gifview.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class GIFView extends ImageView {

    public GIFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGifResource(String resource) {
        Glide.with(getContext()).load(resource.substring("url:".length())).into(this);
    }
}
