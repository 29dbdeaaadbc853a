/*
 * Fetches one page of per-question statistics for a class, narrowed by optional filters added as
 * query parameters. parseResponse reads the body as a JSON list of QuestionStatistic and stores it
 * in RowData together with the x-pagination-last-row-id header. Each filter method that receives
 * null arguments adds nothing, so the same call chain works whether or not a filter is chosen.
 */
package com.ll100.leaf.request

import com.google.gson.reflect.TypeToken
import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.ClazzSummary
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.QuestionCategory
import com.ll100.leaf.model.QuestionStatistic
import com.ll100.leaf.model.RowData
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.model.UnitGroup
import com.ll100.leaf.utils.GsonHelper
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.ArrayList

class QuestionStatRecordsRequest : ParsedRequest<RowData<QuestionStatistic>>(), ClazzRequestable {

    /**
     * Only the id of the summary's clazz is used, stored under the key for the {clazz}
     * placeholder.
     */
    fun setStatByClazz(statByClazz: ClazzSummary): QuestionStatRecordsRequest {
        interpolations.put("clazz", statByClazz.clazz.id)
        return this
    }

    fun prepare(): QuestionStatRecordsRequest {
        setEndpoint("/v3/teachers/{clazz}/question_stat_records")
        return this
    }

    fun setSinceNumDaysAgo(sinceNumDaysAgo: String): QuestionStatRecordsRequest {
        addQuery("since_num_days_ago", sinceNumDaysAgo)
        return this
    }

    fun filterBySchoolbook(schoolbook: Schoolbook?): QuestionStatRecordsRequest {
        if (schoolbook != null) {
            addLongQuery("schoolbook_id", schoolbook.id)
        }
        return this
    }

    /**
     * The courseware wins when both are given, so only courseware[id] is sent. A textbook alone
     * sends courseware[textbook_id], and two nulls send nothing.
     */
    fun filterByCourseware(textbook: Textbook?, courseware: Courseware2?): QuestionStatRecordsRequest {
        if (textbook != null && courseware == null) {
            addLongQuery("courseware[textbook_id]", textbook.id)
        } else if (courseware != null) {
            addLongQuery("courseware[id]", courseware.id)
        }
        return this
    }

    fun filterByQuestionCategory(questionCategory: QuestionCategory?): QuestionStatRecordsRequest {
        if (questionCategory != null) {
            addLongQuery("question[category_id]", questionCategory.id)
        }
        return this
    }

    /**
     * The precedence is the same as in filterByCourseware: a unit's tagList wins over its group's
     * unitTagList. Each tag becomes its own repeated courseware[tag_list][] parameter, so tags a
     * and b give two parameters, and an empty list adds none.
     */
    fun filterByTags(unitModule: UnitGroup?, unit: Unit2?): QuestionStatRecordsRequest {
        if (unitModule != null && unit == null) {
            for (tag in unitModule.unitTagList) {
                addQuery("courseware[tag_list][]", tag)
            }
        } else if (unit != null) {
            for (tag in unit.tagList) {
                addQuery("courseware[tag_list][]", tag)
            }
        }
        return this
    }

    fun setClazzWrongPercentGteq(clazzWrongPercentGteq: String): QuestionStatRecordsRequest {
        addQuery("clazz_wrong_percent_gteq", clazzWrongPercentGteq)
        return this
    }

    fun setSort(sort: String): QuestionStatRecordsRequest {
        addQuery("sort", sort)
        return this
    }

    /**
     * A null id leaves the parameter out entirely instead of sending an empty value.
     */
    fun setBeforeRowId(beforeRowId: String?): QuestionStatRecordsRequest {
        if (beforeRowId != null) {
            addQuery("before_row_id", beforeRowId)
        }
        return this
    }

    fun setLimit(limit: Int): QuestionStatRecordsRequest {
        addQuery("limit", limit.toString())
        return this
    }

    @Throws(IOException::class)
    override fun parseResponse(response: Response): RowData<QuestionStatistic> {
        // The anonymous TypeToken subclass keeps the ArrayList<QuestionStatistic> element type at
        // runtime, which a plain class literal would lose to erasure.
        val questionStatRecords = GsonHelper.fromJson<ArrayList<QuestionStatistic>>(
            readBody(response),
            object : TypeToken<ArrayList<QuestionStatistic>>() {}.type
        )
        // When the header is absent, OkHttp returns the given default "", so RowData never
        // receives a null id.
        return RowData<QuestionStatistic>(response.header("x-pagination-last-row-id", ""), questionStatRecords)
    }

    /**
     * Unlike the POST and PATCH requests, no method is chosen here. OkHttp's Request.Builder
     * defaults to GET unless buildRequestBuilder set another method.
     */
    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).build()
    }
}
