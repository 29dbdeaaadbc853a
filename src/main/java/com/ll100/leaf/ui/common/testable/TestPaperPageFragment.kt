/*
 * Renders a page's entries as content blocks. onInitialize reads the position argument and takes
 * the matching page from the hosting activity's presenter, so it must run before onViewReady.
 * onViewReady clears the content, then adds one ContentLayout per entry after layout, plus a video
 * layout for suites with video media.
 */
package com.ll100.leaf.ui.common.testable

import android.view.View
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import com.ll100.bang_talk.R
import com.ll100.leaf.model.ContentNode
import com.ll100.leaf.model.MediaType2
import com.ll100.leaf.model.QuestionSuite
import com.ll100.leaf.model2.BlockType
import com.ll100.leaf.ui.common.BaseFragment
import app.metadata.Version
import viewbinding.bindView
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.dip

@Version(R.layout.fragment_testpaper_page)
open class TestPaperPageFragment : BaseFragment(), AvailabilityChecker {

    lateinit var presenter: AnswerInputManager
    val contentLayout: LinearLayout by bindView(R.id.test_paper_page_content)
    val audioControlPanelView: AudioControlPanelView by bindView(R.id.homework_answer_audio)

    open var pageIndex = -1
    lateinit var page: SuitePage

    override fun onInitialize() {
        // The hosting activity must be a TestablePageActivity, or the cast throws.
        presenter = (activity as TestablePageActivity).presenter
        // Defaults to 0 when the key is missing, but the !! throws if no arguments were set.
        pageIndex = arguments!!.getInt("position", 0)
        // The cast throws if the page at this index is not a SuitePage.
        page = presenter.pages[pageIndex] as SuitePage
    }

    fun addContent(formattedContent: List<ContentNode>, props: ViewStyle) {
        val layout = ContentLayout(requireContext())
        layout.renderContent(formattedContent, props)
        contentLayout.addView(layout)
    }

    fun addSuite(suite: QuestionSuite, lineCount: Int) {
        val wrapperLayout = TestableVideoLayout(requireContext())
        wrapperLayout.setupVideo(suite, lineCount)
        contentLayout.addView(wrapperLayout)
    }

    override fun onViewReady() {
        audioControlPanelView.visibility = View.GONE
        contentLayout.removeAllViews()

        // Posting waits for layout so that measuredWidth is known. The width passed on is that
        // width less 20 dp, so 360 px at density 2 gives 320.
        contentLayout.post {
            // 题目内容
            page.entries.forEach {
                val props = ViewStyle(
                    17.0f,
                    contentLayout.measuredWidth - requireContext().dip(20),
                    it.id,
                    ContextCompat.getColor(requireContext(), R.color.testable_text_color)
                )
                // Suite entries render the suite's own content, looked up by suiteId with -1 when
                // it is null, and the !! throws if no suite is found.
                if (it.type == BlockType.suite) {
                    val suite = presenter.suiteRepo.idIndex.getLast(it.suiteId ?: -1L)!!
                    addContent(suite.formattedContent, props)
                    // Video suites also get a video layout that is sized from props.lineCount.
                    if (suite.mediaType == MediaType2.video) {
                        addSuite(suite, props.lineCount)
                    }
                } else {
                    addContent(it.formattedContent, props)
                }
            }
        }
    }

    companion object {
        /**
         * Creates the fragment with only the page position stored in its arguments.
         */
        fun newInstance(position: Int): TestPaperPageFragment {
            val fragment = TestPaperPageFragment()
            val bundle = bundleOf("position" to position)
            fragment.arguments = bundle
            return fragment
        }
    }
}
