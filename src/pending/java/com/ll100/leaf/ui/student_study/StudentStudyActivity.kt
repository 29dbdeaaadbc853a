/*
 * Shows one subject's study screen. It first finds a schoolbook: the one already bound, or one
 * fetched for the subject under the "DEFAULT" key. Binding a schoolbook records its id, then
 * starts three requests (unit-text textbooks, courseware textbooks and banner spreads) whose
 * results go through the setters into fields that renderContent turns into two lists and a banner.
 * A schoolbook must be bound before any load method runs, because each one dereferences it with
 * !!. Pull-to-refresh and a schoolbook chosen in the picker both lead back to bindSchoolbook.
 */
package com.ll100.leaf.ui.student_study

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.damnhandy.uri.template.UriTemplate
import com.ll100.bang_talk.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.client.SpreadQuery
import com.ll100.leaf.client.TextbookQuery
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Spread
import com.ll100.leaf.model.Subject
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.service.StudentSchoolbookService
import com.ll100.leaf.ui.common.courseware.SchoolbookActivity
import com.ll100.leaf.ui.common.testable.addTo
import com.ll100.leaf.ui.common.widget.CustomSwipeToRefresh
import com.ll100.leaf.utils.LinkOpener
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivityForResult

@c.k.a.a(R.layout.fragment_study_container)
class StudentStudyActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {
  /**
   * Read from the "subject" intent extra in initView, so it must not be touched before that runs.
   */
  lateinit var subject: Subject
  /**
   * Stays null until the first bindSchoolbook, and is replaced on each later bind.
   */
  private var schoolbook: Schoolbook? = null

  /**
   * Both lists are refilled on every renderContent call. They are never replaced, so adapters
   * built from them see the same instances.
   */
  private val recommendedTextbooks: MutableList<Textbook> = mutableListOf()
  private val otherTextbooks: MutableList<Textbook> = mutableListOf()

  private var unitTextTextbooks: ArrayList<Textbook> = arrayListOf()

  // At most three recommended textbooks go to the horizontal list, the rest to the vertical one
  private fun renderContent() {
    // Clearing first keeps a second render from stacking entries. For example, two recommended
    // unit-text books plus two recommended courseware books give three horizontal items, and the
    // fourth book goes to the vertical list.
    recommendedTextbooks.clear()
    otherTextbooks.clear()
    (unitTextTextbooks + textbooks).forEach { textbook ->
      if (textbook.isRecommend && recommendedTextbooks.size < 3) recommendedTextbooks.add(textbook)
      else otherTextbooks.add(textbook)
    }

    if (recommendedTextbooks.isNotEmpty()) {
      recommendLayout.visibility = View.VISIBLE
      setRecommendAdapter(recommendedTextbooks)
    } else {
      recommendLayout.visibility = View.GONE
    }

    setMoreAdapter(otherTextbooks)

    // Only the first spread is shown, even when the request returns several.
    if (spreads.isEmpty()) {
      bannerImage.visibility = View.GONE
    } else {
      bannerImage.visibility = View.VISIBLE
      val spread = spreads.first()
      Glide.with(this).load(spread.posterUrl).into(bannerImage)
      c.j.a.b.a.a(bannerImage).c {
        // Fill the current schoolbook id into the spread's URL template before opening it
        val params = hashMapOf<String, Any?>(
          "schoolbook" to schoolbook!!.id
        )
        spread.url = UriTemplate.fromTemplate(spread.url).set(params).expand()
        LinkOpener.open(this, spread.url)
      }
    }
  }

  private var spreads: ArrayList<Spread> = arrayListOf()
  private var textbooks: ArrayList<Textbook> = arrayListOf()

  /**
   * Reusing the bound schoolbook means a refresh keeps the one picked in the picker. Only the very
   * first refresh, while the field is null, fetches one.
   */
  private fun schoolbookSource(): d.a.e<Schoolbook> {
    return schoolbook?.let { d.a.e.c(it) } ?: fetchSchoolbook(subject)
  }

