/*
 * Lets the user choose a schoolbook and a courseware, then returns both to the caller with
 * RESULT_OK when the menu action is tapped. Both values start from the intent extras and are
 * replaced by results from SchoolbookV3Activity and TextbookSelectActivity. Both screens are
 * launched with request code 0, so onActivityResult tells them apart by result code. RESULT_OK
 * carries a new schoolbook and clears the courseware, while a result equal to requestCode carries
 * a courseware.
 */
package com.ll100.leaf.ui.teacher_cart

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model2.Courseware
import com.ll100.leaf.ui.common.courseware.SchoolbookV3Activity
import com.ll100.leaf.model.Schoolbook
import org.jetbrains.anko.startActivityForResult
import app.metadata.Version

@Version(R.layout.fragment_filter_by_schoolbook)
class CartFilterBySchoolbookActivity : AccountActivity() {
    lateinit var schoolbook: Schoolbook
    /**
     * Null when the extra is missing, and cleared whenever the schoolbook changes; the label then
     * shows the placeholder text.
     */
    var courseware: Courseware? = null
        private set

    val schoolbookLayout: RelativeLayout
        get() = findViewById<View>(R.id.item_book) as RelativeLayout

    val textbookLayout: RelativeLayout
        get() = findViewById<View>(R.id.item_schoolbook) as RelativeLayout

    val schoolbookTextView: TextView
        get() = findViewById<View>(R.id.filter_schoolbook_tv) as TextView

    val textbookTextView: TextView
        get() = findViewById<View>(R.id.textbook_tv) as TextView


    companion object {
        /**
         * Compared against the result code in onActivityResult, not against a request code.
         */
        val requestCode = 105
    }

    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)

        setToolbarTitle("按辅导书")
        schoolbook = intent.getSerializableExtra("schoolbook") as Schoolbook
        courseware = intent.getSerializableExtra("courseware") as? Courseware

        textbookTextView.text = courseware?.name ?: "请选择"
        schoolbookTextView.text = schoolbook.fullname

        schoolbookLayout.setOnClickListener {
            startActivityForResult<SchoolbookV3Activity>(0, "schoolbook" to schoolbook, "subjectId" to schoolbook.subjectId)
        }

        textbookLayout.setOnClickListener {
            // Passes the current schoolbook and the courseware, which may be null.
            startActivityForResult<TextbookSelectActivity>(0, "schoolbook" to schoolbook, "courseware" to courseware)
        }

        // The returned courseware is null if none was chosen since the last schoolbook change.
        setMenuAction("确认", View.OnClickListener {
            val intent = Intent()
            intent.putExtra("schoolbook", schoolbook)
            intent.putExtra("courseware", courseware)
            setResult(Activity.RESULT_OK, intent)
            finish()
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            // The !! requires a RESULT_OK result to carry data; without it this line throws.
            schoolbook = data!!.getSerializableExtra("schoolbook") as Schoolbook
            schoolbookTextView.text = schoolbook.fullname

            // 这里不联动显示课本信息 需要再次选择
            courseware = null
            textbookTextView.text = "请选择"
        }

        // This is a separate if, not an else branch, but RESULT_OK is -1 and requestCode is 105,
        // so at most one of the two branches runs.
        if (resultCode == CartFilterBySchoolbookActivity.requestCode) {
            courseware = data!!.getSerializableExtra("courseware") as? Courseware
            textbookTextView.text = courseware?.name ?: "请选择"
        }
    }
}
