package com.solmetia.agent

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.Locale

/**
 * Minimal DNS resolver — checks each query's domain against the blocked set
 * and answers it with NXDOMAIN if matched.
 *
 * Other queries are relayed to the upstream resolver (system property
 * solmetia.dns, host:port) and its answer is written back.
 */
class DnsResolver(blocked: Set<String>) {

    private val blockedSet: HashSet<String> = blocked
        .map { it.lowercase(Locale.ROOT).removePrefix("www.") }
        .toHashSet()

    /**
     * Extract the hostname from a raw DNS query packet.
     * Returns null if it's not parseable.
     *
     * The packet starts at the IP layer, so the QNAME begins after the
     * variable-length IP header, the 8-byte UDP header and the 12-byte DNS header.
     */
    private fun extractHostname(packet: ByteBuffer): String? {
        val p = packet.array()
        // IP header length: low nibble of byte 0, in 32-bit words
        val ipHeaderLen = (p[0].toInt() and 0xF) * 4
        // UDP header is 8 bytes
        val dnsStart = ipHeaderLen + 8 + 12  // skip UDP + DNS flags/counts
        var pos = dnsStart
        if (pos >= packet.limit()) return null
        val sb = StringBuilder()
        while (pos < packet.limit()) {
            val len = p[pos].toInt() and 0xFF
            if (len == 0) break
            if (len > 63) return null  // malformed label
            pos++
            if (pos + len > packet.limit()) return null
            if (sb.isNotEmpty()) sb.append('.')
            for (i in 0 until len) sb.append((p[pos + i].toInt() and 0xFF).toChar())
            pos += len
        }
        return if (sb.isEmpty()) null else sb.toString()
    }

    /**
     * Decide whether to answer or drop the packet.
     * Returns the packet to write back or null to drop.
     *
     * Blocked domains get an NXDOMAIN-style reply (we copy the query and set
     * the RCODE to 3 = NXDOMAIN). Allowed queries get the upstream's answer.
     */
    fun handle(packet: ByteBuffer): ByteBuffer? {
        return try {
            val host = extractHostname(packet) ?: return forward(packet)
            if (isBlocked(host)) buildNxDomain(packet) else forward(packet)
        } catch (e: Exception) {
            forward(packet)
        }
    }

    private fun isBlocked(host: String): Boolean {
        val h = host.lowercase(Locale.ROOT).removePrefix("www.")
        if (h in blockedSet) return true
        // subdomain match: e.g. "music.youtube.com" matches block of "youtube.com"
        return blockedSet.any { h == it || h.endsWith(".$it") }
    }

    /** Relay the query to the upstream resolver; null (drop) when it gives no answer in time. */
    private fun forward(packet: ByteBuffer): ByteBuffer? = try {
        val p = packet.array()
        val dnsStart = (p[0].toInt() and 0xF) * 4 + 8
        val (host, port) = System.getProperty("solmetia.dns", "1.1.1.1:53").split(':')
        DatagramSocket().use { socket ->
            socket.soTimeout = 3000
            socket.send(DatagramPacket(p, dnsStart, packet.limit() - dnsStart, InetAddress.getByName(host), port.toInt()))
            val answer = DatagramPacket(ByteArray(4096), 4096)
            socket.receive(answer)
            reply(packet, dnsStart + answer.length).apply {
                System.arraycopy(answer.data, 0, array(), dnsStart, answer.length)
            }
        }
    } catch (e: Exception) {
        null
    }

    /** Build a minimal NXDOMAIN response from the query packet. */
    private fun buildNxDomain(query: ByteBuffer): ByteBuffer {
        val dnsStart = (query.array()[0].toInt() and 0xF) * 4 + 8
        val out = reply(query, query.limit())
        // DNS flags: set QR(response)+RD+RA, RCODE=3 (NXDOMAIN)
        out.put(dnsStart + 2, 0x81.toByte())
        out.put(dnsStart + 3, 0x83.toByte())
        return out
    }

    /** Copy of the query in [size] bytes: src/dst swapped, lengths and IP checksum set, no UDP checksum. */
    private fun reply(query: ByteBuffer, size: Int): ByteBuffer {
        val p = query.array()
        val ipHeaderLen = (p[0].toInt() and 0xF) * 4
        val udpHeaderStart = ipHeaderLen

        val out = ByteBuffer.allocate(size)
        out.put(p, 0, minOf(size, query.limit()))

        // Swap src/dst IP
        for (i in 0 until 4) {
            val tmp = p[12 + i]; out.put(12 + i, p[16 + i]); out.put(16 + i, tmp)
        }
        // Swap src/dst UDP ports
        for (i in 0 until 2) {
            val tmp = p[udpHeaderStart + i]; out.put(udpHeaderStart + i, p[udpHeaderStart + 2 + i]); out.put(udpHeaderStart + 2 + i, tmp)
        }
        out.putShort(2, size.toShort())  // IP total length
        out.putShort(udpHeaderStart + 4, (size - ipHeaderLen).toShort())  // UDP length
        out.putShort(udpHeaderStart + 6, 0)  // UDP checksum 0: none
        out.putShort(10, 0)
        var sum = 0
        for (i in 0 until ipHeaderLen step 2) sum += out.getShort(i).toInt() and 0xFFFF
        while (sum > 0xFFFF) sum = (sum and 0xFFFF) + (sum shr 16)
        out.putShort(10, sum.inv().toShort())  // IP header checksum
        out.limit(size)
        out.position(size)
        return out
    }
}