  /**
   * Asks only for spreads placed at the "banner" position for the bound schoolbook.
   */
  private fun loadSpreads(): d.a.e<ArrayList<Spread>> {
    val q = SpreadQuery()

    q.prepare()
    q.withSchoolbook(schoolbook!!)

    q.withPosition("banner")

    return performRequest(q)
  }

  private fun loadCoursewareTextbooks(): d.a.e<ArrayList<Textbook>> {
    val q = TextbookQuery()

    q.prepare()
    q.withSchoolbookId(schoolbook!!.id)

    // The six category names and the "none" category below split the textbooks into the vertical
    // and horizontal source lists that renderContent later merges.
    q.withCategories("foundations", "unit_tests", "unit_readings", "extended_readings", "aside", "unit_texts")

    return performRequest(q)
  }

  /**
   * Asks for textbooks with category "none" that are looked up by "unit_text". These are placed
   * ahead of the courseware textbooks when renderContent picks its three recommendations.
   */
  private fun loadUnitTextTextbooks(): d.a.e<ArrayList<Textbook>> {
    val q = TextbookQuery()

    q.prepare()
    q.withSchoolbookId(schoolbook!!.id)

    q.withCategories("none")
    q.withLookupBy(arrayOf("unit_text"))

    return performRequest(q)
  }

  fun setUnitTextTextbooks(value: ArrayList<Textbook>) {
    this.unitTextTextbooks = value
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Any RESULT_OK reply is treated as the picker's answer. Its "schoolbook" extra is bound,
    // which reloads every list. Any other result code leaves the screen as it is.
    if (resultCode == Activity.RESULT_OK) {
      bindSchoolbook(data!!.getSerializableExtra("schoolbook") as Schoolbook)
    }
  }

  /**
   * Disposes the tracked subscriptions before the activity is torn down.
   */
  override fun onDestroy() {
    disposables.b()
    super.onDestroy()
  }

  fun openSchoolbookPicker() {
    // Request code 0. The current schoolbook, which may still be null, and the subject are passed
    // to the picker.
    startActivityForResult<SchoolbookActivity>(0, "schoolbook" to schoolbook, "subject" to subject)
  }

  /**
   * A new horizontal layout manager and adapter are built on each render rather than updating the
   * old adapter.
   */
  private fun setRecommendAdapter(data: List<Textbook>?) {
    recommendRecycle.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
    val adapter = RecommendAdapter(this, data!!) { textbook ->
      openTextbook(textbook)
    }
    recommendRecycle.adapter = adapter
    adapter.notifyDataSetChanged()
  }

  fun setSpreads(value: ArrayList<Spread>) {
    this.spreads = value
  }

  /**
   * The same rebuild-per-render pattern as the recommend list, but vertical and with nested
   * scrolling turned off.
   */
  private fun setMoreAdapter(data: List<Textbook>) {
    moreRecycleView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
    val adapter = TextbookAdapter(this, data) { textbook ->
      openTextbook(textbook)
    }
    moreRecycleView.adapter = adapter
    moreRecycleView.isNestedScrollingEnabled = false
    adapter.notifyDataSetChanged()
  }

  fun setTextbooks(value: ArrayList<Textbook>) {
    this.textbooks = value
  }

  /**
   * Reads the subject, sets the toolbar title, wires the refresh listener and the schoolbook
   * picker, and starts the first load.
   */
  override fun initView(savedInstanceState: Bundle?) {
    super.initView(savedInstanceState)

    subject = intent.extras!!.getSerializable("subject") as Subject

    setStatusBarColor(ContextCompat.getColor(this, R.color.white))
    setToolbarTitle(subject.name)
    // Posting defers the first load until the view has been laid out, so the spinner is shown
    // while it runs.
    swipeRefreshLayout.post {
      swipeRefreshLayout.isRefreshing = true
      this.onRefresh()
    }
    swipeRefreshLayout.setOnRefreshListener(this)

    changeSchoolbookTextView.setOnClickListener {
      openSchoolbookPicker()
    }
  }

