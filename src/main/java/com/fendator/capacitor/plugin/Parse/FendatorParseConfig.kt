/*
 * Holds the FendatorParse block of capacitor.config.json; load reads it from the app's assets, and
 * afterwards it is queried by key.
 */
package com.fendator.capacitor.plugin.Parse

import android.content.res.AssetManager
import org.json.JSONObject

/**
 * The FendatorParse entry of `plugins` in the app's capacitor.config.json.
 */
object FendatorParseConfig {
    private var config = JSONObject()

    fun load(assets: AssetManager) {
        val json = JSONObject(assets.open("capacitor.config.json").bufferedReader().use { it.readText() })
        // A missing plugins object or plugin entry leaves an empty object, so has returns false
        // for every key.
        config = json.optJSONObject("plugins")?.optJSONObject("FendatorParse") ?: JSONObject()
    }

    fun has(key: String): Boolean = config.has(key)

    fun getString(key: String): String = config.getString(key)

    fun getObject(key: String): JSONObject? = config.optJSONObject(key)
}
