/*
 * A title-less dialog around a numeric progress bar from the dialog_progressbar layout. Callers
 * show it first and then push percentages through updateProgress.
 */
package com.ll100.leaf.ui.common.other

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import com.daimajia.numberprogressbar.NumberProgressBar
import com.ll100.bang_talk.R
import viewbinding.bindView

class DownloadProgressDialog(context: Context) : Dialog(context) {
    val numberProgressBar: NumberProgressBar? by bindView(R.id.download_progress_bar)

    /**
     * Call only after the dialog has been shown, because the bar is looked up in the content view
     * that onCreate sets.
     */
    fun updateProgress(progress: Int) {
        numberProgressBar!!.progress = progress
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_progressbar)
    }
}
