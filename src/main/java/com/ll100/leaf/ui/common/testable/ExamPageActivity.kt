/*
 * Shows the pages of the exam carried in the intent's "exam" extra. When that exam is still in the
 * creating state, the screen shows a progress dialog and polls the server through an Rx chain
 * until a generated exam arrives. That exam is written back into the intent and its pages are
 * built. preparePages then configures inputManager according to testing, loads the entries into it
 * and sets its language from the "subjectCode" extra.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.client.RetryLaterException
import com.ll100.leaf.model.ExamPaper
import com.ll100.leaf.model.ExamSet
import com.ll100.leaf.model.MediaLoader
import com.ll100.leaf.model.ProcessingState
import com.ll100.leaf.model.QuestionIdCollector
import com.ll100.leaf.model.QuestionState
import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.request.ExamRequest
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import java.util.concurrent.TimeUnit

class ExamPageActivity : ResultCodes() {

    lateinit var examInfo: ExamSet

    lateinit var exam: ExamPaper

    lateinit var subjectCode: String

    init {
        // Both are constructed but not kept.
        MediaLoader()
        QuestionIdCollector()
    }

    /**
     * The exam in the intent is still being generated; polling puts the generated one there.
     */
    private fun needsGeneration() = extraOf<ExamSet>("exam")!!.state == ProcessingState.creating

    override fun onIntentLoaded() {
        // The "exam" extra must be present: the !! throws if it is missing.
        examInfo = extraOf<ExamSet>("exam")!!
        exam = examInfo.exam

        val questionRepo = exam.buildQuestionRepo()
        val suiteRepo = exam.buildSuiteRepo()

        // If the exam is still being generated, page building waits until loadWhenGenerated has
        // received a generated exam.
        if (!needsGeneration()) {
            initPageViewList(exam.testPaperEntries, questionRepo, suiteRepo, ArrayList())
        } else {
            loadWhenGenerated(examInfo)
        }
    }

    override fun preparePages(
        entries: List<TestPaperEntry>,
        revisionItems: List<QuestionState>,
        questionRepo: QuestionIdCollector,
        suiteRepo: MediaLoader,
    ) {
        super.preparePages(entries, revisionItems, questionRepo, suiteRepo)

        // An exam looked at after it is done shows its answers, with the correct ones and the
        // explanations; an exam being answered is loaded open to answers, not expanded.
        if (!testing) {
            // The flags are all set before inputManager.load runs further down, so the load sees
            // the mode already chosen.
            inputManager.setAnswerInputs(exam.answerInputs)
            interpretation?.build()
            inputManager.sheetRepo = interpretation
            inputManager.interactive = true
            inputManager.expanded = true
            inputManager.ready = true
        } else {
            inputManager.interactive = false
            inputManager.expanded = false
            inputManager.ready = false
        }

        inputManager.load(entries, questionRepo, suiteRepo, ArrayList())
        // The !! throws if the intent has no "subjectCode" extra.
        subjectCode = intent.getStringExtra("subjectCode")!!
        inputManager.language = subjectCode
    }

    private fun loadWhenGenerated(examInfo: ExamSet) {
        showProgressDialog("正在生成题目...")

        val request = ExamRequest().apply {
            // The request targets the id of the exam that is waiting for generation.
            setPath()
            setExam(examInfo.id)
        }
        // Use the given exam if it is already generated; otherwise wait 10 seconds
        // and then poll the server until generation has finished, or the screen is destroyed.
        Observable
            .just(examInfo)
            .filter(NotCreatingFilter)
            .concatWith(Observable.empty<ExamSet>().delay(10, TimeUnit.SECONDS))
            .concatWith(request(request).flatMap(GenerationWaiter).retryWhen(RetryStrategy))
            .take(1)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ data: ExamSet ->
                this.intent.putExtra("exam", data)

                val questionRepo = data.exam.buildQuestionRepo()
                val suiteRepo = data.exam.buildSuiteRepo()

                initPageViewList(data.exam.testPaperEntries, questionRepo, suiteRepo)
            }, { e -> showError(e) })
            .addToComposite(disposables)
    }

    object NotCreatingFilter: Predicate<ExamSet> {
        override fun test(it: ExamSet): Boolean {
            return it.state != ProcessingState.creating
        }
    }

    /**
     * A creating result becomes a RetryLaterException, so that RetryStrategy schedules another
     * request instead of the chain taking an unfinished exam.
     */
    object GenerationWaiter: Function<ExamSet, Observable<ExamSet>> {
        override fun apply(it: ExamSet): Observable<ExamSet> {
            return if (it.state == ProcessingState.creating) {
                Observable.error(RetryLaterException("试卷尚未生成"))
            } else {
                Observable.just(it)
            }
        }
    }

    object RetryStrategy: Function<Observable<Throwable>, ObservableSource<*>> {
        override fun apply(errors: Observable<Throwable>): Observable<Int> {
            // Errors other than RetryLaterException pass through unchanged and end the polling at
            // once. Each retryable error is held for five seconds, added to a running list, and
            // then triggers a resubscription. Once the list reaches ten errors, its last one is
            // emitted as the final error, which the subscriber shows through showError.
            return errors
                .flatMap { error: Throwable ->
                    if (error is RetryLaterException) {
                        Observable.just(error).delay(5, TimeUnit.SECONDS)
                    } else {
                        Observable.error<RetryLaterException>(error)
                    }
                }
                .scan(ArrayList<Throwable>(), BiFunction { list: ArrayList<Throwable>, error: RetryLaterException ->
                    list.add(error)
                    list
                })
                .flatMap { times: ArrayList<Throwable> ->
                    if (times.size < 10) {
                        Observable.just(1)
                    } else {
                        Observable.error<Int>(times.last())
                    }
                }
        }
    }
}
