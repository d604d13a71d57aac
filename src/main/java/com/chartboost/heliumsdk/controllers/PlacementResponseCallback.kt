/*
 * Connects a placement request's callbacks to a suspended coroutine. Success resumes it with the
 * response JSON. Failure logs the error and resumes it with an empty object, so the waiting caller
 * falls back to its saved config instead of failing.
 */
package com.chartboost.heliumsdk.controllers

import com.chartboost.heliumsdk.ad.HeliumAdError
import com.chartboost.heliumsdk.domain.requests.HeliumRequest
import com.chartboost.heliumsdk.utils.LogController
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import org.json.JSONObject

internal class PlacementResponseCallback(
    private val continuation: Continuation<JSONObject>
) : HeliumRequest.HeliumRequestResponseCallback {
    override fun onFailure(
        request: HeliumRequest,
        error: HeliumAdError,
        responseHeaders: Map<String, List<String>>
    ) {
        LogController.e(error.message)

        // On failure, return an empty config.
        continuation.resume(JSONObject())
    }

    override fun onSuccess(
        request: HeliumRequest,
        response: JSONObject,
        responseHeaders: Map<String, List<String>>
    ) {
        continuation.resume(response)
    }
}
