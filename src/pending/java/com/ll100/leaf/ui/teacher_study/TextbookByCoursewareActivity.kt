/*
 * Lists the coursewares of the current textbook and class for a teacher, each with the published
 * homeworks that reference it. A refresh runs once at setup and again on each pull. Each refresh
 * sends the courseware and published-homework requests, stores both results in the fields, and
 * then rebuilds the list from those fields.
 */
package com.ll100.leaf.ui.teacher_study

import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.client.CoursewaresRequest
import com.ll100.leaf.client.PublishedHomeworksRequest
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Homework
import d.a.e_2
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer

@c.k.a.a_2(R.layout.activity_teacher_study_courseware)
class TextbookByCoursewareActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    val recyclerView by f.a_2.b<RecyclerView>(this, R.id.study_textbooks_list_recycle)
    var coursewares = ArrayList<Courseware>()
    var publishedHomeworks = ArrayList<Homework>()

    override fun onSetup(savedInstanceState: Bundle?) {
        super.onSetup(savedInstanceState)
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))
        swipeRefreshLayout.setOnRefreshListener(this)
        // Deferred through post, so the spinner turns on and the first load starts only after
        // setup has returned.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    override fun onRefresh() {
        // The combiner's string is only a marker; the two lists reach setupRecyclerView through
        // the fields, not through this return value.
        e_2.a(fetchCoursewares(), fetchPublishedHomeworks(), BiFunction<ArrayList<Courseware>, ArrayList<Homework>, String> { coursewares, publishedHomeworks ->
            this.coursewares = coursewares
            this.publishedHomeworks = publishedHomeworks
            "OK"
        }).a(AndroidSchedulers.mainThread()).d(Action {
            swipeRefreshLayout.isRefreshing = false
        }).a(Consumer {
            setupRecyclerView()
        }, Consumer {
            handleError(it)
        })
    }

    fun setupRecyclerView() {
        // Drops homeworks whose courseware was not fetched, then groups the rest by courseware id:
        // h1 and h2 on courseware 5 and h3 on 9, with only 5 fetched, give {5: [h1, h2]}.
        val coursewareId__publishedHomeworks = publishedHomeworks.filter {
            coursewares.contains(it.courseware)
        }.groupBy { it.courseware.id }

        val adapter = CoursewareAdapter(coursewares, coursewareId__publishedHomeworks)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // A negative direction asks whether the list can still scroll up, so
                // pull-to-refresh is enabled only while the list sits at its top.
                val isDisable = recyclerView.canScrollVertically(-1)
                swipeRefreshLayout.isEnabled = !isDisable
            }
        })
        adapter.a { adapter, view, position ->
            val courseware = coursewares[position]
            openCourseware(clazz, courseware, textbook)
        }
        summaryView.setCoursewareCount(coursewares.size)
    }

    fun fetchCoursewares(): e_2<ArrayList<Courseware>> {
        return execute(CoursewaresRequest().also {
            it.prepare()
            it.withTextbook(textbook)
            it.withClazz(clazz)
        })
    }

    fun fetchPublishedHomeworks(): e_2<ArrayList<Homework>> {
        return execute(PublishedHomeworksRequest().also {
            it.prepare()
            it.withTeacher(teacher)
            it.withClazz(clazz)
            it.withPublished(true)
        })
    }
}
