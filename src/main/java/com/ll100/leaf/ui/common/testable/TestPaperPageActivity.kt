/*
 * Shows a test paper's pages and chooses how answers can be entered on them. onIntentLoaded reads
 * the paper bundle, an optional finished sheet, the homework id and the scoring mode from the
 * intent, then builds the pages and jumps to the entry of the first unfilled answer. preparePages
 * picks a full, partial or read-only input manager from testing and whether a sheet or revision
 * items exist. Outside testing, a Courseware extra further sets the manager's interactivity and
 * check status. When a child screen returns answerResultCode, its sheet and spent time are passed
 * back, and this screen finishes.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Intent
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.HomeworkRecord
import com.ll100.leaf.model.MediaLoader
import com.ll100.leaf.model.PaperBundle
import com.ll100.leaf.model.QuestionIdCollector
import com.ll100.leaf.model.QuestionState
import com.ll100.leaf.model.ScoringMode
import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.ui.student_workout.TestPaperActivity
import com.ll100.leaf.utils.GsonHelper
import timber.log.Timber

class TestPaperPageActivity : ResultCodes() {

    /**
     * Filled only from the "answerSheet" intent extra. While it is null, currentAnswerSheet falls
     * back to the inherited answerSheet.
     */
    private var answerSheetRecord: HomeworkRecord? = null
    lateinit var testPaperInfo: PaperBundle

    /**
     * The sheet this screen shows: the finished one under review, else the one being answered.
     */
    private fun currentAnswerSheet() = answerSheetRecord ?: answerSheet

    override fun preparePages(
        entries: List<TestPaperEntry>,
        revisionItems: List<QuestionState>,
        questionRepo: QuestionIdCollector,
        suiteRepo: MediaLoader
    ) {
        super.preparePages(entries, revisionItems, questionRepo, suiteRepo)
        // There are three cases. When not testing, the manager is built with interpretation and
        // the current sheet's inputs. When testing with no inherited answerSheet and no revision
        // items, preview mode gets a partial manager with no inputs. Any other testing case gets a
        // read-only manager with the current inputs.
        val inputManager = if (!testing) {
            QuestionStatViews
                .buildFull(
                    entries,
                    questionRepo,
                    suiteRepo,
                    interpretation,
                    currentAnswerSheet()?.answerInputs,
                    this,
                    requireAccount(),
                    revisionItems
                )
        } else if (answerSheet == null && revisionItems.isEmpty()) {
            showMessage("当前为预览模式, 无法答题.")
            QuestionStatViews
                .buildPartial(
                    entries,
                    questionRepo,
                    suiteRepo,
                    null,
                    null,
                    this,
                    requireAccount(),
                    revisionItems
                )
        } else {
            QuestionStatViews
                .buildReadOnly(
                    entries,
                    questionRepo,
                    suiteRepo,
                    null,
                    currentAnswerSheet()?.answerInputs,
                    this,
                    requireAccount(),
                    revisionItems
                )
        }
        this.inputManager = inputManager

        // The "homework3" extra is optional; without it, the manager keeps the state it was built
        // with.
        if (!testing) {
            val courseware = extraOf<Courseware>("homework3")
            courseware?.let {
                applyHomeworkStatus(it)
            }
        }

        // This runs after applyHomeworkStatus. A missing sheet or a null revision list becomes an
        // empty mutable list, so the field is not null here.
        this.inputManager.revisionPendingItems = currentAnswerSheet()?.revisionItems ?: mutableListOf()
    }

    override fun onIntentLoaded() {
        answerSheetRecord = extraOf<HomeworkRecord>("answerSheet")
        // The !! throws if the intent has no "testPaperInfo" extra, so the screen must be started
        // with it.
        val info = extraOf<PaperBundle>("testPaperInfo")!!
        testPaperInfo = info
        // The id is -1 when the intent carries no homeworkId.
        homeworkId = intent.getLongExtra("homeworkId", -1)
        testPaperId = testPaperInfo.testPaper.id
        // testableType is a JSON string parsed into a ScoringMode; without it, scoringMode is not
        // assigned here.
        intent.getStringExtra("testableType")?.let {
            scoringMode = GsonHelper.instance.fromJson(it, ScoringMode::class.java)
        }

        Timber.d("TestPaper: %s", testPaperInfo.testPaper.id)
        val repo = testPaperInfo.buildQuestionRepo()
        val suite = testPaperInfo.buildSuiteRepo()
        initPageViewList(testPaperInfo.testPaperEntries, repo, suite)
        // This is the first input in sheet order whose state is unfilled. With no sheet, or no
        // unfilled input, no entry is selected here.
        val lastUnfilledAnswer = currentAnswerSheet()?.answerInputs?.firstOrNull {
            it.state == AnswerState.unfilled
        }
        if (lastUnfilledAnswer != null) {
            // Jump to the entry of the first unfilled answer, otherwise start from the first page
            val entry = testPaperInfo.testPaperEntries.firstOrNull { it.questionId == lastUnfilledAnswer.questionId }
            if (!selectEntry(entry?.id ?: -1)) {
                viewPager.currentItem = 0
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only answerResultCode is handled here; other codes go to super. Both data and its extras
        // must be present, and "answerSheet" must be a HomeworkRecord, or the !! and the cast
        // throw.
        if (resultCode == TestPaperActivity.answerResultCode) {
            val bundle = data!!.extras!!
            val answerSheet = bundle.getSerializable("answerSheet") as HomeworkRecord
            val spentTime = bundle.getLong("spentTime")
            val intent = Intent()
            intent.putExtra("answerSheet", answerSheet)
            intent.putExtra("spentTime", spentTime)
            setResult(TestPaperActivity.answerResultCode, intent)
            finish()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * The checks run in order. If correct answers may not be shown and the user is not a teacher,
     * input is locked with status UNCHECKED. Otherwise, if an interpretation exists, input is
     * interactive. Otherwise, input is locked with status UNPAID, and for students, silent mode
     * follows whether the account is subscribed to the paper's ticketCode. For example, a teacher
     * with allowDisplayCorrect false and no interpretation falls through to the UNPAID branch.
     */
    fun applyHomeworkStatus(homework: Courseware) {
        if (!homework.allowDisplayCorrect && !requireAccount().isTeacher) {
            inputManager.interactive = false
            inputManager.status = AnswerInputManager.CheckStatus.UNCHECKED
        } else if (interpretation != null) {
            inputManager.interactive = true
        } else {
            inputManager.interactive = false
            inputManager.status = AnswerInputManager.CheckStatus.UNPAID
            requireAccount().let { account ->
                if (account.isStudent) {
                    inputManager.setSilent(account.subscribed(testPaperInfo.testPaper.ticketCode))
                }
            }
        }
    }
}
