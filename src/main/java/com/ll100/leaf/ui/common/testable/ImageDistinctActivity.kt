/*
 * Full-screen image viewer. Once the session is ready it loads the "fileUrl" extra into a
 * PhotoView with Glide, and tapping the image closes the screen as the back button would.
 */
package com.ll100.leaf.ui.common.testable

import android.os.Bundle
import app.metadata.Version
import viewbinding.bindView
import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.AccountInvalidException

@Version(R.layout.layout_image_distinct)
class ImageDistinctActivity : AccountActivity() {

    val photoView: PhotoView by bindView(R.id.iv_photo)

    @Throws(AccountInvalidException::class)
    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        val fileUrl = intent.extras!!.getString("fileUrl")

        // Glide refuses to start a load for a destroyed activity, so the load is skipped in that
        // case.
        if (!isActivityDestroyed()) {
            Glide.with(this).load(fileUrl).into(photoView)
        }

        photoView.setOnClickListener {
            onBackPressed()
        }
    }
}
