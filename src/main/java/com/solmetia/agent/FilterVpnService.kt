package com.solmetia.agent

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer

/**
 * On-device DNS filter using VpnService.
 *
 * Design:
 *  - Establish a VPN tunnel whose only purpose is to capture DNS queries.
 *  - Route the tunnel's virtual DNS server through this process via an in-tunnel resolver.
 *  - For each query: if the domain is in the blocked set → return NXDOMAIN.
 *                    otherwise → relayed to the upstream resolver.
 *  - Every pollSeconds: refresh the policy, send a heartbeat, obey its directive.
 *
 * Note: This runs as a foreground service with a persistent notification.
 */
class FilterVpnService : VpnService() {

    companion object {
        private const val CHANNEL = "protection"
        private const val NOTIF_ID = 1001
        const val ACTION_STOP = "com.solmetia.agent.STOP"
    }

    @Volatile private var running = false
    private var tunnel: ParcelFileDescriptor? = null
    private var worker: Thread? = null
    private var poller: Thread? = null
    private lateinit var store: Store

    override fun onCreate() {
        super.onCreate()
        store = Store(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stopFiltering()
            return START_NOT_STICKY
        }
        startForeground(NOTIF_ID, buildNotification())
        if (!running) startFiltering()
        return START_STICKY
    }

    private fun startFiltering() {
        val builder = Builder()
            .setSession("SolmeTia")
            .addAddress("10.111.222.1", 24)
            .addDnsServer("10.111.222.2")
            .addRoute("10.111.222.2", 32)   // route only our virtual DNS
            .setBlocking(true)

        tunnel = try {
            builder.establish()
        } catch (e: Exception) {
            null
        } ?: return stopFiltering()

        running = true
        worker = Thread { pumpDns() }.apply { start() }
        poller = Thread { pollBackend() }.apply { start() }
    }

    private fun pollBackend() {
        val deviceId = store.deviceId ?: return
        val secret = store.agentSecret ?: return
        while (running) {
            try {
                store.savePolicy(Api.fetchPolicy(deviceId, secret))
                if (Api.heartbeat(deviceId, secret, running, store.tamperState) != "enforce") {
                    startService(Intent(this, FilterVpnService::class.java).setAction(ACTION_STOP))
                    return
                }
            } catch (_: Exception) {}
            try { Thread.sleep(store.pollSeconds * 1000L) } catch (e: InterruptedException) { return }
        }
    }

    private fun pumpDns() {
        val fd = tunnel?.fileDescriptor ?: return
        val input = FileInputStream(fd)
        val output = FileOutputStream(fd)
        val packet = ByteBuffer.allocate(32767)
        val blocked = store.getBlockedDomains()
        val resolver = DnsResolver(blocked)
        val policyEngine = PolicyEngine(store)
        var lastMinuteTick = System.currentTimeMillis()

        while (running) {
            try {
                val len = input.read(packet.array())
                if (len <= 0) {
                    Thread.sleep(10)
                    continue
                }
                packet.limit(len)

                // Enforce policy on every DNS query
                val decision = policyEngine.decide()
                if (decision.internetPaused) {
                    // Drop all DNS — no internet
                    packet.clear()
                    continue
                }

                // Track time used
                val now = System.currentTimeMillis()
                if (now - lastMinuteTick >= 60_000) {
                    store.addUsedMinute()
                    lastMinuteTick = now
                }

                val response = resolver.handle(packet)
                if (response != null) {
                    output.write(response.array(), 0, response.limit())
                }
                packet.clear()
            } catch (e: Exception) {
                if (running) Thread.sleep(50)
            }
        }
    }

    private fun stopFiltering() {
        running = false
        worker?.interrupt()
        worker = null
        poller?.interrupt()
        poller = null
        try { tunnel?.close() } catch (_: Exception) {}
        tunnel = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        stopFiltering()
        super.onDestroy()
    }

    private fun buildNotification(): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(NotificationChannel(
                CHANNEL, "Protection", NotificationManager.IMPORTANCE_LOW))
        }
        val openApp = PendingIntent.getActivity(
            this, 0, Intent(this, StatusActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        return Notification.Builder(this, CHANNEL)
            .setContentTitle("SolmeTia protection is on")
            .setContentText("Your family's rules are being applied on this device.")
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentIntent(openApp)
            .setOngoing(true)
            .build()
    }
}
