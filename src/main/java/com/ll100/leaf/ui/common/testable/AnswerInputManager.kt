/*
 * Keeps a test session's answers, keyed by question input id, in two maps: inputs set through
 * setAnswerInputs and records captured through onAnswer, with the records taking precedence on
 * lookup. onAnswer stamps each record with a rising revision, so discardRevision can drop only
 * records made at or before a given revision. load builds the pages with PageMerger and stores the
 * trackers and loaders it used. The init block links the audio player and the speech synthesizer
 * so that each one stops the other.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.AnswerRecord
import com.ll100.leaf.model.MediaLoader
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionDetailIndex
import com.ll100.leaf.model.QuestionIdCollector
import com.ll100.leaf.model.QuestionState
import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.speech.SpeechSynthesizerClient
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.update

class AnswerInputManager(private val context: Context): AnswerListener {
    // data
    lateinit var suitePageRepo: SuiteCatalogModel
    lateinit var questionPageRepo: SuiteListModel
    var status: CheckStatus? = null
    var ready: Boolean = false
    /**
     * Reads and writes ready; the setter is exposed to the JVM as setIsReady.
     */
    @set:JvmName("setIsReady") var isReady: Boolean get() = ready; set(value) { ready = value }
    var interactive: Boolean = true
    var expanded: Boolean = true
    var enabled: Boolean = true
    var revisionPendingItems: MutableList<QuestionState> = mutableListOf()
    /**
     * Replaced as a whole by setAnswerInputs and consulted only when no record in userInputs
     * exists for the same id.
     */
    override var answers: MutableMap<Long, AnswerInput> = hashMapOf()
    val userInputs: MutableMap<Long, AnswerRecord> = hashMapOf()
    val pages : MutableList<TestablePage> = mutableListOf()
    override var sheetRepo: QuestionDetailIndex? = null

    // 独立依赖
    var player = AudioPlayer()
    var suiteRepo: MediaLoader = MediaLoader()

    var questionRepo = QuestionIdCollector()
    val tts = SpeechSynthesizerClient(context)
    override var language: String = "english"

    init {
        // Audio playback and speech synthesis stop each other
        player.onCompleted = { tts.cancelPending() }
        tts.onStart = { player.pause() }
    }

    override fun onAnswer(userInput: AnswerRecord) {
        // The pre-increment gives the first record revision 1. A later record for the same input
        // replaces the earlier one.
        userInput.revision = ++revision
        userInputs[userInput.questionInputId] = userInput
    }

    fun setSilent(silent: Boolean) {
    }

    // actions
    fun setAnswerInputs(answerInputs: List<AnswerInput>) {
        // A new map replaces answers instead of merging into it, so ids missing from the list lose
        // their input.
        var result: HashMap<Long, AnswerInput> = hashMapOf()
        answerInputs.forEach { answerInput ->
            result.update(answerInput.questionInputId, answerInput)
        }
        this.answers = result
    }

    /**
     * Shared by onAnswer and discardRevision, and starts at 0.
     */
    private var revision = 0
    fun discardRevision(questionInputId: Long, maxRevision: Int) {
        val answerRecord = userInputs[questionInputId] ?: return

        // With a record at revision 3 and maxRevision 5, the record and its local files are
        // removed. A record at revision 6 was made later, so it stays.
        if (answerRecord.revision <= maxRevision) {
            userInputs.remove(questionInputId)
            answerRecord.removeLocalFiles()
        }
    }

    override fun collectAnswerInputs(questions: List<Question>): List<AnswerInput> {
        // Inputs with no entry become null and are filtered out. The result keeps
        // question-then-input order and can be shorter than the number of inputs.
        val inputIds = questions.flatMap { it.inputs }.map { this.answers[it.id] }

        return inputIds.filterNotNull()
    }

    fun findAnswer(questionInputId: Long): Answer? {
        val userInput = userInputs[questionInputId]
        val inputValue = answers[questionInputId]

        // A local record wins over a set input for the same id.
        return when {
            userInput != null -> Answer(userInput)
            inputValue != null -> Answer(inputValue)
            else -> null
        }
    }

    override fun collectAnswers(questions: List<Question>): List<Answer> {
        val answers = questions.flatMap { it.inputs }.map { findAnswer(it.id) }

        return answers.filterNotNull()
    }

    enum class CheckStatus {
        UNCHECKED,
        UNPAID
    }

    // actions - load testPaper items
    fun load(entries: List<TestPaperEntry>, questionRepo: QuestionIdCollector, suiteRepo: MediaLoader, revisionPendingItems: List<QuestionState>) {
        // This local name shadows the Android context field inside load.
        val context = PageMerger()
        context.process(entries, questionRepo, suiteRepo, revisionPendingItems)
        val testablePages = context.buildPages()

        // Clearing first makes each load replace the pages rather than append to them.
        pages.clear()
        pages.addAll(testablePages)

        this.questionRepo = questionRepo
        this.suiteRepo = suiteRepo
        this.suitePageRepo = context.suiteTracker
        this.questionPageRepo = context.questionTracker
        context.headingByPageId
    }
}
