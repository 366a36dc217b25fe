/*
 * Builds a scrollable screen from LinkStore listing every stored computer, with one row per
 * FeatureGate feature for the own, writable ones. render discards and rebuilds the whole view each
 * time it runs: on every resume and after each background action finishes. Button taps hand
 * FeatureNotice calls to bg, which runs them on a new thread and then re-renders on the UI thread.
 * A shortcut to the notification settings is added only while FeatureNotice reports that notices
 * cannot be shown.
 */
package com.renmerel.phoneclone

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.provider.Settings
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Per-computer switches for the features in FeatureGate. Only our own, writable computers get
 * buttons; a feature can be turned off, kept off, or allowed again after a confirmation.
 */
class FeaturesActivity : Activity() {
  /**
   * Rendering on every resume means that returning from the settings screen opened below redraws
   * the notice and the rows from the current state.
   */
  override fun onResume() = super.onResume().also { render() }

  /**
   * Converts dp to pixels and truncates the result, so at a density of 2.75, dp(6) is 16.5, which
   * becomes 16.
   */
  private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
  private fun text(s: String, size: Float, bold: Boolean = false): TextView {
    return TextView(this).apply {
      text = s; textSize = size; setPadding(0, dp(6), 0, dp(6)); gravity = Gravity.START
      if (bold) setTypeface(typeface, Typeface.BOLD)
    }
  }

  /**
   * runCatching swallows any failure in work, so the redraw always follows. The isFinishing check
   * skips drawing into an activity that is closing. Each tap starts its own thread, and taps are
   * not serialized against each other.
   */
  private fun bg(work: () -> Unit) {
    Thread {
      runCatching(work)
      runOnUiThread { if (!isFinishing) render() }
    }.start()
  }

  /**
   * No view state survives between calls, so every call re-reads the store and builds new views
   * and listeners.
   */
  private fun render() {
    val store = LinkStore.get(this)
    val root = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL; setPadding(dp(24), dp(32), dp(24), dp(24))
      addView(text(getString(R.string.features_title), 22f, bold = true))
      addView(text(getString(R.string.features_intro), 14f))
      // Notice with a settings shortcut when notices can't be shown; silent otherwise.
      if (!FeatureNotice.noticesShow(this@FeaturesActivity)) {
        addView(text(getString(R.string.features_notices_off), 14f, bold = true))
        addView(Button(this@FeaturesActivity).apply {
          text = getString(R.string.features_open_settings)
          setOnClickListener {
            // Tries the channel-level settings first. If startActivity throws, it falls back to
            // the app-level notification settings, and a failure there is silently ignored.
            val opened = runCatching {
              startActivity(Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                .putExtra(Settings.EXTRA_CHANNEL_ID, FeatureNotice.CHANNEL))
            }.isSuccess
            if (!opened) runCatching {
              startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName))
            }
          }
        })
      }
      for (computer in store.computers()) {
        val name = PairLogic.clean(computer.name)
        addView(text(name, 18f, bold = true))
        // Only our own computers get switches — never a shown peer, never a read-only history row.
        if (computer.whose != "own" || computer.readOnly) {
          addView(text(getString(R.string.features_not_own), 14f)); continue
        }
        for (f in FeatureGate.FEATURES) {
          // Any feature other than notifs and calls gets the photos label.
          val label = getString(when (f) {
            "notifs" -> R.string.features_notifs
            "calls" -> R.string.features_calls
            else -> R.string.features_photos
          })
          val state = FeatureGate.state(store, computer.dev, f)
          // Calls kept off together with notifications: a plain note says why, and no button is drawn.
          val callsKeptWithNotifs = f == "calls" && state == FeatureGate.State.KEPT_OFF &&
              FeatureGate.callsOffWithNotifs(store, computer.dev)
          // The first match wins. For example, calls OFF with notifs KEPT_OFF skips the first
          // three branches and shows features_calls_need, while calls KEPT_OFF that is tied to
          // notifs shows features_calls_with_notifs instead.
          val status = when {
            state == FeatureGate.State.ON -> getString(R.string.features_on)
            callsKeptWithNotifs -> getString(R.string.features_calls_with_notifs)
            state == FeatureGate.State.KEPT_OFF -> getString(R.string.features_kept_off, name)
            f == "calls" && FeatureGate.state(store, computer.dev, "notifs") !=
                FeatureGate.State.ON -> getString(R.string.features_calls_need)
            else -> getString(R.string.features_off, name)
          }
          // Feature name on one line, its status beneath it.
          val row = LinearLayout(this@FeaturesActivity).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
          }
          row.addView(TextView(this@FeaturesActivity).apply {
            this.text = "$label\n$status"; textSize = 14f; setPadding(0, dp(6), dp(8), dp(6))
          }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
          // Both ON and OFF call turnOff, and only the button label differs between them.
          if (!callsKeptWithNotifs) row.addView(Button(this@FeaturesActivity).apply {
            when (state) {
              FeatureGate.State.ON -> { text = getString(R.string.features_turn_off)
                setOnClickListener { bg { FeatureNotice.turnOff(this@FeaturesActivity, computer.dev, f) } } }
              FeatureGate.State.OFF -> { text = getString(R.string.features_keep_off)
                setOnClickListener { bg { FeatureNotice.turnOff(this@FeaturesActivity, computer.dev, f) } } }
              // Confirm before allowing the feature again.
              FeatureGate.State.KEPT_OFF -> { text = getString(R.string.features_allow)
                setOnClickListener {
                  // The negative button has a null listener, so it only dismisses the dialog.
                  AlertDialog.Builder(this@FeaturesActivity)
                    .setMessage(getString(R.string.features_allow_q, name))
                    .setPositiveButton(R.string.features_yes) { _, _ ->
                      bg { FeatureNotice.allowAgain(this@FeaturesActivity, computer.dev, f) } }
                    .setNegativeButton(R.string.features_no, null).show() } }
            }
          })
          addView(row)
        }
      }
      addView(Button(this@FeaturesActivity).apply {
        text = getString(R.string.pair_done); setOnClickListener { finish() }
      })
    }
    // The ScrollView lets a long list of computers and features scroll past the screen height.
    setContentView(ScrollView(this).apply { addView(root) })
  }
}
