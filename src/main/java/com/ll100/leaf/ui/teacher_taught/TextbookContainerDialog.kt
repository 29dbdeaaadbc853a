package com.ll100.leaf.ui.teacher_taught

import android.os.Bundle
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AppActivity
import com.ll100.leaf.client.SchoolbookRequest
import com.ll100.leaf.client.TextbooksRequest
import com.ll100.leaf.model2.Clazz
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model2.Textbook
import d.a.e_2
import d.a.p.d_2
import d.a.p.f_2
import org.jetbrains.anko.intentFor

@c.l.a.a_2(R.layout.activity_study_unit_text_container)
class TextbookContainerDialog : AppActivity() {

  private var schoolbookId: Long? = 0L
  private lateinit var schoolbook: Schoolbook
  private lateinit var clazz: Clazz
  var textbooks: List<Textbook> = ArrayList()
  private lateinit var textbook: Textbook

  private fun navigateToTextbook() {
    val bucket = bucketRegistry.bucket
    bucket.putEntity("clazz", clazz)
    bucket.putEntity("schoolbook", schoolbook)
    bucket.putEntity("textbook", textbook)

    // Any lookupBy other than unit, unit_text or grouping falls through to the courseware screen.
    if (textbook.lookupBy == "unit") {
      startActivity(intentFor<TextbookByUnitActivity>(*bucket.keyPairs))
    } else if (textbook.lookupBy == "unit_text") {
      startActivity(intentFor<TextbookByUnitTextActivity>(*bucket.keyPairs))
    } else if (textbook.lookupBy == "grouping") {
      startActivity(intentFor<TextbookByGroupingActivity>(*bucket.keyPairs))
    } else {
      startActivity(intentFor<TextbookByCoursewareActivity>(*bucket.keyPairs))
    }
    // Closes this transient screen so going back skips it.
    finish()
  }

  private fun requestSchoolbook(): e_2<Schoolbook> {
    val req = SchoolbookRequest()
    req.setPath()
    req.withSchoolbookId(schoolbookId!!)

    return request(req)
  }

  private fun requestTextbooks(): e_2<ArrayList<Textbook>> {
    val req = TextbooksRequest()
    req.setPath()
    req.withSchoolbookId(schoolbookId!!)
    req.withPositions("foundations", "unit_tests", "unit_readings", "extended_readings", "aside", "unit_texts")

    return request(req)
  }

  private fun requestUnitTextbooks(): e_2<ArrayList<Textbook>> {
    val req = TextbooksRequest()
    req.setPath()
    req.withSchoolbookId(schoolbookId!!)
    // Only unit-text textbooks without a position, kept separate from the positioned list below.
    req.withPositions("none")
    req.withLookupBys("unit_text")

    return request(req)
  }

  override fun onSessionReady(savedInstanceState: Bundle?) {
    showProgressDialog("正在跳转")

    val series: String? = intent.getStringExtra("series")

    // A missing or non-numeric schoolbookId extra throws here, before any request is built.
    schoolbookId = intent.getStringExtra("schoolbookId").toLong()

    // Loads clazzes, textbooks and the schoolbook together, then opens the textbook named by "series"
    val requestClazzes = userSession.requestClazzes().toObservable()
    // The four requests run together and the combiner fires once all have emitted; if clazzId
    // matches no clazz, clazz stays unset yet the chain continues, so navigateToTextbook would
    // fail on the uninitialized clazz.
    e_2.A0(requestClazzes, requestUnitTextbooks(), requestTextbooks(), requestSchoolbook(),
      f_2 { clazzes, unitTextbooks, defaultTextbooks, schoolbook ->
          val matchedClazz = clazzes.find { it.id == intent.getStringExtra("clazzId").toLong() }
          if (matchedClazz == null) {
            showErrorMessage("找不到对应班级")
          } else {
            clazz = matchedClazz
          }
          // Unit-text textbooks come first, so when both lists hold a textbook named by "series",
          // find picks the unit-text one.
          textbooks = unitTextbooks + defaultTextbooks
          this@TextbookContainerDialog.schoolbook = schoolbook
          "OK"
        }).y{
        dismissDialog()
      }.V(d.a.n.c.a_2.a()).k0(d_2 {
        // A null or unmatched series yields no textbook and no navigation; the progress dialog is
        // already dismissed.
        val matchedTextbook = textbooks.find { it.name == series }
        if (matchedTextbook != null) {
          textbook = matchedTextbook
          this@TextbookContainerDialog.navigateToTextbook()
        } else {
          showErrorMessage("找不到对应教材")
        }
      }, d_2<Throwable> { this@TextbookContainerDialog.showError(it) })
  }
}
