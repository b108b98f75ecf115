/*
 * Full-screen block that reads a reason and a package from its launching intent and builds its
 * texts and buttons from those extras and the stored rules. Back and the home button both open the
 * launcher and finish the screen. If the screen is already open, onNewIntent rebinds it with the
 * new extras. A parent PIN opens a short settings window, and time-based blocks can send the
 * server a request for extra minutes.
 */
package com.eldevan.guard

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.eldevan.guard.common.ApiException
import com.eldevan.guard.common.Bg
import com.eldevan.guard.common.Durations
import com.eldevan.guard.common.RulesData

import java.util.Calendar

import org.json.JSONObject

/**
 * شاشة الحجب الكاملة. ضغط الرجوع لا يُفلتها — يعود كل مرة إلى المنزل.
 */
class BlockActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_block)
        findViewById<Button>(R.id.btnHome).setOnClickListener { goHome() }

        // This callback is always enabled, so back never reveals what lies underneath and always
        // goes home.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = goHome()
        })
        bind(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent stores the new intent, so getIntent returns the latest extras and not the ones
        // the activity was created with.
        setIntent(intent)
        bind(intent)
    }

    private fun bind(intent: Intent) {
        // valueOf throws for a name that is not in the enum, and runCatching turns that into null.
        // A missing or unknown reason therefore falls back to BLOCKED_APP.
        val reason = intent.getStringExtra(EXTRA_REASON)
            ?.let { runCatching { BlockReason.valueOf(it) }.getOrNull() }
            ?: BlockReason.BLOCKED_APP
        val pkg = intent.getStringExtra(EXTRA_PACKAGE).orEmpty()
        val rules = Prefs(this).rules

        val (title, message) = when (reason) {
            BlockReason.SETTINGS_LOCKED -> getString(R.string.block_settings_title) to
                getString(R.string.block_settings_message)
            // pauseUntil holds epoch milliseconds, which are turned into minutes since local
            // midnight before formatting; 14:05 becomes 845.
            BlockReason.PAUSED -> getString(R.string.block_paused_title) to
                getString(R.string.block_paused_message, RulesData.formatTime(minuteOfDay(rules.pauseUntil)))
            BlockReason.PRAYER -> {
                // If Prayer.now returns null, index -1 gives an empty name through getOrElse, and
                // the end shown is the second value of RulesData.now().
                val (prayer, end) = Prayer.now(rules) ?: (-1 to RulesData.now().second)
                val names = resources.getStringArray(com.eldevan.guard.common.R.array.fg_prayer_names)
                val name = names.getOrElse(prayer) { "" }
                getString(R.string.block_prayer_title, name) to
                    getString(R.string.block_prayer_message, RulesData.formatTime(end))
            }
            BlockReason.BLOCKED_APP -> getString(R.string.block_app_title, appLabel(pkg)) to
                getString(R.string.block_app_message)
            BlockReason.PENDING_APP -> getString(R.string.block_pending_title, appLabel(pkg)) to
                getString(R.string.block_pending_message)
            BlockReason.BEDTIME -> getString(R.string.block_bedtime_title) to
                getString(R.string.block_bedtime_message, RulesData.formatTime(rules.bedtimeEnd))
            BlockReason.STUDY_TIME -> getString(R.string.block_study_title) to
                getString(R.string.block_study_message, RulesData.formatTime(rules.studyEnd))
            // A package with no entry in appLimits is shown with a limit of 0.
            BlockReason.APP_LIMIT -> getString(R.string.block_app_limit_title, appLabel(pkg)) to
                getString(R.string.block_app_limit_message, Durations.format(this, rules.appLimits[pkg] ?: 0))
            BlockReason.DAILY_LIMIT -> getString(R.string.block_limit_title) to
                getString(R.string.block_limit_message,
                    Durations.format(this, rules.limitToday(RulesData.now().first, Rules.today())))
        }
        findViewById<TextView>(R.id.tvTitle).text = title
        findViewById<TextView>(R.id.tvMessage).text = message

        findViewById<View>(R.id.groupPin).visibility =
            if (reason == BlockReason.SETTINGS_LOCKED) View.VISIBLE else View.GONE
        // setOnClickListener replaces the previous handler, so rebinding from onNewIntent does not
        // stack listeners.
        findViewById<Button>(R.id.btnUnlock).setOnClickListener { unlock() }

        // طلب وقت إضافي — لأسباب السماح فقط (الحجب المطلق لا يطلب وقتًا).
        val askable = reason in setOf(
            BlockReason.BEDTIME, BlockReason.STUDY_TIME,
            BlockReason.APP_LIMIT, BlockReason.DAILY_LIMIT,
        )
        // Visibility is set on every bind because a new intent can switch from an askable reason
        // to one that is not.
        findViewById<Button>(R.id.btnRequestTime).apply {
            visibility = if (askable) View.VISIBLE else View.GONE
            setOnClickListener { askForTime() }
        }
        findViewById<Button>(R.id.btnCall).apply {
            // يظهر فقط عند ضبط رقم.
            val phone = rules.parentPhone
            visibility = if (phone.isBlank()) View.GONE else View.VISIBLE
            setOnClickListener {
                // ACTION_DIAL only opens the dialer with the number filled in, and Uri.encode
                // escapes the stored number for the tel: URI.
                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${Uri.encode(phone)}")))
            }
        }
    }

    /**
     * A correct PIN stores a deadline of now plus Pin.UNLOCK_MS and closes the screen. Wrong and
     * Blocked only show a toast. The field is cleared in every case.
     */
    private fun unlock() {
        val input = findViewById<EditText>(R.id.etPin)
        when (Pin.check(this, input.text.toString())) {
            Pin.Result.Ok -> {
                // نافذة قصيرة لتغيير الإعدادات ثم تعود الحماية الصارمة وحدها.
                Prefs(this).settingsUnlockedUntil = System.currentTimeMillis() + Pin.UNLOCK_MS
                Toast.makeText(this, R.string.settings_unlocked, Toast.LENGTH_LONG).show()
                finish()
            }
            Pin.Result.Wrong -> Toast.makeText(this, R.string.pin_wrong, Toast.LENGTH_SHORT).show()
            is Pin.Result.Blocked ->
                Toast.makeText(this, R.string.pin_blocked, Toast.LENGTH_LONG).show()
        }
        input.text.clear()
    }

    private fun askForTime() {
        // 20 dp converted to pixels; at a density of 2.0 this gives 40 px on the sides and 20 px
        // at the top.
        val dp = (20 * resources.displayMetrics.density).toInt()
        val options = listOf(15, 30, 60)
        val radio = RadioGroup(this).apply {
            options.forEachIndexed { i, m ->
                addView(RadioButton(this@BlockActivity).apply {
                    // Ids start at 1, and the send handler subtracts 1 to get the index into
                    // options.
                    id = i + 1
                    text = Durations.format(this@BlockActivity, m)
                    isChecked = i == 0
                })
            }
        }
        val reason = EditText(this).apply { setHint(R.string.request_reason_hint) }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp, dp / 2, dp, 0)
            addView(radio)
            addView(reason)
        }
        // Nothing checked gives id -1, so the index is -2 and getOrElse falls back to 15. If the
        // second button is checked, the index is 1, which gives 30 minutes.
        AlertDialog.Builder(this)
            .setTitle(R.string.request_time_title)
            .setView(box)
            .setPositiveButton(R.string.request_send) { _, _ ->
                val minutes = options.getOrElse(radio.checkedRadioButtonId - 1) { 15 }
                val body = JSONObject()
                    .put("minutes", minutes)
                    .put("reason", reason.text.toString().trim())
                    .put("date", Rules.today())
                // The callback does nothing once the activity is destroyed. An ApiException with
                // code 409 shows request_waiting, and any other failure shows request_failed.
                Bg.run({ Prefs(this).api().post("/api/child/request-time", body) }) { r ->
                    if (isDestroyed) return@run
                    val msg = when (val e = r.exceptionOrNull()) {
                        null -> R.string.request_sent
                        is ApiException -> if (e.code == 409) R.string.request_waiting
                            else R.string.request_failed
                        else -> R.string.request_failed
                    }
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                }
            }
            .setNegativeButton(R.string.sos_cancel, null)
            .show()
    }

    /**
     * Calendar.getInstance uses the default time zone, so 21:30 local gives 21*60+30 = 1290.
     */
    private fun minuteOfDay(epochMillis: Long): Int {
        val c = Calendar.getInstance().apply { timeInMillis = epochMillis }
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
    }

    /**
     * getApplicationInfo throws for a package that is not installed, and the raw package name is
     * shown instead.
     */
    private fun appLabel(pkg: String): String = runCatching {
        packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)).toString()
    }.getOrDefault(pkg)

    /**
     * Finishing after starting home takes the block screen off the back stack.
     */
    private fun goHome() {
        startActivity(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        finish()
    }

    companion object {
        private const val EXTRA_REASON = "reason"
        private const val EXTRA_PACKAGE = "package"

        /**
         * The reason travels as its enum name under the same key that bind reads and parses with
         * valueOf.
         */
        fun intent(context: Context, reason: BlockReason, pkg: String): Intent =
            Intent(context, BlockActivity::class.java)
                .putExtra(EXTRA_REASON, reason.name)
                .putExtra(EXTRA_PACKAGE, pkg)
    }
}
