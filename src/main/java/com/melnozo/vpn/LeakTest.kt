package com.melnozo.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Runs the "am I protected?" self-test. The server reports the route and exit address
 * of this request; the phone checks the VPN network itself for DNS and IPv6 leaks.
 */
class LeakTest(private val context: Context, private val server: String, private val key: String) {

    suspend fun run(): LeakResult = withContext(Dispatchers.IO) {
        val checks = mutableListOf<LeakCheck>()

        val response = runCatching {
            Platform.postJson("$server/vpn/app/leak", JSONObject().put("key", key))
        }.getOrNull()

        // A failed request or a non-object reply is turned into null by runCatching, so both
        // produce the "did not answer" check.
        if (response == null || !response.optBoolean("ok")) {
            val message = response?.optString("message")?.ifBlank { null }
                ?: "The server did not answer. Check the internet connection."
            checks += LeakCheck("Server reachable", false, message)
            return@withContext LeakResult(checks)
        }

        val viaVpn = response.optBoolean("viaVpn")
        val remote = response.optString("remoteAddress")
        val exit = listOfNotNull(
            response.optString("exitCity").ifBlank { null },
            response.optString("exitCountry").ifBlank { null },
        ).joinToString(", ")
        val caller = listOfNotNull(
            response.optString("callerCity").ifBlank { null },
            response.optString("callerCountry").ifBlank { null },
        ).joinToString(", ")

        checks += LeakCheck(
            "Route",
            viaVpn,
            if (viaVpn) "Your traffic reaches the server through the VPN tunnel."
            else "This request reached the server outside the tunnel: the VPN is off or bypassed.",
        )
        checks += LeakCheck(
            "Exit address",
            viaVpn,
            if (viaVpn) "Websites see the server's address ($remote${if (exit.isBlank()) "" else ", $exit"})."
            else "Websites see your own network's address ($remote${if (caller.isBlank()) "" else ", $caller"}).",
        )

        // DNS: the VPN network must hand out only the resolvers the server expects.
        val expectedDns = response.optString("dnsExpected").split(',', ' ')
            .map { it.trim() }.filter { it.isNotBlank() }.toSet()
        val phoneDns = vpnDnsServers()
        // An empty resolver list fails, and so does any single resolver missing from the expected
        // set. If the server sends no expected resolvers, every non-empty list fails.
        val dnsOk = !phoneDns.isNullOrEmpty() && phoneDns.all { it in expectedDns }
        val dnsDetail = when {
            phoneDns == null -> "No VPN network is active, so lookups go to your network's DNS."
            phoneDns.isEmpty() -> "The VPN network has no DNS server set."
            dnsOk -> "Lookups go only to the VPN's resolver (${phoneDns.joinToString(", ")})."
            else -> "A DNS server outside the VPN is in use: ${
                phoneDns.filter { it !in expectedDns }.joinToString(", ")}."
        }
        checks += LeakCheck("DNS", dnsOk, dnsDetail)

        // IPv6: either the VPN carries its own IPv6, or this network has none to leak.
        val outsideHasIpv6 = hasIpv6OutsideVpn()
        // The server's IPv6 flag counts only when this request came through the tunnel.
        val ipv6ViaVpn = response.optBoolean("ipv6") && viaVpn
        // A leak needs all three: the server saw no IPv6 through the tunnel, the outside network
        // has routable IPv6, and the VPN network has no IPv6 of its own.
        val ipv6Leak = !ipv6ViaVpn && outsideHasIpv6 && !vpnHasIpv6()
        val ipv6Ok = !ipv6Leak
        val ipv6Detail = when {
            ipv6ViaVpn -> "IPv6 goes through the VPN."
            !outsideHasIpv6 -> "Your network has no IPv6, so nothing can leak over it."
            vpnHasIpv6() -> "The VPN carries IPv6, so your network's IPv6 stays inside the tunnel."
            else -> "Your network has IPv6 but the VPN does not carry it: IPv6 traffic could bypass the VPN. Ask for new keys (they add IPv6)."
        }
        checks += LeakCheck("IPv6", ipv6Ok, ipv6Detail)

        LeakResult(checks)
    }

    private fun vpnNetwork(): Network? {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
        // Only the first VPN network found is used.
        return cm.allNetworks.find { network ->
            cm.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        }
    }

    /** DNS servers the VPN network hands apps; null when no VPN network is active. */
    private fun vpnDnsServers(): List<String>? {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
        val network = vpnNetwork() ?: return null
        // If the VPN network has no link properties, this gives an empty list, which is reported
        // as "no DNS server set" rather than "no VPN".
        val props = cm.getLinkProperties(network) ?: return emptyList()
        // hostAddress gives the bare literal, so entries can be compared with the server's plain
        // address strings.
        return props.dnsServers.map { it.hostAddress ?: it.toString() }
    }

    /** Whether the active VPN network itself carries a usable IPv6 address. */
    private fun vpnHasIpv6(): Boolean {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val network = vpnNetwork() ?: return false
        val props = cm.getLinkProperties(network) ?: return false
        // Link-local addresses are left out because every IPv6 interface has one.
        return props.linkAddresses.any { it.address is java.net.Inet6Address && !it.address.isLinkLocalAddress }
    }

    /** Whether any non-VPN network with internet access has an IPv6 address to leak over.
     *  Link-local and unique-local (fc00::/7) addresses are not counted. */
    private fun hasIpv6OutsideVpn(): Boolean {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        return cm.allNetworks.any { network ->
            val caps = cm.getNetworkCapabilities(network) ?: return@any false
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return@any false
            // Networks without internet capability are skipped.
            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return@any false
            cm.getLinkProperties(network)?.linkAddresses?.any {
                it.address is java.net.Inet6Address && !it.address.isLinkLocalAddress && !isUla(it.address)
            } == true
        }
    }

    /** fc00::/7: the unique-local range (link-local fe80::/10 is filtered
     *  separately). */
    private fun isUla(address: java.net.InetAddress): Boolean {
        val first = address.address[0].toInt() and 0xFF
        // Keeps the top seven bits of the first byte. For example 0xFD and 0xFE gives 0xFC, so
        // fd00::/8 addresses count as unique-local too.
        return first and 0xFE == 0xFC
    }
}
