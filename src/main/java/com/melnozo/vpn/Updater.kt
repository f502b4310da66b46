/*
 * Asks the VPN platform server whether a newer build of the app is published for this install's
 * rollout bucket. HomeModel.checkForUpdate runs it once a day and shows the offer in UpdateCard.
 */
package com.melnozo.vpn

import org.json.JSONException
import org.json.JSONObject

/** The daily update check. */
object Updater {
    /**
     * Sends this build's version code and name with the bucket to the server's update check. The
     * offer comes back only when the server publishes a build newer than this one; no offer, no
     * connection or an unreadable reply all give null, so the check never throws.
     */
    suspend fun check(server: String, bucket: Int): UpdateOffer? = try {
        val reply = Platform.postJson("$server/vpn/app/update", JSONObject()
            .put("versionCode", BuildConfig.VERSION_CODE)
            .put("version", BuildConfig.VERSION_NAME)
            .put("bucket", bucket))
        val update = reply.takeIf { it.optBoolean("ok") }?.optJSONObject("update")
        // A build that is not newer than this one is no offer, whatever the server sent.
        if (update == null || update.optInt("versionCode") <= BuildConfig.VERSION_CODE) null
        else UpdateOffer(
            version = update.getString("version"),
            url = update.getString("url"),
            sha256 = update.optString("sha256"),
            size = update.optLong("size"),
            notes = update.optString("notes"),
            mandatory = update.optBoolean("mandatory"),
        )
    } catch (e: PlatformException) {
        null
    } catch (e: JSONException) {
        null
    }
}
