/*
 * Lets a teacher choose a schoolbook and a list of knowledge points as a cart filter, then hands
 * both back to the launching screen. Starting values come from the "schoolbook" and "knowledges"
 * intent extras. Tapping the book row opens SchoolbookV3Activity and tapping the knowledge row
 * opens KnowledgeSelectActivity, both with request code 0, so onActivityResult tells them apart
 * only by result code. The confirm button packs the current state into an intent with
 * CartResultCodes.resultCode and finishes.
 */
package com.ll100.leaf.ui.teacher_cart

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import app.metadata.Version as a_2
import com.ll100.bang_talk.R
import com.ll100.leaf.base.LeafActivity
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.KnowledgePoint as Knowledge
import com.ll100.leaf.ui.common.courseware.SchoolbookV3Activity
import viewbinding.bindView as g
import org.jetbrains.anko.internals.AnkoInternals
import java.io.Serializable

@a_2(R.layout.fragment_filter_by_knowledge)
class CartFilterByKnowledgeActivity : LeafActivity() {

    lateinit var schoolbook: Schoolbook
    val bookLayout: RelativeLayout by g(R.id.item_book)
    val textbookTextView: TextView by g(R.id.filter_schoolbook_tv)

    val knowledgeLayout: RelativeLayout by g(R.id.knowledge_layout)
    val knowledgeTextView: TextView by g(R.id.filter_knowledge_tv)
    /**
     * Replaced as a whole when KnowledgeSelectActivity returns, and emptied when the schoolbook
     * changes; the label shows only the last entry, so a list [A, B] displays B, and an empty list
     * shows the placeholder.
     */
    var knowledges: MutableList<Knowledge> = mutableListOf()
        private set

    override fun onInitialize(savedInstanceState: Bundle?) {
        super.onInitialize(savedInstanceState)
        setPageTitle("按知识点")
        schoolbook = intent.getSerializableExtra("schoolbook") as Schoolbook
        knowledges = intent.getSerializableExtra("knowledges") as MutableList<Knowledge>
        knowledgeTextView.text = knowledges.lastOrNull()?.let { it.name } ?: "请选择"
        textbookTextView.text = schoolbook.fullname

        bookLayout.setOnClickListener {
            startActivityForResult(AnkoInternals.createIntent(this, SchoolbookV3Activity::class.java, arrayOf(
                    Pair("schoolbook", schoolbook),
                    Pair("subjectId", schoolbook.subjectId)
            )), 0)
        }

        knowledgeLayout.setOnClickListener {
            startActivityForResult(AnkoInternals.createIntent(this, KnowledgeSelectActivity::class.java, arrayOf(
                    Pair("schoolbook", schoolbook),
                    Pair("knowledges", knowledges)
            )), 0)
        }

        addRightButton(title = "确认", listener = View.OnClickListener {
            var intent = Intent()
            intent.putExtra("schoolbook", schoolbook)
            // The cast selects the Serializable overload of putExtra, so the list goes in under
            // the same "knowledges" key that onInitialize reads it from.
            intent.putExtra("knowledges", knowledges as Serializable)
            setResult(CartResultCodes.resultCode, intent)
            finish()
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Without a data intent there is nothing to read, so the current selection stays as it is.
        if (data == null) return
        if (resultCode == Activity.RESULT_OK) {
            schoolbook = data.getSerializableExtra("schoolbook") as Schoolbook
            textbookTextView.text = schoolbook.fullname
            // Knowledge points chosen under the old schoolbook no longer apply, so the list is
            // emptied and the label reset rather than kept.
            knowledges.clear()
            knowledgeTextView.text = "请选择"
        }
        if (resultCode == KnowledgeSelectActivity.resultCode) {
            knowledges = data.getSerializableExtra("knowledges") as MutableList<Knowledge>
            knowledgeTextView.text = knowledges.lastOrNull()?.name ?: "请选择"
        }
    }
}
