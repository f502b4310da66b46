/*
 * Wraps each call the app makes to the VPN platform server as a suspend function that switches to
 * the IO dispatcher and sends its request through the blocking post helper. Each call builds a
 * JSON request body, usually holding the device key, posts it to a path under the given server
 * URL, and turns the JSON reply into a SetupPack, AppState or report object. Calls that check the
 * reply's ok flag treat false as a PlatformException carrying the server's message or a fixed
 * fallback; the others pass the reply straight to AppState.from. Transport failures, HTTP errors
 * and rate limiting all reach callers as PlatformException from post.
 */
package com.melnozo.vpn

import android.util.Base64
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Calls to the VPN platform server. */
object Platform {
    /**
     * The PIN is sent only when the link has one; otherwise post receives null and sends an empty
     * body. The key in the returned pack comes from the server reply, unlike provision, which
     * reuses the key passed in.
     */
    suspend fun unlock(link: SetupLink): SetupPack = withContext(Dispatchers.IO) {
        val body = post(
            "${link.server}/vpn/setup/${link.id}/unlock",
            link.pin?.let { JSONObject().put("pin", it) },
        )
        if (!body.optBoolean("ok")) {
            throw PlatformException(body.optString("message", "This setup link could not be opened."))
        }
        SetupPack(
            config = body.getString("config"),
            key = body.getString("key"),
            name = body.optStringOrNull("name"),
        )
    }

    /**
     * Failures are returned inside the Result instead of being thrown, so a caller can ignore a
     * failed close without a try block.
     */
    suspend fun closeSetup(server: String, id: String, model: String): Result<JSONObject> =
        withContext(Dispatchers.IO) {
            runCatching { post("$server/vpn/setup/$id/done", JSONObject().put("model", model)) }
        }

    suspend fun state(server: String, key: String): AppState = withContext(Dispatchers.IO) {
        AppState.from(post("$server/vpn/app/state", JSONObject().put("key", key)))
    }

    suspend fun protection(server: String, key: String, ads: Boolean, threats: Boolean): AppState =
        withContext(Dispatchers.IO) {
            AppState.from(post("$server/vpn/app/protection",
                JSONObject().put("key", key).put("adBlocking", ads).put("malwareBlocking", threats)))
        }

    suspend fun provision(server: String, key: String, model: String): SetupPack =
        withContext(Dispatchers.IO) {
            val body = post("$server/vpn/app/provision", JSONObject().put("key", key).put("model", model))
            if (!body.optBoolean("ok")) {
                throw PlatformException(body.optString("message",
                    "The VPN could not be set up. Ask for a new phone link."))
            }
            // The pack keeps the caller's key because this reply supplies only the config and an
            // optional name.
            SetupPack(config = body.getString("config"), key = key, name = body.optStringOrNull("name"))
        }

    suspend fun saveData(server: String, key: String, on: Boolean, hours: Int = 3): AppState =
        withContext(Dispatchers.IO) {
            val body = JSONObject().put("key", key).put("saveData", on)
            // saveDataHours is added only when save-data is being turned on; with on false the
            // server gets just the flag, and hours is ignored.
            if (on) body.put("saveDataHours", hours)
            AppState.from(post("$server/vpn/app/savedata", body))
        }

    suspend fun remove(server: String, key: String): AppState = withContext(Dispatchers.IO) {
        AppState.from(post("$server/vpn/app/remove", JSONObject().put("key", key)))
    }

    suspend fun usage(server: String, key: String): UsageReport = withContext(Dispatchers.IO) {
        // getOffset includes daylight saving at the current instant, and integer division
        // truncates toward zero, so UTC-5:30 gives -330.
        val offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000 // e.g. 120 for UTC+2
        val body = post("$server/vpn/app/usage",
            JSONObject().put("key", key).put("offsetMinutes", offset))
        if (!body.optBoolean("ok")) {
            throw PlatformException(body.optString("message", "The usage could not be loaded."))
        }
        UsageReport.from(body)
    }

    suspend fun limits(server: String, key: String, monthMb: Long): AppState = withContext(Dispatchers.IO) {
        AppState.from(post("$server/vpn/app/limits",
            JSONObject().put("key", key).put("monthMb", monthMb)))
    }

