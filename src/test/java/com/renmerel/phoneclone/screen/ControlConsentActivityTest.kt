/*
 * Opens ControlConsentActivity with a helper name and session id while the control add-on is not
 * installed. It checks that the card shows the missing-add-on text, offers only the "not now"
 * button, and that this button finishes the activity.
 */
package com.renmerel.phoneclone.screen

import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.renmerel.phoneclone.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ControlConsentActivityTest {
    @Test fun addOnMissingShowsItsTextAndNotNowCloses() {
        val a = Robolectric.buildActivity(ControlConsentActivity::class.java,
            android.content.Intent().putExtra("helper", "Ann").putExtra("sid", "00")).setup().get()
        // The card's content is one LinearLayout, so its direct children are the text lines and
        // buttons.
        val body = a.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout
        val views = (0 until body.childCount).map { body.getChildAt(it) }
        // Button is a TextView subclass, so buttons are filtered out here to keep only the card's
        // text lines.
        val texts = views.filterIsInstance<TextView>().filter { it !is Button }.map { it.text.toString() }
        assertTrue(texts.contains(a.getString(R.string.control_missing)))
        val buttons = views.filterIsInstance<Button>()
        // With the add-on missing there is nothing to allow: only "not now".
        assertEquals(listOf(a.getString(R.string.control_not_now)), buttons.map { it.text.toString() })
        buttons.single().performClick()
        assertTrue(a.isFinishing)
    }
}
