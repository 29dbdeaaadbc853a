/*
 * Previews a question suite in an activity. The suite id, entries and the suite itself come from
 * the launching intent, and showSuitePreview fills the content layout once for each new suite id.
 * Suite entries expand into the suite's formatted content, plus a video player when its media type
 * is video, while other entries show their own formatted content. Closing returns the suite result
 * code, and destroying the activity releases the Jzvd players.
 */
package com.ll100.leaf.ui.common.testable

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import cn.jzvd.Jzvd
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AppActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.model2.BlockType
import com.ll100.leaf.ui.common.widget.FloatingDraggableActionButton
import com.ll100.leaf.model.ContentNode
import com.ll100.leaf.model.MediaType2
import com.ll100.leaf.model.QuestionSuite as Suite
import com.ll100.leaf.model.TestPaperEntry
import app.metadata.Version
import viewbinding.bindView
import org.jetbrains.anko.dip

@Version(value = R.layout.dialog_preview_view)
class QuestionSuitePreviewDialog: AppActivity() {
    val contentLayout: LinearLayout by bindView(R.id.content_layout)
    val closeButton: FloatingDraggableActionButton by bindView(R.id.close_button)

    private var suiteId: Long? = null

    @Throws(AccountInvalidException::class)
    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)

        var bundle = intent.extras!!
        val suiteId = bundle.getLong("suiteId")
        val entries = bundle.getSerializable("entries") as List<TestPaperEntry>
        val suite = bundle.getSerializable("suite") as Suite

        showSuitePreview(suiteId, entries, suite)

        closeButton.setOnClickListener {
            setResult(ResultCodes.SUITE_BUTTON_RESULT_CODE)
            finish()
        }
    }

    fun addFormattedContent(formattedContent: List<ContentNode>, props: ViewStyle) {
        val blockView = ContentLayout(this)
        blockView.renderContent(formattedContent, props)
        contentLayout.addView(blockView)
    }

    fun addSuiteView(suite: Suite, lineCount: Int) {
        val suiteVideoView = TestableVideoLayout(this)
        suiteVideoView.setupVideo(suite, lineCount)
        // Setting the fullscreen button to invisible keeps its place in the layout but hides it
        // from view.
        val fullscreenButton = suiteVideoView.jzVideoPlayerStandard.fullscreenButton
        fullscreenButton.visibility = View.INVISIBLE
        contentLayout.addView(suiteVideoView)
    }

    fun showSuitePreview(_suiteId: Long?, entries: List<TestPaperEntry>, suite: Suite) {
        // A call with the id already shown returns at once; only a different id clears and
        // rebuilds the views.
        if (suiteId == _suiteId) {
            return
        }
        suiteId = _suiteId
        contentLayout.removeAllViews()
        contentLayout.post {
            // The style is built once inside the posted block, after layout, and is 20dp narrower
            // than the measured width: for example, 1080 pixels minus 60 pixels for dip(20) at
            // density 3.
            val baseStyle = ViewStyle(17f, contentLayout.measuredWidth - dip(20), -1L, ContextCompat.getColor(this, R.color.testable_text_color))
            for (entry in entries) {
                // a suite entry shows the suite's own content, followed by its video if it has one
                if (entry.type == BlockType.suite) {
                    addFormattedContent(suite.formattedContent, baseStyle)

                    if (suite.mediaType == MediaType2.video) {
                        addSuiteView(suite, baseStyle.lineCount)
                    }
                } else {
                    addFormattedContent(entry.formattedContent, baseStyle)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases all Jzvd video players once the activity is torn down.
        Jzvd.releaseAllVideos()
    }

}
