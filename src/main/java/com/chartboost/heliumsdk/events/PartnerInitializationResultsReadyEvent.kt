/*
 * Wraps a single JSON object as the event's only data, set at construction.
 */
package com.chartboost.heliumsdk.events

import org.json.JSONObject

class PartnerInitializationResultsReadyEvent(
    val data: JSONObject
)
