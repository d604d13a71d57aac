/*
 * Holds a partner name and an ad of any non-null type, both fixed at construction.
 */
package com.chartboost.heliumsdk.events

class InvalidateAdEvent(
    val partnerName: String,
    val ad: Any
)
