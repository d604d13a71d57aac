/*
 * Fetches placement settings from the server on an IO coroutine, or uses the copy saved in private
 * shared preferences when the server returns an empty object. It then saves whichever config was
 * chosen and records each placement's refresh rate in PlacementConfig. The network callback is
 * turned into a suspend call through PlacementResponseCallback. That callback resumes with an
 * empty object on failure, so the saved copy also covers failed requests.
 */
package com.chartboost.heliumsdk.controllers

import android.content.Context
import android.content.SharedPreferences
import com.chartboost.heliumsdk.domain.PlacementConfig
import com.chartboost.heliumsdk.domain.requests.PlacementRequest
import com.chartboost.heliumsdk.infrastructure.NetworkController
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class PlacementConfigController(
    context: Context,
    private val networkController: NetworkController,
) {

    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(HELIUM_PLACEMENTS_IDENTIFIER, Context.MODE_PRIVATE)

    fun get() {
        // Returns at once. The work runs in a fresh scope that nothing cancels, so saving and
        // parsing finish after get() has returned.
        CoroutineScope(Dispatchers.IO).launch {
            val serverConfig = getServerConfig(networkController)
            val savedConfig = getLocalConfig()
            val config = decideConfig(serverConfig, savedConfig)
            handleConfigRetrieved(config)
        }
    }

    private fun decideConfig(
        serverConfig: JSONObject,
        localConfig: JSONObject,
    ): JSONObject {
        // An empty server object, such as the one a failed request yields, picks the saved copy,
        // even if that copy is itself empty.
        return if (serverConfig.length() > 0) serverConfig else localConfig
    }

    private fun getLocalConfig(): JSONObject {
        // With nothing saved yet this parses "{}", so a first run whose request fails ends up with
        // no placements.
        return JSONObject(
            sharedPreferences.getString("HELIUM_PLACEMENTS_IDENTIFIER", null) ?: "{}"
        )
    }

    private suspend fun getServerConfig(networkController: NetworkController) =
        suspendCoroutine { continuation ->
            networkController.postRequest(
                PlacementRequest(
                    PlacementResponseCallback(continuation)
                )
            )
        }

    private fun handleConfigRetrieved(config: JSONObject) {
        // Saving comes before parsing, so a non-empty server reply replaces the saved copy even if
        // parsing then throws.
        save(config)
        parse(config)
    }

    private fun parse(config: JSONObject) {
        val placementJsonArray = config.optJSONArray(PLACEMENTS_JSON_KEY)
        if (placementJsonArray != null) {
            for (index in 0 until placementJsonArray.length()) {
                // A non-object entry fails this cast and a missing helium_placement key throws,
                // stopping the remaining entries. A missing refresh rate becomes 0.
                val placement = placementJsonArray.get(index) as JSONObject
                val placementName = placement.getString(HELIUM_PLACEMENT_JSON_KEY)
                val refreshRate = placement.optInt(AUTO_REFRESH_RATE_KEY)
                PlacementConfig.addRefreshTime(
                    heliumPlacementName = placementName,
                    refreshTimeMs = refreshRate
                )
            }
        }
    }

    private fun save(config: JSONObject) {
        val editor = sharedPreferences.edit()
        editor.putString(HELIUM_PLACEMENTS_IDENTIFIER, config.toString())
        editor.apply()
    }

    companion object {
        private const val PLACEMENTS_JSON_KEY = "placements"
        private const val HELIUM_PLACEMENT_JSON_KEY = "helium_placement"
        private const val HELIUM_PLACEMENTS_IDENTIFIER = "HELIUM_PLACEMENTS_IDENTIFIER"
        private const val AUTO_REFRESH_RATE_KEY = "auto_refresh_rate"
    }
}