  /**
   * Resolves the schoolbook and binds it, which in turn reloads the content. Failures are shown
   * through alertError.
   */
  override fun onRefresh() {
    doRefreshing(schoolbookSource())
      .a({ bindSchoolbook(it) }, {
        alertError(it)
      })
  }

  private fun openTextbook(textbook: Textbook) {
    val params = arrayOf("schoolbook" to schoolbook, "textbook" to textbook)
    // lookupBy picks the screen: "unit" opens the by-unit screen, "unit_text" opens the unit-text
    // screen, and any other value, null included, opens the courseware screen.
    if (textbook.lookupBy == "unit")
      startActivity(intentFor<TextbookByUnitActivity>(*params))
    else if (textbook.lookupBy == "unit_text")
      startActivity(intentFor<TextbookByUnitTextActivity>(*params))
    else
      startActivity(intentFor<TextbookByCoursewareActivity>(*params))
  }

  fun fetchSchoolbook(subject: Subject): d.a.e<Schoolbook> {
    return StudentSchoolbookService(client, accessor, localStorage).loadSchoolbook("DEFAULT", subject)
  }

  private fun bindSchoolbook(newSchoolbook: Schoolbook) {
    schoolbookNameTextView.text = newSchoolbook.fullname
    // The same id is written under both the "DEFAULT" key and the subject's own cache key.
    accessor.schoolbookCache().put("DEFAULT", newSchoolbook.id)
    accessor.schoolbookCache().put(subject.toCacheKey(), newSchoolbook.id)

    // Assigned before the loads below, since each of them reads the field with !!.
    schoolbook = newSchoolbook

    onSchoolbookChanged()

    // The lambda receives the three request results, stores each through its setter and returns
    // "OK". renderContent then reads the stored fields.
    val zipped = d.a.e.a(
      loadUnitTextTextbooks(),
      loadCoursewareTextbooks(),
      loadSpreads(),
      { unitTextTextbooks: ArrayList<Textbook>, textbooks: ArrayList<Textbook>, spreads: ArrayList<Spread> ->
        setUnitTextTextbooks(unitTextTextbooks)
        setTextbooks(textbooks)
        setSpreads(spreads)
        "OK"
      }
    )

    val disposable = doRefreshing(zipped).a(d.a.n.c.a.a()).a({
      renderContent()
    }, {
      alertError(it)
    })
    // Registering the subscription lets onDestroy dispose it.
    addTo(disposable, disposables)
  }

  /**
   * The spinner is switched on here, and the block handed to the source switches it off again.
   * Both onRefresh and bindSchoolbook route their work through this method.
   */
  fun <T : Any> doRefreshing(action: d.a.e<T>): d.a.e<T> {
    swipeRefreshLayout.isRefreshing = true
    return action.a(d.a.n.c.a.a()).a(d.a.p.a {
      swipeRefreshLayout.isRefreshing = false
    })
  }

  /**
   * Runs after each newly bound schoolbook is assigned and before the reloads. Its body is empty.
   */
  private fun onSchoolbookChanged() {

  }

  /**
   * Views are bound by layout id from R.layout.fragment_study_container.
   */
  val schoolbookNameTextView: TextView by f.a.b(this, R.id.schoolbook_name_text)

  val changeSchoolbookTextView: TextView by f.a.b(this, R.id.change_schoolbook_text)

  val recommendRecycle: RecyclerView by f.a.b(this, R.id.study_unit_recommend_grid)

  val recommendLayout: LinearLayout by f.a.b(this, R.id.study_unit_recommend_layout)

  val moreRecycleView: RecyclerView by f.a.b(this, R.id.study_unit_more_recycle)

  val swipeRefreshLayout: CustomSwipeToRefresh by f.a.b(this, R.id.study_unit_swipe_layout)

  val bannerImage: ImageView by f.a.b(this, R.id.study_spread_banner)
}
