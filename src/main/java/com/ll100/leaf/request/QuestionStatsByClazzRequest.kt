/*
 * Lists per-class question statistic summaries for a teacher with a GET, limited by a
 * since_num_days_ago query passed as a string. The setters return Unit, so calls cannot be
 * chained.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ListRequest
import com.ll100.leaf.model.ClazzSummary
import okhttp3.Request

class QuestionStatsByClazzRequest : ListRequest<ClazzSummary>(), ClazzRequestable {

    fun prepare() {
        setEndpoint("/v3/teachers/question_stats_by_clazzes")
    }

    fun setSinceNumDaysAgo(time: String) {
        addQuery("since_num_days_ago", time)
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }

}
