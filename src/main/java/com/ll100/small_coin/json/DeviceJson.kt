/*
 * Builds a Gson with snake_case field names, the Date adapter and pretty printing, and routes
 * generic fromJson and toJson through it.
 */
package com.ll100.small_coin.json

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.lang.reflect.Type
import java.util.Date

object DeviceJson {
    fun gson2(): Gson {
        val gb = GsonBuilder()
        // A Kotlin field such as mustUpgrade maps to the JSON key must_upgrade.
        gb.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        gb.registerTypeAdapter(Date::class.java, DateTypeAdapter())
        gb.setPrettyPrinting()

        return gb.create()
    }



    /**
     * A fresh Gson is built on every call, and type carries the generic target.
     */
    fun <T> fromJson(json: String, type: Type): T {
        return gson2().fromJson(json, type)
    }

    fun <T> toJson(o: T): String {
        return gson2().toJson(o)
    }
}
