/*
 * Shows one Buy button that starts a purchase through BillingLogic and becomes a disabled Bought
 * button whenever BillingLogic reports the product owned. onCreate initialises the billing client,
 * then launches the pending-purchase check and the ownership check one after the other on the
 * MainScope.
 */
package com.github.cyrivex.vibrator

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import com.github.cyrivex.vibrator.util.BillingLogic
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MainActivity : Activity() {
    private val scope = MainScope()
    private val billingLogic = BillingLogic(scope) { markBought() }
    private lateinit var button: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        button = Button(this)
        button.text = "Buy"
        button.setOnClickListener { billingLogic.billingConnect(this) }
        setContentView(button)
        billingLogic.initBillingClient(this)
        scope.launch {
            billingLogic.checkActiveBillingCheckReady(this@MainActivity) { markBought() }
            billingLogic.isBoughtCheckReady(this@MainActivity, { markBought() }, {})
        }
    }

    private fun markBought() {
        button.text = "Bought"
        button.isEnabled = false
    }

    override fun onDestroy() {
        // Cancelling the scope cancels the checks' coroutine if it is still running when the
        // activity is destroyed.
        scope.cancel()
        super.onDestroy()
    }
}
