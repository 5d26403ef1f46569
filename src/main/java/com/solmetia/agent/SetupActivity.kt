/*
 * Redeems the typed code with the backend on a worker thread, saves the enrollment and the fetched
 * policy in Store, and then starts protection. Later launches with a saved device id go straight
 * to protection: VPN consent, FilterVpnService, StatusActivity, then finish.
 */
package com.solmetia.agent

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast

/** Launcher: enrols the phone with the parent's code, then starts protection. */
class SetupActivity : Activity() {
    private val store by lazy { Store(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (store.deviceId != null) return startProtection()
        setContentView(R.layout.activity_setup)
        findViewById<TextView>(R.id.serverText).text = Api.BASE_URL
        findViewById<TextView>(R.id.connectBtn).setOnClickListener {
            val code = findViewById<TextView>(R.id.codeInput).text.toString().trim()
            if (code.isEmpty()) return@setOnClickListener toast("Enter the code from your parent")
            // The network calls stay off the main thread. A null result means success, and any
            // other result is the error message to toast.
            Thread {
                val error = try {
                    val e = Api.redeem(code, Build.MODEL, Build.VERSION.RELEASE)
                    // Enrollment is saved before the policy is fetched. If the fetch fails, the
                    // device stays enrolled and the next launch skips this screen.
                    store.saveEnrollment(e)
                    store.savePolicy(Api.fetchPolicy(e.deviceId, e.agentSecret))
                    null
                } catch (e: Exception) {
                    e.message ?: "$e"
                }
                runOnUiThread { if (error == null) startProtection() else toast(error) }
            }.start()
        }
    }

    /** Asks for the user's VPN consent where needed, then starts the filter. */
    private fun startProtection() {
        val consent = VpnService.prepare(this)
        // When consent is already granted, the result handler is called directly with RESULT_OK.
        if (consent != null) startActivityForResult(consent, 0) else onActivityResult(0, RESULT_OK, null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // If consent is declined, the activity stays open and the service is not started.
        if (resultCode != RESULT_OK) return
        startService(Intent(this, FilterVpnService::class.java))
        startActivity(Intent(this, StatusActivity::class.java))
        finish()
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()
}
