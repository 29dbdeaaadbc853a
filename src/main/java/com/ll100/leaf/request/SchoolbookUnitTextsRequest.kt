/*
 * Lists the media items for units of a student's schoolbook. The schoolbook id fills the path
 * placeholder, and the id of each chosen unit group is added as a repeated unit_module_id field.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ListRequest
import com.ll100.leaf.model.MediaItem
import com.ll100.leaf.model.UnitGroup
import okhttp3.Request

class SchoolbookUnitTextsRequest : ListRequest<MediaItem>(), ClazzRequestable {

    /**
     * An empty list adds no field, and each group adds one value in list order.
     */
    fun addUnitModuleIds(unitModules: List<UnitGroup>) {
        for (unitModule in unitModules) {
            addLongField("unit_module_id", unitModule.id)
        }
    }

    fun setSchoolbookId(schoolbookId: Long) {
        interpolations.put("schoolbook", schoolbookId)
    }

    fun prepare() {
        setEndpoint("/v3/students/schoolbooks/{schoolbook}/unit_texts")
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).build()
    }

}
