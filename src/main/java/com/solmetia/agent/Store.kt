/*
 * Wraps one private SharedPreferences file. Each save is a batch written with apply, which updates
 * memory at once and writes to disk in the background. Used minutes are stored with the day they
 * belong to, so a count from an earlier day reads as zero without any reset.
 */
package com.solmetia.agent

import android.content.Context
import java.time.LocalDate

/** The agent's saved state: enrollment, policy, today's used minutes and tamper state. */
class Store(context: Context) {
    private val prefs = context.getSharedPreferences("solmetia", Context.MODE_PRIVATE)

    val deviceId get() = prefs.getString("device_id", null)
    val agentSecret get() = prefs.getString("agent_secret", null)
    val policyJson get() = prefs.getString("policy_json", "")!!
    val pollSeconds get() = prefs.getInt("poll_seconds", 900)
    var tamperState
        get() = prefs.getString("tamper_state", "none")!!
        set(value) = prefs.edit().putString("tamper_state", value).apply()

    fun saveEnrollment(e: Api.Enrollment) =
        prefs.edit().putString("device_id", e.deviceId).putString("agent_secret", e.agentSecret).apply()

    fun savePolicy(p: Api.Policy) = prefs.edit().putStringSet("blocked_domains", p.blockedDomains.toSet())
        .putInt("poll_seconds", p.pollSeconds).putString("policy_json", p.policyJson).apply()

    fun getBlockedDomains(): Set<String> = prefs.getStringSet("blocked_domains", emptySet())!!

    fun usedMinutesToday() =
        if (prefs.getString("used_day", null) == today()) prefs.getInt("used_minutes", 0) else 0

    fun addUsedMinute() =
        prefs.edit().putInt("used_minutes", usedMinutesToday() + 1).putString("used_day", today()).apply()

    private fun today() = LocalDate.now().toString()
}
