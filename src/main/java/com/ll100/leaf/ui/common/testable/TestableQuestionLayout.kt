/*
 * Builds the answer area shown under a test question: score feedback, a spoken-answer audio
 * player, uploaded answer attachments, correct answers and explanations. Each bind method sets
 * props.width from the screen width, stores the props and uses their controller as presenter. It
 * then runs several builders that each return a list of sections or null, and passes them to
 * addViewsToContent, which flattens them into contentLayout and binds the audio view. props and
 * presenter are lateinit, so a bind method must run before buildAudioItems or any builder that
 * reads them.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.base.AppActivity
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionDetailIndex
import com.ll100.leaf.model2.QuestionType
import com.ll100.leaf.ui.common.widget.ContentSection
import com.ll100.leaf.ui.common.widget.QuestionFeedbackLayout
import com.ll100.leaf.ui.common.widget.SpeakableResultView
import com.ll100.leaf.ui.student_errorbag.AudioSegment
import com.ll100.leaf.utils.DimensionUtils
import org.apache.commons.math3.fraction.BigFraction
import org.jetbrains.anko.dip
import viewbinding.bindView

/**
 * testPaperPageFragment may stay null; it is passed as is to audioView.bind in addViewsToContent.
 */
class TestableQuestionLayout(
    context: Context?,
    val testPaperPageFragment: TestPaperPageFragment2? = null
) : LinearLayout(context) {

    /**
     * Set by every bind method; buildAudioItems reads it, so it must be assigned before audio
     * items are built.
     */
    lateinit var props: QuestionProps
    /**
     * Assigned from props.controller in every bind method, so within the builders presenter and
     * controller are the same object.
     */
    lateinit var presenter: AnswerInputManager

    /**
     * Holds the SpeakableResultView last created by buildAudioViews or buildScoreViews; stays null
     * for question types other than dialog, speech and repeat, and a later build replaces the
     * earlier one.
     */
    var audioView: SpeakableResultView? = null

    init {
        // Inflation happens here, before the delegated views below are read, so their ids exist in
        // this layout's own tree.
        LayoutInflater.from(context).inflate(R.layout.content_common_layout, this)
    }

    val contentLayout: LinearLayout by bindView(R.id.question_content_layout)
    val container: LinearLayout by bindView(R.id.question_content_container)
    val leftDivider: View by bindView(R.id.left_divider)

    private fun addAttachmentsView(answerInput: AnswerInput?, viewList: MutableList<LinearLayout>) {
        // A missing answer input and an empty attachment list give the same result: no section is
        // added.
        val attachments = answerInput?.attachments ?: listOf()
        if (attachments.isNotEmpty()) {
            val attachmentsContainer = ContentSection(context)
            val attachmentView = QuestionAttachmentView(context)
            attachmentView.setAttachments(attachments)
            attachmentsContainer.setSectionContent("答案附件", attachmentView)
            attachmentsContainer.setPadding(0, context.dip(5), 0, context.dip(5))
            viewList.add(attachmentsContainer)
        }
    }

    private fun addDisplayAnswersView(detailIndex: QuestionDetailIndex, question: Question, viewList: MutableList<LinearLayout>) {
        // Only correct inputs that carry displayAnswers count. For example, inputs with ["a", "b"]
        // and ["c"] render as "a 或 b, c": alternatives are joined with 或 and inputs with commas.
        val choices = detailIndex.findCorrectInputs(question).filter { it.displayAnswers != null }
        if (choices.isNotEmpty()) {
            val choice = choices.map { it.displayAnswers!!.joinToString(" 或 ") }
            val choiceString = choice.joinToString(", ")
            val correctAnswerPointView = QuestionFooterView(context)
            correctAnswerPointView.showCorrectAnswer(choiceString)
            viewList.add(correctAnswerPointView)
        }
    }

    private fun addExplainView(detailIndex: QuestionDetailIndex, question: Question, props: QuestionProps, viewList: MutableList<LinearLayout>) {
        val explain = detailIndex.findQuestionExplainNode(listOf(question))
        if (explain.isNotEmpty()) {
            val contentLayout = ContentLayout(context)
            contentLayout.renderContent(explain, props)
            val explainContainer = ContentSection(context)

            // 使用 LinearLayout 的 LayoutParams 让 ContentLayout 撑满全宽
            val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            // The negative top margin moves the explanation 15dp up into the section's own top
            // spacing.
            layoutParams.setMargins(0, context.dip(-15), context.dip(10), 0) // 左侧为 0，右侧为 10
            contentLayout.layoutParams = layoutParams

            explainContainer.setSectionContent("答案详解", contentLayout)
            viewList.add(explainContainer)
        }
    }

    /**
     * Attachments come first. In interactive mode the correct answer and explanation are collected
     * in explainViewList; otherwise a notice is chosen from presenter.status, and any other status
     * adds nothing. Returns null when nothing was built.
     */
    private fun buildAnswerViews(
        props: QuestionProps,
        activity: AccountActivity,
        paperSerialId: String?
    ): List<LinearLayout>? {
        val viewList = mutableListOf<LinearLayout>()

        val controller = props.controller!!
        val question = props.question
        // Picks the input whose questionId matches this question; null when none does.
        val answerInput = presenter.collectAnswerInputs(listOf(question)).firstOrNull {
            it.questionId == question.id
        }
        addAttachmentsView(answerInput, viewList)

        val sheetRepo = controller.sheetRepo

        val explainViewList = mutableListOf<LinearLayout>()

        if (controller.interactive) {
            if (sheetRepo != null) {
                addDisplayAnswersView(sheetRepo, question, explainViewList)
                addExplainView(sheetRepo, question, props, explainViewList)
            }
        } else {
            if (presenter.status == AnswerInputManager.CheckStatus.UNCHECKED) {
                val uncheckedView = QuestionFooterView(context)
                uncheckedView.showMessage("该作业老师尚未批改，无法查看正确答案")
                explainViewList.add(uncheckedView)
            } else if (presenter.status == AnswerInputManager.CheckStatus.UNPAID) {
                val unsubscribeView = MemberUnsubscribeView(activity)
                unsubscribeView.setup(paperSerialId)
                explainViewList.add(unsubscribeView)
            }
        }

        // Only the toggle button joins viewList; the views collected above reach the layout solely
        // through toggleButton.setup.
        if (explainViewList.isNotEmpty()) {
            val toggleButton = InterpretationToggleButton(context)
            toggleButton.setup(explainViewList)

            viewList.add(toggleButton)
        }

        if (viewList.isEmpty()) {
            return null
        }

        // Replaces any earlier params on the top-level views and gives each a 10dp left margin;
        // the inner explanation params set in addExplainView are untouched.
        for (view in viewList) {
            val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            layoutParams.setMargins(context.dip(10), 0, 0, 0) // Set left margin to 10dp
            view.layoutParams = layoutParams
        }

        return viewList
    }

    /**
     * Returns null unless the question is dialog, speech or repeat. The context must be an
     * AppActivity, or the cast below throws ClassCastException.
     */
    fun buildAudioViews(props: QuestionProps): List<LinearLayout>? {
        val controller = props.controller!!
        val question = props.question

        if (question.type !in setOf(QuestionType.dialog, QuestionType.speech, QuestionType.repeat)) return null

        audioView = SpeakableResultView(context)
        val activity = context as AppActivity
        audioView!!.items = buildAudioItems()
        audioView!!.onError = { t -> activity.showError(t) }
        audioView!!.audioPlayer = controller.player

        val section = ContentSection(context)
        section.setSectionContent("答案", audioView!!)
        return mutableListOf(section)
    }

    /**
     * 构建音频片段列表（play, answer1, answer2, ..., playEnd）
     */
    fun buildAudioItems(): List<AudioSegment> {
        val question = props.question
        val answerInputs = presenter.collectAnswerInputs(listOf(question))
        val items = mutableListOf<AudioSegment>()
        question.beginMediaUrl?.let { url -> items.add(AudioSegment(1, 0.0, null, url)) }
        answerInputs.forEachIndexed { index, ai ->
            ai.answerAudioUrl?.let { url -> items.add(AudioSegment(index + 2, 0.0, null, url, false)) }
        }
        val finishMediaUrl = question.finishMediaUrl
        val duration = question.finishMediaDuration
        if (finishMediaUrl != null && duration != null) {
            items.add(AudioSegment(99, 0.0, duration.toDouble(), finishMediaUrl))
        }
        return items
    }

    fun bindWithAnswers(
        originProps: QuestionProps,
        userBaseActivity: AccountActivity,
        questionScore: BigFraction,
        paperSerialId: String?,
    ): TestableQuestionLayout? {
        val contentWidth = DimensionUtils.screenWidth(context)
        // The usable width is the screen width minus 95dp, as converted by DimensionUtils.dpToPx.
        originProps.width = contentWidth - DimensionUtils.dpToPx(context, 95f)
        this.props = originProps

        // presenter must be assigned before buildScoreViews, which passes it to bindQuestion, and
        // before buildAnswerViews reads its status.
        presenter = originProps.controller!!
        val scoreViews = buildScoreViews(originProps, questionScore, container, leftDivider)
        val answerViews = buildAnswerViews(originProps, userBaseActivity, paperSerialId)
        // Score views are added before answer views, so feedback sits above the answers.
        addViewsToContent(arrayListOf(scoreViews, answerViews))

        // A null result tells the caller that no builder produced a view.
        return if (hasContent()) this else null
    }

    fun bindWithoutPaper(
        originProps: QuestionProps,
        questionScore: BigFraction,
    ): TestableQuestionLayout? {
        val contentWidth = DimensionUtils.screenWidth(context)
        originProps.width = contentWidth - DimensionUtils.dpToPx(context, 95f)
        this.props = originProps

        presenter = originProps.controller!!
        val scoreViews = buildScoreViews(originProps, questionScore, container, leftDivider)
        val reviewViews = buildReviewViews(originProps)
        addViewsToContent(arrayListOf(scoreViews, reviewViews))

        return if (hasContent()) this else null
    }

    /**
     * Attachments only, or null, when there is no sheetRepo or the controller isn't interactive.
     * Otherwise the correct answer and explanation are added directly, with no toggle, and every
     * top-level view gets full width with no margins.
     */
    fun buildReviewViews(
        props: QuestionProps,
    ): List<LinearLayout>? {
        val viewList = mutableListOf<LinearLayout>()
        val controller = props.controller!!
        val question = props.question
        val answerInput = presenter.collectAnswerInputs(listOf(question)).firstOrNull {
            it.questionId == question.id
        }
        addAttachmentsView(answerInput, viewList)

        val sheetRepo = controller.sheetRepo ?: return viewList.ifEmpty { null }

        if (!controller.interactive) return viewList.ifEmpty { null }

        addDisplayAnswersView(sheetRepo, question, viewList)
        addExplainView(sheetRepo, question, props, viewList)

        if (viewList.isEmpty()) return null

        for (view in viewList) {
            view.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        }

        return viewList
    }

    fun buildScoreViews(
        props: QuestionProps,
        questionScore: BigFraction,
        container: LinearLayout,
        leftDivider: View
    ): List<LinearLayout>? {
        // Without an expanded controller nothing is built, not even the audio section, so
        // audioView keeps its earlier value.
        val controller = props.controller!!
        val isExpanded = controller.expanded

        if (!isExpanded) return null

        val question = props.question

        val questionFeedbackLayout = QuestionFeedbackLayout(context)
        // bindQuestion also receives this layout's container and leftDivider along with the
        // presenter.
        questionFeedbackLayout.bindQuestion(presenter, question, questionScore, container, leftDivider)
        val viewList = mutableListOf<LinearLayout>()

        // The feedback view is kept only if bindQuestion added children to it.
        if (questionFeedbackLayout.childCount != 0) {
            viewList.add(questionFeedbackLayout)
        }

        if (question.type in setOf(QuestionType.dialog, QuestionType.speech, QuestionType.repeat)) {
            audioView = SpeakableResultView(context)
            val activity = context as AppActivity
            audioView!!.items = buildAudioItems()
            audioView!!.onError = { t -> activity.showError(t) }
            audioView!!.audioPlayer = controller.player

            val section = ContentSection(context)
            section.setSectionContent("答案", audioView!!)
            // Unlike buildAudioViews, this section gets 10dp margins on both sides.
            val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            layoutParams.setMargins(context.dip(10), 0, context.dip(10), 0)
            section.layoutParams = layoutParams
            viewList.add(section)
        }

        return viewList.ifEmpty { null }
    }

    fun hasContent(): Boolean {
        return contentLayout.childCount != 0
    }

    fun addViewsToContent(viewList: ArrayList<List<LinearLayout>?>) {
        val flattenedViewList = mutableListOf<LinearLayout>()
        // Builders that returned null are skipped; the order of the outer list is kept.
        for (list in viewList.filterNotNull()) {
            flattenedViewList.addAll(list)
        }

        for (view in flattenedViewList) {
            contentLayout.addView(view)
        }

        // Binding happens after the views are attached and runs even when testPaperPageFragment is
        // null.
        audioView?.bind(testPaperPageFragment)
    }

    fun bindProps(originProps: QuestionProps): TestableQuestionLayout {
        val contentWidth = DimensionUtils.screenWidth(context)
        // With anko's dip, a 720px-wide screen at density 2 gives a width of 720 - 40 = 680px.
        originProps.width = contentWidth - context.dip(20)
        this.props = originProps

        presenter = originProps.controller!!
        val audioViews = buildAudioViews(originProps)
        val reviewViews = buildReviewViews(originProps)
        // No score views are built here, and this layout is returned even when nothing was added.
        addViewsToContent(arrayListOf(audioViews, reviewViews))

        return this
    }
}
