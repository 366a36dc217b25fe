package com.renmerel.phoneclone.screen

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.renmerel.phoneclone.R

/**
 * The consent card for remote control, re-checked on every resume.
 * [addOnState] folds the whole chain into one switch so each failure gets the
 * copy that helps.
 */
class ControlConsentActivity : Activity() {

    /**
     * The card is rebuilt on every resume, so coming back from Settings shows the current state.
     */
    override fun onResume() {
        super.onResume()
        val helper = intent?.getStringExtra("helper") ?: ""
        // Paddings are given in dp and scaled to pixels; 24 dp at density 2.0 is 48 px.
        val dp = resources.displayMetrics.density
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((24 * dp).toInt(), (32 * dp).toInt(), (24 * dp).toInt(), (24 * dp).toInt())
        }
        body.addView(TextView(this).apply {
            text = getString(R.string.control_title, helper); textSize = 22f
        })
        body.addView(TextView(this).apply {
            text = getString(R.string.control_body, helper)
            textSize = 16f; setPadding(0, (12 * dp).toInt(), 0, (12 * dp).toInt())
        })

        when (val state = addOnState()) {
            "ok" -> body.addView(Button(this).apply {
                text = getString(R.string.control_allow, helper)
                setOnClickListener {
                    // Hand the consent to the service along with this session's id.
                    startService(Intent(this@ControlConsentActivity, HelpSessionService::class.java)
                        .setAction(HelpSessionService.ACTION_CONTROL_ON)
                        .putExtra("sid", intent?.getStringExtra("sid") ?: ""))
                    finish()
                }
            })
            "missing", "wrong", "off", "overlay" -> {
                body.addView(TextView(this).apply {
                    text = getString(when (state) {
                        "missing" -> R.string.control_missing
                        "wrong" -> R.string.control_wrong
                        "overlay" -> R.string.control_overlay
                        else -> R.string.control_off
                    }); textSize = 16f
                })
                // Only "off" and "overlay" get a settings button; "missing" and "wrong" show text
                // alone.
                if (state == "off" || state == "overlay") body.addView(Button(this).apply {
                    text = getString(R.string.control_open_settings)
                    setOnClickListener {
                        // "overlay" goes to this app's overlay permission page;
                        // "off" to the accessibility list.
                        if (state == "overlay") startActivity(Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:$packageName")))
                        else startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
                    }
                })
            }
        }
        // "Not now" is added in every state, including "ok".
        body.addView(Button(this).apply {
            text = getString(R.string.control_not_now)
            setOnClickListener { finish() }
        })
        setContentView(body)
    }

    /**
     * installed → signed like us → enabled → overlaying.
     * Checked in that order so each state names exactly one fix.
     */
    private fun addOnState(): String {
        val pm = packageManager
        // getPackageInfo throws when the add-on isn't installed, so any failure counts as
        // "missing".
        if (runCatching { pm.getPackageInfo(ADDON, 0) }.isFailure) return "missing"
        // The add-on must carry the same signature as this app; anything else stops at "wrong"
        // before the accessibility check.
        if (pm.checkSignatures(ADDON, packageName) != PackageManager.SIGNATURE_MATCH)
            return "wrong"
        val enabled = getSystemService(AccessibilityManager::class.java)
            .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
        val on = enabled.any { it.resolveInfo.serviceInfo.packageName == ADDON }
        if (!on) return "off"
        // The overlay permission is checked on this app, not on the add-on.
        return if (Settings.canDrawOverlays(this)) "ok" else "overlay"
    }

    companion object { const val ADDON = "com.renmerel.phoneclone.helpcontrol" }
}
