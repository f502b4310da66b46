package com.melnozo.vpn

import java.net.URI

/**
 * A setup link as the admin panel shows it: https://HOST/vpn/setup/ID#PIN. [server] is the link's
 * scheme, host and port, which the phone then keeps talking to; [pin] is null when the link has
 * none.
 */
data class SetupLink(val server: String, val id: String, val pin: String?) {
    companion object {
        /** Reads a setup link, or null when [text] is not one. */
        fun parse(text: String): SetupLink? {
            val uri = runCatching { URI(text.trim()) }.getOrNull() ?: return null
            if (!uri.scheme.equals("https", true)) return null
            val host = uri.host ?: return null
            val path = uri.path ?: return null
            if (!path.startsWith("/vpn/setup/")) return null
            // One path segment after /vpn/setup/ is the id; a trailing slash is allowed.
            val id = path.removePrefix("/vpn/setup/").trimEnd('/')
            if (id.isEmpty() || '/' in id) return null
            val port = if (uri.port != -1) ":${uri.port}" else ""
            return SetupLink("https://$host$port", id, uri.fragment?.takeIf { it.isNotBlank() })
        }
    }
}
