/*
 * Loads an image from a URL into a drawable shown inside a TextView. loadDrawable returns an empty
 * DelegatingDrawable at once and starts an AsyncTask that fetches the bitmap with Glide off the
 * main thread. When the task ends, the bitmap is wrapped, tinted if asked, and set as the
 * delegate, and then the TextView is redrawn.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.widget.TextView
import androidx.core.graphics.drawable.DrawableCompat
import com.bumptech.glide.Glide

class UrlImageGetter(private val textView: TextView, private val context: Context, val width: Int, val height: Int) {

    fun loadDrawable(url: String, tintColor: Int, tintSource: String?): Drawable {
        val urlDrawable = DelegatingDrawable()
        ImageLoadTask(context, url, urlDrawable, tintColor, tintSource).execute(textView)
        return urlDrawable
    }

    inner class ImageLoadTask(
        private val context: Context,
        private val source: String,
        private val urlDrawable: DelegatingDrawable,
        private val tintColor: Int,
        private val tintSource: String?
    ) : AsyncTask<TextView, Void, Bitmap?>() {
        private var textView: TextView? = null

        override fun doInBackground(vararg params: TextView): Bitmap? {
            textView = params[0]
            try {
                val builder = Glide.with(context).asBitmap()
                builder.load(source)
                // Blocks this background thread until Glide delivers a bitmap sized width by
                // height.
                val size = builder.submit(width, height).get()

                return size
            } catch (e: Exception) {
                // a failed load leaves the bitmap null
            }
            return null
        }

        override fun onPostExecute(bitmap: Bitmap?) {
            // This also runs after a failed load and then wraps a null bitmap. Both drawables get
            // the same bounds, so the text reserves width by height.
            val drawable = BitmapDrawable(context.resources, bitmap)
            drawable.setBounds(0, 0, width, height)
            urlDrawable.setBounds(0, 0, width, height)
            urlDrawable.setDelegate(tint(drawable, tintColor))
            urlDrawable.invalidateSelf()
            // The view was stored in doInBackground from the argument passed to execute.
            textView!!.invalidate()
        }

        fun tint(drawable: Drawable, color: Int): Drawable {
            val tintedDrawable = DrawableCompat.wrap(drawable)
            // The color is applied only when tintSource is set; otherwise the wrapped drawable is
            // returned untinted.
            if (this@ImageLoadTask.tintSource != null) {
                DrawableCompat.setTint(tintedDrawable, color)
            }
            return tintedDrawable
        }
    }
}
