/*
 * Derives the pause decision from the saved policy JSON and today's used minutes, both read afresh
 * from Store on every call.
 */
package com.solmetia.agent

import org.json.JSONObject

/** Evaluates the saved policy on the device. */
class PolicyEngine(private val store: Store) {
    data class Decision(val internetPaused: Boolean)

    /** Paused once today's used minutes reach daily_limit_minutes (0 or none: no limit). */
    fun decide(): Decision {
        val json = store.policyJson
        /**
         * Both an empty policy and a missing key give 0, which means no limit.
         */
        val limit = if (json.isEmpty()) 0 else JSONObject(json).optInt("daily_limit_minutes")
        return Decision(limit > 0 && store.usedMinutesToday() >= limit)
    }
}
