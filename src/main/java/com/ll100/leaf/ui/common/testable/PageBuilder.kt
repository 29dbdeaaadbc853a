/*
 * Turns a flat list of test paper entries into sections of grouped pages, then flattens those
 * sections into one ordered page list. process() must run first: it resets sections to a single
 * empty section, stores the repositories and feeds entries through appendEntries. appendEntries
 * splits entries into sections at primary headings and builds each page with createPage. Pages
 * then pass through pageFilter, placePage and groupSpliter into groups. buildPages later walks the
 * sections, records suite and question pages in the trackers, and records each page's section
 * heading in headingByPageId.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.MediaLoader
import com.ll100.leaf.model.QuestionIdCollector
import com.ll100.leaf.model.QuestionState
import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.model2.BlockType

open class PageBuilder {
    lateinit var sections: MutableList<PageSection>

    /**
     * Must be assigned before a page reaches a section that already has groups. Returning true
     * makes the page open a new group; returning false appends it to the last group.
     */
    lateinit var groupSpliter: (TestablePage, List<TestablePage>) -> Boolean

    /**
     * Returning false drops the page before placement. The default keeps every page.
     */
    var pageFilter: (TestablePage, PageSection) -> Boolean = { _, _ -> true }

    var suiteRepo = MediaLoader()
    var questionRepo = QuestionIdCollector()
    var suiteTracker = SuiteCatalogModel()
    val questionTracker = SuiteListModel()
    /**
     * Keyed by entryId and filled in addPage. The value is null for pages in a section without a
     * heading, and a later page with the same entryId overwrites the earlier one.
     */
    var headingByPageId: MutableMap<Long, HeadingEntry?> = hashMapOf()

    /**
     * The filter only decides whether a section is emitted at all. Once one group passes, the
     * heading and every group of that section, including groups that failed the filter, are added.
     */
    fun buildPages(filter: (List<TestablePage>) -> Boolean = { true }): MutableList<TestablePage> {
        val result = mutableListOf<TestablePage>()
        for (section in sections) {
            val groups = section.groups.filter(filter)
            if (groups.isNotEmpty()) {
                section.heading?.also {
                    addPage(it, result, section)
                }
                for (group in section.groups) {
                    for (page in group) {
                        addPage(page, result, section)
                    }
                }
            }
        }

        return result
    }

    fun addPage(page: TestablePage, pages: MutableList<TestablePage>, section: PageSection) {
        if (page is SuitePage) {
            suiteTracker.add(page)
        }
        if (page is QuestionPage) {
            questionTracker.add(page)
        }
        headingByPageId[page.entryId] = section.heading
        pages.add(page)
    }

    /**
     * Checks run in order: heading type, then isQuestion, then suite type. A question id missing
     * from questionRepo throws. A suite entry with a null suiteId is looked up as -1 and throws
     * when nothing is found.
     */
    fun createPage(entry: TestPaperEntry): TestablePage {
        return if (entry.type == BlockType.heading) {
            HeadingEntry(entry)
        } else if (entry.isQuestion) {
            val question = questionRepo.idIndex.getLast(entry.questionId!!)!!
            QuestionPage.create(entry, question)
        } else if (entry.type == BlockType.suite) {
            val suite = suiteRepo.idIndex.getLast(entry.suiteId ?: -1)!!
            SuitePage(entry, suite)
        } else {
            EntryListGroup(entry)
        }
    }

    fun newSection(): PageSection {
        return PageSection()
    }

    /**
     * With pending items, only a subset is kept. Example: pending ids [7, 9] and entries H, Q7,
     * Q9, where Q7 belongs to no suite, give [H, Q7], so Q9 is left out. If nothing matches the
     * pending ids, questions.first() throws.
     */
    fun appendEntries(allEntries: List<TestPaperEntry>, revisionPendingItems: List<QuestionState>) {
        val entries = mutableListOf<TestPaperEntry>()
        if (revisionPendingItems.isNotEmpty()) {
            entries.clear()
            val revisionPendingIds = revisionPendingItems.map { it.questionId }
            val questions = allEntries.filter {
                revisionPendingIds.contains(it.questionId)
            }
            // 第一题引导到上一要件
            val firstQuestion = questions.first()
            val lastQuestion = questionRepo.idIndex.getLast(firstQuestion.questionId ?: -1)
            if (lastQuestion?.suiteId == null) {
                // 第一题不是要件题目，找到第一题前面的一个标题
                val firstQuestionIndex = allEntries.indexOf(firstQuestion)
                val segment = allEntries.subList(0, firstQuestionIndex)
                val heading = segment.reversed().find { it.isPrimaryHeading }
                // If no primary heading comes before the first question, the question is added alone.
                if (heading != null) {
                    entries.add(heading)
                }
                entries.add(firstQuestion)
            } else {
                // 第一题是要件题目，找到第一题的要件题
                val firstSuiteEntry = allEntries.first { lastQuestion.suiteId == it.suiteId }
                // The heading is taken only when it sits directly before the suite entry.
                var firstSuiteEntryIndex = allEntries.indexOf(firstSuiteEntry)
                if (firstSuiteEntryIndex != 0) {
                    if (allEntries[firstSuiteEntryIndex - 1].isPrimaryHeading) {
                        entries.add(allEntries[firstSuiteEntryIndex - 1])
                    }
                }
                entries.add(firstSuiteEntry)
                // The first question also passes this filter, so it is added here along with the
                // others from its suite.
                val restQuestions = questions.filter { restQuestion ->
                    val entryQuestion = questionRepo.idIndex.getLast(restQuestion.questionId ?: -1)
                    entryQuestion?.suiteId == lastQuestion?.suiteId
                }
                entries.addAll(restQuestions)
            }
        } else {
            entries.clear()
            entries.addAll(allEntries)
        }
        for (entry in entries) {
            // Re-read on every pass because a heading may have just appended a new section.
            val section = sections.last()
            if (entry.isPrimaryHeading) {
                if (section.heading == null) {
                    section.heading = TextPageCollector(entry)
                } else {
                    val newSection = newSection()
                    newSection.heading = TextPageCollector(entry)
                    sections.add(newSection)
                }
            } else {
                processEntry(entry, section)
            }
        }
    }

    fun addPageToGroup(page: TestablePage, section: PageSection) {
        // Throws on empty groups; placePage only calls this once a group exists.
        val mutableList = section.groups.last()
        val canJoinGroup = groupSpliter(page, mutableList)

        if (canJoinGroup) {
            section.appendGroup(page)
        } else {
            section.appendPageToLastGroup(page)
        }
    }

    fun process(
        entries: List<TestPaperEntry>,
        questionRepo: QuestionIdCollector,
        suiteRepo: MediaLoader,
        revisionPendingItems: List<QuestionState> = arrayListOf()
    ): PageBuilder {
        // Earlier sections are discarded, but the trackers and headingByPageId are not reset.
        this.sections = arrayListOf(newSection())
        this.questionRepo = questionRepo
        this.suiteRepo = suiteRepo

        appendEntries(entries, revisionPendingItems)

        return this
    }

    // 每个步骤的剪枝，都发生在 pipeline 上
    fun processEntry(entry: TestPaperEntry, section: PageSection) {
        val page = createPage(entry)
        // Marked pages are skipped entirely.
        if (page.marked) {
            return
        }
        placePage(page, section)
    }

    fun placePage(page: TestablePage, section: PageSection) {
        if (!this.pageFilter(page, section)) return

        val lastGroup = section!!.groups.lastOrNull()
        if (lastGroup == null) {
            addPageWithoutGroups(page, section)
            return
        }
        // A page whose entry is already in the last group is dropped here, not added.
        if (canJoinGroup(page, section)) return
        addPageToGroup(page, section)
    }

    /**
     * When the heading accepts the page through addTextPage, the page stays in the heading and no
     * group is created.
     */
    fun addPageWithoutGroups(page: TestablePage, section: PageSection) {
        val heading = section!!.heading
        if (heading == null){
            section.appendGroup(page)
            return
        }
        if (heading.addTextPage(page)) {
            return
        }
        section.appendGroup(page)
    }

    /**
     * Open so that subclasses can change how duplicates are matched. By default it matches on
     * entryId within the last group only.
     */
    open fun canJoinGroup(page: TestablePage, section: PageSection): Boolean {
        val lastGroup = section!!.groups.last()
        return lastGroup!!.any { it.entryId == page.entryId }
    }
}
