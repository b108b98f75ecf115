package com.eldevan.guard

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

/** Apps that are never blocked: this app, the home launcher and the dialer. */
object SystemApps {

    fun isAlwaysAllowed(context: Context, pkg: String): Boolean =
        pkg == context.packageName || pkg == defaultFor(context, homeIntent) ||
            pkg == defaultFor(context, dialIntent)

    // The same intents as the block screen's Home and Call buttons.
    private val homeIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
    private val dialIntent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:"))

    private fun defaultFor(context: Context, intent: Intent): String? =
        context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            ?.activityInfo?.packageName
}
