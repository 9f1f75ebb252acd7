/*
 * Tests BillingLogic under Robolectric, with each test starting from an emptied shared Play
 * account and running its calls inside runBlocking. The tests check that neither buying nor
 * finishing pending purchases acknowledges an unverified purchase or reports it bought. They also
 * check that the ownership check answers false, and which setup codes are retried.
 */
package com.github.cyrivex.vibrator.util

import android.app.Activity
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.PlayAccount
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BillingLogicTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Before
    fun resetAccount() = PlayAccount.reset()

    /**
     * Puts one purchase of product "2" straight into the account, as if it had been bought
     * earlier, acknowledged or not as asked.
     */
    private fun own(acknowledged: Boolean) = PlayAccount.purchases.add(
        Purchase(
            """{"productIds":["2"],"purchaseToken":"t","purchaseState":${Purchase.PurchaseState.PURCHASED},""" +
                """"acknowledged":$acknowledged}""",
            "",
        ),
    )

    @Test
    fun buyLeavesThePurchaseUnacknowledgedWhileItsSignatureIsNotVerified() {
        PlayAccount.paid = true
        var bought = false
        // runBlocking waits for every coroutine launched in its scope, so the whole flow has ended
        // before the assertions run.
        runBlocking { BillingLogic(this) { bought = true }.billingConnect(activity) }
        val purchase = PlayAccount.purchases.single()
        assertEquals(listOf("2"), purchase.products)
        assertFalse(purchase.isAcknowledged)
        assertFalse(bought)
    }

    @Test
    fun finishingPendingPurchasesAcknowledgesNoUnverifiedPurchase() {
        own(acknowledged = false)
        var bought = false
        runBlocking {
            val logic = BillingLogic(this) { }
            logic.initBillingClient(activity)
            logic.checkActiveBillingCheckReady(activity) { bought = true }
        }
        assertFalse(PlayAccount.purchases.single().isAcknowledged)
        assertFalse(bought)
    }

    /**
     * Appends each callback's answer, so "false" means exactly one not-bought call and no other
     * call.
     */
    private fun isBought(): String {
        var answer = ""
        runBlocking {
            val logic = BillingLogic(this) { }
            logic.initBillingClient(activity)
            logic.isBoughtCheckReady(activity, { answer += "true" }, { answer += "false" })
        }
        return answer
    }

    @Test
    fun isBoughtAnswersFalseForAnEmptyAccountAndForAnUnverifiedPurchase() {
        assertEquals("false", isBought())
        own(acknowledged = true)
        assertEquals("false", isBought())
    }

    /**
     * Queues the given setup codes ahead of OK and counts how often okAction runs.
     */
    private fun connects(vararg setupCodes: Int): Int {
        PlayAccount.setupCodes.addAll(setupCodes.toList())
        var okRuns = 0
        runBlocking { BillingLogic(this) { }.billingConnect(activity, okAction = { okRuns++ }) }
        return okRuns
    }

    @Test
    fun connectingRetriesARetryableSetupCodeThreeTimesAndNoOtherCode() {
        val unavailable = BillingResponseCode.SERVICE_UNAVAILABLE
        // Three unavailable answers come first, then OK from the emptied queue: that is a first
        // try plus three retries, so okAction runs once. With four unavailable answers, every
        // attempt fails.
        assertEquals(1, connects(unavailable, unavailable, unavailable))
        assertEquals(0, connects(unavailable, unavailable, unavailable, unavailable))
        PlayAccount.reset()
        // DEVELOPER_ERROR is not retried, so okAction never runs and the OK queued behind it is
        // left unused.
        assertEquals(0, connects(BillingResponseCode.DEVELOPER_ERROR, BillingResponseCode.OK))
        assertEquals(BillingResponseCode.OK, PlayAccount.setupCodes.single())
    }
}
