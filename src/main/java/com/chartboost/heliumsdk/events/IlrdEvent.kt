/*
 * Pairs a placement name with a JSON payload, both set once at construction.
 */
package com.chartboost.heliumsdk.events

import org.json.JSONObject

class IlrdEvent(
    val placementName: String,
    val ilrdJson: JSONObject
)
