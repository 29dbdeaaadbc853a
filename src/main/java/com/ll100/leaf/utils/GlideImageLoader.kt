/*
 * Adapts Glide to Matisse's ImageEngine so the picker can draw full images, GIFs and grid
 * thumbnails. Each method starts a new Glide request from the context, applies size and scaling
 * options, and loads the uri into the given ImageView.
 */
package com.ll100.leaf.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.request.RequestOptions

class GlideImageLoader : com.zhihu.matisse.engine.ImageEngine {

    override fun loadImage(context: Context, width: Int, height: Int, imageView: ImageView, uri: Uri) {
        // Decodes at the requested width and height and scales to fit inside the view without
        // cropping. High priority makes these loads go before thumbnail loads.
        val options =
            RequestOptions().override(width, height).priority(Priority.HIGH).fitCenter()
        Glide.with(context).load(uri).apply(options).into(imageView)
    }

    override fun loadGifImage(context: Context, width: Int, height: Int, imageView: ImageView, uri: Uri) {
        val options =
            RequestOptions().override(width, height).priority(Priority.HIGH).fitCenter()
        // asGif makes Glide decode an animated drawable instead of a still image. The load and the
        // option calls are made on this same builder.
        val builder = Glide.with(context).asGif()
        builder.load(uri)
        builder.apply(options).into(imageView)
    }

    override fun loadThumbnail(
        context: Context,
        size: Int,
        placeholderDrawable: Drawable,
        imageView: ImageView,
        uri: Uri
    ) {
        // Thumbnails are decoded as size by size bitmaps and center-cropped into square cells. The
        // placeholder is shown until the image arrives.
        val builder = Glide.with(context).asBitmap()
        builder.load(uri)
        builder.apply(
                RequestOptions().override(size, size).placeholder(placeholderDrawable).centerCrop()
            ).into(imageView)
    }

    override fun loadGifThumbnail(
        context: Context,
        size: Int,
        placeholder: Drawable,
        imageView: ImageView,
        uri: Uri
    ) {
        // GIF thumbnails also go through asBitmap, so the grid shows a still frame instead of an
        // animation.
        val builder = Glide.with(context).asBitmap()
        builder.load(uri)
        builder.apply(
                RequestOptions().override(size, size).placeholder(placeholder).centerCrop()
            ).into(imageView)
    }
}
