/*
 * Sets both lines only once, in onCreate, from Store. The pause state and the blocked count change
 * only when the activity is created again.
 */
package com.solmetia.agent

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

/** Shows whether protection is on or the internet is paused, and how many domains are blocked. */
class StatusActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_status)
        val store = Store(this)
        findViewById<TextView>(R.id.statusText).text =
            if (PolicyEngine(store).decide().internetPaused) "Internet paused for today" else "Protection is on"
        // Duplicate domains in a policy count once, because savePolicy stores them as a set.
        findViewById<TextView>(R.id.blockedCount).text = "${store.getBlockedDomains().size} domains blocked"
    }
}
