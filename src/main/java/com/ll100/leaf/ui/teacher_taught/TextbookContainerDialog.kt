/*
 * Works out which textbook screen to open for a schoolbook, then hands off to that screen and
 * closes itself. onSessionReady reads the extras and fires four requests at once. When all of them
 * have answered, it stores the matched class, the combined textbook list and the schoolbook. The
 * subscriber then picks the textbook whose name equals the series extra, and navigateToTextbook
 * repackages the data and starts the activity chosen by that textbook's lookupBy.
 */
package com.ll100.leaf.ui.teacher_taught

import android.os.Bundle
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AppActivity
import com.ll100.leaf.client.SchoolbookRequest
import com.ll100.leaf.client.TextbooksRequest
import com.ll100.leaf.model2.Clazz
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Student
import com.ll100.leaf.model2.Textbook
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function4
import org.jetbrains.anko.intentFor

@app.metadata.Version(R.layout.activity_study_unit_text_container)
class TextbookContainerDialog : AppActivity() {

  /**
   * Set from the schoolbookId extra in onSessionReady before any request builder runs. Each
   * builder reads it with !!.
   */
  private var schoolbookId: Long? = 0L
  private lateinit var schoolbook: Schoolbook
  private lateinit var clazz: Clazz
  var textbooks: List<Textbook> = ArrayList()
  private lateinit var textbook: Textbook

  private fun navigateToTextbook() {
    val bucket = bucketRegistry.createBucket()
    // The textbook screens read the v3 models: the class as a Student, the textbook as model.Textbook.
    bucket.putEntity("clazz", Student().apply { id = clazz.id; fullname = clazz.fullname; gradeCode = clazz.gradeCode })
    bucket.putEntity("schoolbook", schoolbook)
    bucket.putEntity("textbook", com.ll100.leaf.model.Textbook().apply {
      id = textbook.id; name = textbook.name; lookupBy = textbook.lookupBy; description = textbook.description; coverUrl = textbook.coverUrl; tagList = textbook.tagList
    })

    // Routes on lookupBy: unit, unit_text and grouping each have their own screen, and any other
    // value, null included, opens the courseware screen.
    if (textbook.lookupBy == "unit") {
      startActivity(intentFor<TextbookByUnitActivity>(*bucket.getKeyPairs()))
    } else if (textbook.lookupBy == "unit_text") {
      startActivity(intentFor<TextbookByUnitTextActivity>(*bucket.getKeyPairs()))
    } else if (textbook.lookupBy == "grouping") {
      startActivity(intentFor<TextbookByGroupingActivity>(*bucket.getKeyPairs()))
    } else {
      startActivity(intentFor<TextbookByCoursewareActivity>(*bucket.getKeyPairs()))
    }
    // Closing here keeps this screen out of the back stack once the textbook screen is open.
    finish()
  }

  private fun requestSchoolbook(): Observable<Schoolbook> {
    val req = SchoolbookRequest()
    req.setPath()
    req.withSchoolbookId(schoolbookId!!)

    return request(req).map { it.toV3() }
  }

  private fun requestTextbooks(): Observable<ArrayList<Textbook>> {
    val req = TextbooksRequest()
    req.setPath()
    req.withSchoolbookId(schoolbookId!!)
    req.withPositions("foundations", "unit_tests", "unit_readings", "extended_readings", "aside", "unit_texts")

    return request(req)
  }

  private fun requestUnitTextbooks(): Observable<ArrayList<Textbook>> {
    val req = TextbooksRequest()
    req.setPath()
    req.withSchoolbookId(schoolbookId!!)
    req.withPositions("none")
    req.withLookupBys("unit_text")

    return request(req)
  }

  override fun onSessionReady(savedInstanceState: Bundle?) {
    showProgressDialog("正在跳转")

    val series: String? = intent.getStringExtra("series")

    // Must run before the zip below, because evaluating its arguments builds the requests, which
    // read schoolbookId. A missing or non-numeric extra throws here.
    schoolbookId = intent.getStringExtra("schoolbookId")!!.toLong()

    // Loads clazzes, textbooks and the schoolbook together, then opens the textbook named by "series"
    val requestClazzes = userSession.clazzs.requestDefault()
    // zip emits once, after every source has emitted, and any failure goes to the error consumer.
    // doFinally dismisses the progress dialog in both cases.
    Observable.zip(requestClazzes, requestUnitTextbooks(), requestTextbooks(), requestSchoolbook(),
      Function4 { clazzes, unitTextbooks, defaultTextbooks, schoolbook ->
          val matchedClazz = clazzes.find { it.id == intent.getStringExtra("clazzId")!!.toLong() }
          if (matchedClazz == null) {
            alertDialog("找不到对应班级")
          } else {
            clazz = matchedClazz
          }
          // Unit textbooks come first, so if both lists hold a textbook whose name matches the
          // series, the find below picks the one from requestUnitTextbooks.
          textbooks = unitTextbooks + defaultTextbooks
          this@TextbookContainerDialog.schoolbook = schoolbook
          "OK"
        }).doFinally{
        dismissDialog()
      }.observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer {
        // The emitted value is ignored. This reads the textbooks stored by the zip function, on
        // the main thread.
        val matchedTextbook = textbooks.find { it.name == series }
        if (matchedTextbook != null) {
          textbook = matchedTextbook
          this@TextbookContainerDialog.navigateToTextbook()
        } else {
          alertDialog("找不到对应教材")
        }
      }, Consumer<Throwable> { this@TextbookContainerDialog.showError(it) })
  }
}
