/*
 * Drives the real activity under Robolectric against the shared Play account. A click on Buy, with
 * the account set to pay, must add exactly one purchase that stays unacknowledged, and the button
 * must keep its Buy label.
 */
package com.github.cyrivex.vibrator

import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import com.android.billingclient.api.PlayAccount
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun theBuyButtonBuysButAnUnverifiedPurchaseLeavesItAsItIs() {
        PlayAccount.reset()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The button is the activity's whole content view, so it is the first child of the content
        // frame.
        val button = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as Button
        assertEquals("Buy", button.text)
        PlayAccount.paid = true
        button.performClick()
        // BillingLogic hops to Dispatchers.IO and back: idle the main looper until the flow has run.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertFalse(PlayAccount.purchases.single().isAcknowledged)
        assertEquals("Buy", button.text)
    }
}