    suspend fun sites(server: String, key: String): SitesReport = withContext(Dispatchers.IO) {
        val body = post("$server/vpn/app/sites", JSONObject().put("key", key))
        if (!body.optBoolean("ok")) {
            throw PlatformException(body.optString("message", "The sites could not be loaded."))
        }
        val array = body.optJSONArray("sites")
        // The !! is reached only for indices below array.length(), so a missing sites array gives
        // an empty list instead of a crash; missing fields in a site default to empty, zero or
        // false.
        val sites = (0 until (array?.length() ?: 0)).map { array!!.getJSONObject(it) }.map {
            Site(
                it.optString("name"),
                it.optInt("count"),
                it.optLong("lastSeen"),
                it.optBoolean("blocked"),
                it.optStringOrNull("blockedBy"),
                it.optBoolean("failed"),
            )
        }
        SitesReport(
            sites = sites,
            blockedAds = body.optInt("blockedAds"),
            blockedThreats = body.optInt("blockedThreats"),
            message = body.optString("message"),
        )
    }

    suspend fun protectionReport(server: String, key: String): ProtectionReport =
        withContext(Dispatchers.IO) {
            val body = post("$server/vpn/app/protection-report", JSONObject().put("key", key))
            if (!body.optBoolean("ok")) {
                throw PlatformException(body.optString("message", "The report could not be loaded."))
            }
            val array = body.optJSONArray("days")
            // Same pattern as sites: if the days array is absent, the report has an empty day
            // list.
            val days = (0 until (array?.length() ?: 0)).map { array!!.getJSONObject(it) }.map {
                ProtectionDay(it.optLong("day"), it.optInt("ads"), it.optInt("threats"), it.optInt("lookups"))
            }
            ProtectionReport(
                days = days,
                weekAds = body.optInt("weekAds"),
                weekThreats = body.optInt("weekThreats"),
                weekLookups = body.optInt("weekLookups"),
                previousWeekAds = body.optInt("previousWeekAds"),
                previousWeekThreats = body.optInt("previousWeekThreats"),
            )
        }

    suspend fun diagnostics(server: String, key: String, note: String, report: String): String =
        withContext(Dispatchers.IO) {
            // The note and the report are cut to 500 and 20000 characters before sending.
            val body = post("$server/vpn/app/diagnostics", JSONObject()
                .put("key", key)
                .put("note", note.take(500))
                .put("report", report.take(20000)))
            if (!body.optBoolean("ok")) {
                throw PlatformException(body.optString("message", "The report could not be sent."))
            }
            // On success the server's own message is returned, or a fixed text if the reply has
            // none.
            body.optString("message", "Sent to your administrator.")
        }

    /**
     * Runs post on the IO dispatcher for callers that need an endpoint with no dedicated method
     * here.
     */
    suspend fun postJson(url: String, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        post(url, body)
    }

    /**
     * Blocking, which is why every suspend call above wraps it in withContext(Dispatchers.IO).
     * Only a 2xx reply is parsed and returned; any other status becomes a PlatformException, and
     * an IOException from connecting, writing or reading is rethrown as a PlatformException with
     * the original as its cause.
     */
    internal fun post(url: String, body: JSONObject?): JSONObject {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty(
                "User-Agent",
                "Acme-VPN-Android/${BuildConfig.VERSION_NAME}")
            if (body == null) {
                // With no body, the request still declares a zero-length stream and opens and
                // closes the output, so the POST goes out with an empty body and no Content-Type.
                connection.setFixedLengthStreamingMode(0)
                connection.doOutput = true
                connection.outputStream.close()
            } else {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                val bytes = body.toString().toByteArray(Charsets.UTF_8)
                connection.outputStream.use { it.write(bytes) }
            }

            // Reading responseCode sends the request and waits for the status, so connection
            // errors surface here as an IOException.
            val code = connection.responseCode
            // 429 is checked before any stream is read, so rate limiting gets its own message
            // instead of the generic status text.
            if (code == 429) {
                throw PlatformException("Too many requests from this network. Try again in a minute.")
            }
            // Non-2xx replies come from errorStream, which can be null; the null-safe read and
            // orEmpty handle that case.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (code !in 200..299) throw PlatformException("The server answered $code.")
            return JSONObject(text)
        } catch (e: IOException) {
            throw PlatformException("No connection to the server. Check the internet connection.", e)
        } finally {
            // disconnect runs on every path, including when an exception is thrown.
            connection.disconnect()
        }
    }

    /**
     * Maps the URL-safe alphabet back to standard Base64 ('-' to '+', '_' to '/') and decodes
     * without expecting '=' padding.
     */
    internal fun base64Url(text: String): ByteArray =
        Base64.decode(text.replace('-', '+').replace('_', '/'), Base64.NO_WRAP or Base64.NO_PADDING)
}
