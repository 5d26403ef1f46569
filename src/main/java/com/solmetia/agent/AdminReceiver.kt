/*
 * Keeps Store's tamper state in step with device admin: enabling resets it to none, and disabling
 * records admin_disabled for the agent to report.
 */
package com.solmetia.agent

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent

/** Device admin that keeps the app from being uninstalled; disabling it is reported as tampering. */
class AdminReceiver : DeviceAdminReceiver() {
    override fun onEnabled(context: Context, intent: Intent) {
        Store(context).tamperState = "none"
    }

    override fun onDisabled(context: Context, intent: Intent) {
        Store(context).tamperState = "admin_disabled"
    }
}
