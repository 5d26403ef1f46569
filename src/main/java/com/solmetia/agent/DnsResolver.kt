package com.solmetia.agent

import java.nio.ByteBuffer
import java.util.Locale

/**
 * Minimal DNS resolver — checks each query's domain against the blocked set
 * and answers it with NXDOMAIN if matched.
 *
 * It does NOT forward non-blocked queries — those simply get no answer.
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
     * Returns the packet to write back (NXDOMAIN response) or null to drop.
     *
     * Blocked domains get an NXDOMAIN-style reply (we copy the query and set
     * the RCODE to 3 = NXDOMAIN). Allowed queries are not forwarded and
     * receive no reply.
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

    private fun forward(packet: ByteBuffer): ByteBuffer? =
        // Placeholder: returning null drops the packet.
        null

    /** Build a minimal NXDOMAIN response from the query packet. */
    private fun buildNxDomain(query: ByteBuffer): ByteBuffer {
        val p = query.array()
        val ipHeaderLen = (p[0].toInt() and 0xF) * 4
        val udpHeaderStart = ipHeaderLen
        val dnsStart = udpHeaderStart + 8

        val out = ByteBuffer.allocate(query.limit())
        out.put(p, 0, query.limit())

        // Swap src/dst IP
        for (i in 0 until 4) {
            val tmp = p[12 + i]; out.put(12 + i, p[16 + i]); out.put(16 + i, tmp)
        }
        // Swap src/dst UDP ports
        for (i in 0 until 2) {
            val tmp = p[udpHeaderStart + i]; out.put(udpHeaderStart + i, p[udpHeaderStart + 2 + i]); out.put(udpHeaderStart + 2 + i, tmp)
        }
        // DNS flags: set QR(response)+RD+RA, RCODE=3 (NXDOMAIN)
        out.put(dnsStart + 2, 0x81.toByte())
        out.put(dnsStart + 3, 0x83.toByte())
        out.limit(query.limit())
        out.position(query.limit())
        return out
    }
}
