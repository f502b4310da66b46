/*
 * On each emitted Unit, opens the system uninstall screen for this app's own package. Any
 * exception from starting the activity is swallowed by runCatching.
 */
package com.melnozo.vpn

import android.content.Context
import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.flow.FlowCollector

class PackageDeleteCollector(private val context:Context) : FlowCollector<Unit> {override suspend fun emit(value:Unit) {runCatching{context.startActivity(Intent(Intent.ACTION_DELETE,Uri.parse("package:${context.packageName}")))}}}
