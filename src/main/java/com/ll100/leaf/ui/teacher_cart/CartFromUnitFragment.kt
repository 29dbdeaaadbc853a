/*
 * Shows a schoolbook's questions filtered by a chosen module, unit and question category.
 * onViewReady fetches the schoolbook's modules, stores them in unitModules, and only then builds
 * the module picker. Picking a different module selects its first unit and builds the unit picker
 * for that module's units. The category comes back as the result of FilterCategoryActivity. Each
 * choice updates cartDetail, cartSummary or cartPaper and calls refreshData, and
 * requestQuestionBoxes builds its query from cartSummary's tags and cartPaper's id.
 */
package com.ll100.leaf.ui.teacher_cart

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_talk.R
import com.ll100.leaf.model.QuestionCategory
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.model.UnitGroup
import com.ll100.leaf.request.FetchUnitModulesRequest
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.QuestionBoxRequest
import com.ll100.leaf.model2.QuestionInterpretation
import com.ll100.leaf.ui.teacher_errorbag.FilterCategoryActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import viewbinding.bindView
import app.metadata.Version

@Version(R.layout.fragment_cart_from_unit)
class CartFromUnitFragment : TeacherCartAddFragment() {
	val moduleLayout: RelativeLayout by bindView(R.id.module_layout)
	val moduleText: TextView by bindView(R.id.module_text)
	val unitLayout: RelativeLayout by bindView(R.id.unit_layout)
	val unitText: TextView by bindView(R.id.unit_text)
	
	val categoryLayout: LinearLayout by bindView(R.id.category_layout)
	val categoryTextView: TextView by bindView(R.id.category_text)

	/**
	 * This is set only in the fetch success callback, so showModulePicker must not run before the
	 * fetch succeeds or reading it throws.
	 */
	lateinit var unitModules: List<UnitGroup>

	override fun requestQuestionBoxes(questionBase: QuestionInterpretation?): Observable<out List<QuestionInterpretation>> {
		// With no unit selected, this emits one empty list and sends no request.
		if (cartSummary == null) return Observable.just(listOf())

		return baseActivity().request(QuestionBoxRequest().apply {
			setPath()
			withSchoolbookId(schoolbook.id)
			withPrimaryOnly(true)
			withLimit(pageSize)
			withBeforeRowId(questionBase?.rowId)
			// The selected unit's tags are copied into a mutable list; null is passed when the
			// unit has no tag list.
			withCoursewareTags(cartSummary?.tagList?.toMutableList())
			// This is null when no category has been chosen.
			withCategoryId(cartPaper?.id)
		})
	}

	override fun refreshData() {
		super.refreshData()

		// Each label falls back to its placeholder while its selection is null.
		moduleText.text = cartDetail?.name ?: "请选择模块"
		unitText.text = cartSummary?.name ?: "请选择单元"
		categoryTextView.text = cartPaper?.name ?: "全部题型"
	}

	/**
	 * Each call builds a new picker and attaches it to moduleLayout, replacing any earlier click
	 * listener.
	 */
	fun showModulePicker() {
		// Preselect the current module, or the first one when it is not in the list
		val originSelectIndex = unitModules.indexOfFirst({ it.id == cartDetail?.id }).let { if (it == -1) 0 else it }

		val pickerView = OptionsPickerBuilder(baseActivity(), object : OnOptionsSelectListener {
			override fun onOptionsSelect(options1: Int, options2: Int, options3: Int, v: View?) {
				val group = unitModules[options1]

				// Picking the module that is already selected does nothing, so the current unit
				// and unit picker are kept.
				if (cartDetail != group) {
					cartDetail = group
					// Null when the new module has no units, which makes requestQuestionBoxes return an
					// empty list.
					cartSummary = cartDetail!!.units.firstOrNull()

					refreshData()
					// The unit picker is rebuilt only when the module changes. For example,
					// switching to a module with three units sets cartSummary to units[0], so the
					// new picker preselects index 0.
					showUnitPicker(group.units)
				}
			}
		}).apply {
			setOutSideCancelable(true)
			setCancelText("取消")
			setCancelColor(ContextCompat.getColor(baseActivity(), R.color.teacher_theme))
			setSubmitText("确定")
			setSubmitColor(ContextCompat.getColor(baseActivity(), R.color.red))
			setSelectOptions(originSelectIndex)
		}.build<String>()

		// Only the first wheel is filled, so options1 indexes straight into unitModules.
		pickerView.setNPicker(unitModules.map { it.name }, null, null)

		moduleLayout.setOnClickListener {
			pickerView.show()
		}
	}

	fun showUnitPicker(units: List<Unit2>) {
		// Preselect the current unit, or the first one when it is not in the list
		val originSelectIndex = units.indexOfFirst({ it.id == cartSummary?.id }).let { if (it == -1) 0 else it }

		val pickerView = OptionsPickerBuilder(baseActivity(), object : OnOptionsSelectListener {
			override fun onOptionsSelect(options1: Int, options2: Int, options3: Int, v: View?) {
				// options1 is an index into the same list passed to setNPicker; an empty list has no unit to pick.
				val unit = units.getOrNull(options1) ?: return
				cartSummary = unit

				refreshData()
			}
		}).apply {
			setOutSideCancelable(true)
			setCancelText("取消")
			setCancelColor(ContextCompat.getColor(baseActivity(), R.color.teacher_theme))
			setSubmitText("确定")
			setSubmitColor(ContextCompat.getColor(baseActivity(), R.color.red))
			setSelectOptions(originSelectIndex)
		}.build<String>()

		// Only the first wheel is used, matching the units list index for index.
		pickerView.setNPicker(units.map { it.name }, null, null)

		unitLayout.setOnClickListener {
			pickerView.show()
		}
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
		// requestCode is not checked. A null intent keeps the current category, and a missing or
		// non-QuestionCategory extra clears it to null.
		val data = intent ?: return

		cartPaper = data.getSerializableExtra("category") as? QuestionCategory
		refreshData()
	}

	@Throws(AccountInvalidException::class)
	override fun onViewReady() {
		super.onViewReady()
		
		// This fetch is asynchronous; its result is handled on the main thread below.
		baseActivity().request(FetchUnitModulesRequest().apply {
			useUnitModulesPath()
			// This throws if schoolbook is null.
			setSchoolbook(schoolbook!!.id)
		})
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(Consumer<ArrayList<UnitGroup>> { units ->
					unitModules = units
					// moduleLayout gets its click listener only here, so tapping it before the
					// modules arrive, or after a failed fetch, does nothing in this class.
					showModulePicker()
				}, Consumer<Throwable> { throwable ->
					baseActivity().showError(throwable)
				})

		categoryLayout.setOnClickListener {
			// Sends the schoolbook and the current category as extras; the choice is read back
			// under "category" in onActivityResult.
			val intent = org.jetbrains.anko.internals.AnkoInternals.createIntent(baseActivity(), FilterCategoryActivity::class.java, arrayOf("schoolbook" to schoolbook, "category" to cartPaper))
			startActivityForResult(intent, 0)
		}
	}

	companion object {
		fun newInstance(schoolbook: Schoolbook): CartFromUnitFragment {
			val fragment = CartFromUnitFragment()
			// The schoolbook travels in the arguments under the "schoolbook" key.
			fragment.arguments = androidx.core.os.bundleOf("schoolbook" to schoolbook)
			return fragment
		}
	}
}
