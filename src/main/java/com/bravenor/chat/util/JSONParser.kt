package com.bravenor.chat.util

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.lang.reflect.Type

/**
 * Wraps Gson, building a new Gson instance on every call.
 */
class JSONParser {
    companion object {
        /**
         * Shared instance; the class holds no state.
         */
        val jsonParser = JSONParser()
    }
    /**
     * this method will convert json string to given class type
     * @param strJSONString - string json string
     * @param aClass - target class
     * @param bIsExcludeNonExposed - convert only exposed fields
     */
    fun <T> getFromJSON(strJSONString: String, aClass: Class<T>, bIsExcludeNonExposed: Boolean = false): T {
        // With the flag set, only fields marked @Expose are read; all others are skipped.
        if (bIsExcludeNonExposed) {
            val gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
            return gson.fromJson<T>(strJSONString, aClass)
        } else {
            val gson = Gson()
            return gson.fromJson<T>(strJSONString, aClass)
        }
    }
    /**
     * Takes a Type so generic targets such as lists keep their element type, which a Class cannot
     * carry.
     */
    fun <T> getFromJSON(strJSONString: String, type: Type, bIsExcludeNonExposed: Boolean = false): T? {
        if (bIsExcludeNonExposed) {
            val gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
            return gson.fromJson<T>(strJSONString, type)
        } else {
            val gson = Gson()
            return gson.fromJson<T>(strJSONString, type)
        }
    }

    /**
     * this method will convert class object to a json string
     * @param value - any class object
     * @param bIsExcludeNonExposed- convert only exposed field
     */
    fun getToJSON(value : Any, bIsExcludeNonExposed: Boolean = false): String{
        // With the flag set, only @Expose fields are written to the output.
        if (bIsExcludeNonExposed) {
            val gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
            return gson.toJson(value)
        } else {
            val gson = Gson()
            return gson.toJson(value)
        }
    }
}
