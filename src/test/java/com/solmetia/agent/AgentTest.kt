/*
 * Robolectric tests for the agent. A temp file is handed out as the VPN tunnel, a loopback UDP
 * socket answers as upstream DNS, and a Python backend process logs to a temp file. Each test
 * saves state through Store, drives the service or an activity, and then checks tunnel bytes,
 * toasts, started services, the backend log or view texts.
 */
package com.solmetia.agent

import android.app.admin.DeviceAdminReceiver
import android.content.Intent
import android.os.*
import android.widget.TextView
import java.io.File
import java.net.*
import java.nio.ByteBuffer
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class AgentTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = Store(app)
    private val tunnel = File.createTempFile("tunnel", null)
    private val log = File.createTempFile("backend", ".log")
    private val query = dnsQuery("www.Music.blocked.example")
    private var backend: java.lang.Process? = null
    private var service: ServiceController<FilterVpnService>? = null

    @After
    fun stop() {
        service?.withIntent(Intent(FilterVpnService.ACTION_STOP))?.startCommand(0, 2)
        backend?.destroy()
    }

    /** An IPv4/UDP query from 10.111.222.1 to 10.111.222.2:53, with a UDP checksum. */
    private fun dnsQuery(name: String): ByteArray {
        // Each label becomes a length byte followed by its bytes, so www gives 3,w,w,w. The zero
        // byte that closes the name comes from the next line.
        val qname = name.split('.').flatMap { listOf(it.length.toByte()) + it.toByteArray().asList() }
        val dns = byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0) + qname + byteArrayOf(0, 0, 1, 0, 1)
        // 0x45 means IPv4 with a 20-byte header, and the low bits hold the total length, 28 plus
        // the DNS size. The third word sets TTL 64 and protocol 17 (UDP).
        return ByteBuffer.allocate(28 + dns.size).putInt(0x45000000 + 28 + dns.size).putInt(0).putInt(0x40110000)
            .putInt(0x0A6FDE01).putInt(0x0A6FDE02).putInt((40000 shl 16) + 53)
            .putInt(((8 + dns.size) shl 16) + 0x5555).put(dns).array()
    }

    private fun waitUntil(done: () -> Boolean) {
        // Polls for at most 10 seconds. Each round idles the main looper, so posted UI work such
        // as runOnUiThread callbacks and toasts gets to run.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** stubs/backend.py on a free port, with the given directive. */
    private fun startBackend(directive: String = "enforce") {
        val data = File.createTempFile("family", ".json")
        // Replaces every enforce in the family data with the wanted directive before the copy is
        // handed to the backend.
        data.writeText(File("stubs/family.json").readText().replace("enforce", directive))
        val port = ServerSocket(0).use { it.localPort }
        backend = ProcessBuilder("python3", "stubs/backend.py", "$data", "$port").redirectOutput(log).start()
        System.setProperty("solmetia.backend", "http://127.0.0.1:$port/api")
        waitUntil { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
    }

    private fun startService(dailyLimit: Int = 0) {
        store.savePolicy(Api.Policy(listOf("blocked.example"), 900, """{"daily_limit_minutes":$dailyLimit}"""))
        // The tunnel starts with one query for the service to read. A reply lands after it, which
        // is why tests read at offset query.size.
        tunnel.writeBytes(query)
        ShadowVpnBuilder.tunnel = ParcelFileDescriptor.open(tunnel, ParcelFileDescriptor.MODE_READ_WRITE)
        service = Robolectric.buildService(FilterVpnService::class.java).create().startCommand(0, 1)
    }

    private fun enterCode(code: String) = Robolectric.setupActivity(SetupActivity::class.java).apply {
        findViewById<TextView>(R.id.codeInput).text = code
        findViewById<TextView>(R.id.connectBtn).performClick()
    }

    @Test
    fun blockedSubdomainGetsNxDomainThroughTheTunnelUntilStopped() {
        startService()
        assertNotNull(shadowOf(service!!.get()).lastForegroundNotification)
        waitUntil { tunnel.length() > query.size }
        val reply = ByteBuffer.wrap(tunnel.readBytes(), query.size, query.size).slice()
        // Byte 31 is the low byte of the DNS flags, after the 28-byte IP and UDP headers. An rcode
        // of 3 is NXDOMAIN.
        assertEquals(3, reply.get(31).toInt() and 0xF)
        assertEquals(0x0A6FDE02, reply.getInt(12))
        assertEquals(0, reply.getShort(26).toInt())
        stop()
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
    }

    @Test
    fun usedUpLimitLeavesQueriesUnanswered() {
        // One used minute against a limit of 1 makes the decision paused, so the query must stay
        // unanswered.
        store.addUsedMinute()
        startService(dailyLimit = 1)
        Thread.sleep(500)
        assertEquals(query.size.toLong(), tunnel.length())
    }

    @Test
    fun allowedNameGetsTheUpstreamAnswer() = DatagramSocket(0, InetAddress.getLoopbackAddress()).use { upstream ->
        System.setProperty("solmetia.dns", "127.0.0.1:${upstream.localPort}")
        val answer = ByteArray(40) { it.toByte() }
        thread {
            val q = DatagramPacket(ByteArray(512), 512).also { upstream.receive(it) }
            upstream.send(DatagramPacket(answer, answer.size, q.socketAddress))
        }
        val reply = DnsResolver(setOf("blocked.example")).handle(ByteBuffer.wrap(dnsQuery("allowed.example")))!!
        assertArrayEquals(answer, reply.array().copyOfRange(28, reply.limit()))
        // The IP total length is 68, which is 28 + 40. The UDP length at offset 24 is 48, which is
        // 8 + 40.
        assertEquals(68, reply.getShort(2).toInt())
        assertEquals(48, reply.getShort(24).toInt())
        // Adds up the 20-byte IP header as 16-bit words. After folding in the carry, a valid
        // header checksum gives 0xFFFF.
        val sum = (0 until 20 step 2).sumOf { reply.getShort(it).toInt() and 0xFFFF }
        assertEquals(0xFFFF, (sum and 0xFFFF) + (sum shr 16))
    }

    @Test
    fun roundSavesThePolicyReportsTamperingAndObeysTheDirective() {
        // The backend serves the lock directive, and the wait below expects the service to send
        // itself ACTION_STOP.
        startBackend("lock")
        store.saveEnrollment(Api.redeem("482913", "phone", "15"))
        // Sends the admin-disabled broadcast through onReceive, so onDisabled sets the tamper
        // state.
        AdminReceiver().onReceive(app, Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED))
        startService()
        waitUntil { shadowOf(app).peekNextStartedService()?.action == FilterVpnService.ACTION_STOP }
        assertTrue("tiktok.com" in store.getBlockedDomains())
        // The backend log must show that the report carried protection on and the admin_disabled
        // tamper state.
        assertTrue("protection_active=True tamper_state=admin_disabled" in log.readText())
    }

    @Test
    fun emptyAndUsedCodesAreRefusedAndAGoodOneEnrolsAndStartsProtection() {
        startBackend()
        enterCode(" ")
        assertEquals("Enter the code from your parent", ShadowToast.getTextOfLatestToast())
        // Redeeming 705166 here uses it up, so the activity's attempt with it must fail.
        Api.redeem("705166", "other phone", "15")
        enterCode("705166")
        // The second toast arrives from the worker thread through runOnUiThread, which is why the
        // test waits for it.
        waitUntil { ShadowToast.shownToastCount() == 2 }
        assertEquals("This code is invalid or was already used", ShadowToast.getTextOfLatestToast())
        // A null prepare result means consent is already granted, so protection starts without a
        // consent screen.
        ShadowVpnService.setPrepareResult(null)
        enterCode("482913")
        waitUntil { shadowOf(app).peekNextStartedService()?.component?.className == FilterVpnService::class.java.name }
        assertTrue("tiktok.com" in store.getBlockedDomains())
    }

    @Test
    fun statusShowsTheBlockedCountAndTodaysPause() {
        store.savePolicy(Api.Policy(listOf("a.example", "b.example"), 900, """{"daily_limit_minutes":1}"""))
        // Each call creates a new activity, because the texts are set only in onCreate.
        fun text(id: Int) = Robolectric.setupActivity(StatusActivity::class.java).findViewById<TextView>(id).text
        assertEquals("2 domains blocked", text(R.id.blockedCount))
        assertEquals("Protection is on", text(R.id.statusText))
        store.addUsedMinute()
        assertEquals("Internet paused for today", text(R.id.statusText))
        // An earlier used_day makes today's count 0, so the pause lifts.
        app.getSharedPreferences("solmetia", 0).edit().putString("used_day", "2000-01-01").commit()
        assertEquals("Protection is on", text(R.id.statusText))
    }
}
