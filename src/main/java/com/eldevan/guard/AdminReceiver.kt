/*
 * Device-admin receiver that runs Sync.runNow as soon as admin rights are granted or revoked. Its
 * companion builds the system request to activate the admin, checks whether it is active, and
 * removes it. All of these helpers use the same ComponentName for this receiver, so the check, the
 * request and the removal all refer to one admin entry.
 */
package com.eldevan.guard

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent

import com.eldevan.guard.common.Bg

/**
 * الجهاز الإداري. كل تفعيل أو إلغاء يُبلَّغ فورًا للمنصة.
 */
class AdminReceiver : DeviceAdminReceiver() {

    /**
     * The system shows the returned text as a warning before the user confirms turning the admin
     * off.
     */
    override fun onDisableRequested(context: Context, intent: Intent): CharSequence =
        context.getString(R.string.admin_disable_warning)

    override fun onEnabled(context: Context, intent: Intent) = reportNow(context)

    override fun onDisabled(context: Context, intent: Intent) = reportNow(context)

    private fun reportNow(context: Context) {
        // goAsync keeps the broadcast open after onEnabled or onDisabled returns, until
        // pending.finish() runs in the completion lambda passed to Bg.run.
        val pending = goAsync()
        Bg.run({ Sync.runNow(context) }, { pending.finish() })
    }

    companion object {
        fun component(context: Context) = ComponentName(context, AdminReceiver::class.java)

        fun isActive(context: Context): Boolean {
            // If there is no DevicePolicyManager, the admin counts as inactive instead of
            // throwing.
            val dpm = context.getSystemService(DevicePolicyManager::class.java) ?: return false
            return dpm.isAdminActive(component(context))
        }

        /** نية طلب التفعيل من النظام. */
        fun requestIntent(context: Context): Intent =
            Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, component(context))
                .putExtra(
                    DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                    context.getString(R.string.admin_explanation),
                )

        /** إلغاء التفعيل إن كان مفعّلًا. */
        fun remove(context: Context) {
            // Removal is only attempted while this component is the active admin.
            if (isActive(context)) {
                context.getSystemService(DevicePolicyManager::class.java)
                    ?.removeActiveAdmin(component(context))
            }
        }
    }
}
