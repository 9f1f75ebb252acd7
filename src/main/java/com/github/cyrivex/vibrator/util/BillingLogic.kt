/*
 * Drives a single in-app purchase through the Play Billing client: it connects, looks up one
 * product, launches the purchase screen, then verifies and acknowledges the resulting purchases.
 * billingConnect creates the client on first use, and its default success path continues into
 * processPurchases and then launchPurchaseFlow. Completed purchases come back through
 * purchasesUpdatedListener or checkActiveBilling and go to handlePurchase, which calls
 * boughtSuccess once acknowledgement succeeds. isBought instead reports whether an acknowledged,
 * verified purchase already exists. Every billing response code is routed through dispatchResult,
 * which picks the ok, cancel, retry or give-up callback.
 */
package com.github.cyrivex.vibrator.util

import android.app.Activity
import android.content.Context

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Purchase callbacks, status updates and connection callbacks all run on the shared scope and the
 * single lazily built billingClient.
 */
class BillingLogic(private val scope: CoroutineScope, boughtSuccess: () -> Unit) {
    /**
     * Unset until initBillingClient runs, so billingConnect or initBillingClient must be called
     * before either CheckReady method reads isReady.
     */
    private lateinit var billingClient: BillingClient

    /**
     * Receives the results of flows started by launchPurchaseFlow; each purchase is handled in its
     * own coroutine on scope, and a non-OK or cancelled result does nothing.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
        dispatchResult(
            billingResult.responseCode,
            okAction = {
                purchases?.forEach { purchase ->
                    scope.launch { handlePurchase(purchase, boughtSuccess) }
                }
            },
        )
    }

    /**
     * Set to SERVICE_DISCONNECTED when the service disconnects. Only the default okAction of
     * billingConnect sets it to OK, so a caller that passes its own okAction leaves it unchanged.
     */
    @Volatile
    private var billingClientStatus = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED
    /**
     * Compared first in dispatchResult, so an OK code never reaches the cancel or retry checks.
     */
    private var OK = BillingClient.BillingResponseCode.OK
    private val CANCELED = BillingClient.BillingResponseCode.USER_CANCELED
    /**
     * Matched against the first product id of each purchase in handlePurchase and isBought, and
     * used as the only product queried in processPurchases.
     */
    private val productID = "2"

    /**
     * Reports only purchases that are still unacknowledged, because handlePurchase skips
     * acknowledged ones, so restoring an older completed purchase does not call boughtSuccess.
     */
    private suspend fun checkActiveBilling(boughtSuccess: () -> Unit) {
        val res =
            billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
            )
        dispatchResult(res.billingResult.responseCode, okAction = {
            res.purchasesList.forEach { purchase ->
                scope.launch { handlePurchase(purchase, boughtSuccess) }
            }
        })
    }

    private suspend fun handlePurchase(
        purchase: Purchase,
        boughtSuccess: () -> Unit,
    ) {
        // Acknowledges only a purchased, not yet acknowledged purchase whose first product is
        // productID and that PurchaseVerifier accepts; pending or foreign purchases fall through
        // silently.
        if (
            purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
            !purchase.isAcknowledged &&
            purchase.products.getOrNull(0) == productID &&
            PurchaseVerifier.verifyPurchase(purchase)
        ) {
            val ackPurchaseParams =
                AcknowledgePurchaseParams
                    .newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
            // Runs on Dispatchers.IO, and boughtSuccess fires only if the acknowledge call itself
            // returns OK.
            val ackPurchaseResult = withContext(Dispatchers.IO) { billingClient.acknowledgePurchase(ackPurchaseParams.build()) }
            dispatchResult(
                ackPurchaseResult.responseCode,
                okAction = {
                    // 通知业务层购买成功
                    boughtSuccess()
                },
            )
        }
    }

    /**
     * Every action defaults to a no-op, so callers that pass only a code, such as
     * launchPurchaseFlow, ignore every outcome.
     */
    private fun dispatchResult(
        resultCode: Int,
        okAction: () -> Unit = {},
        cancelAction: () -> Unit = {},
        retryAction: () -> Unit = {},
        giveUpAction: () -> Unit = {},
    ) {
        when {
            resultCode == OK -> {
                okAction()
            }

            resultCode == CANCELED -> {
                cancelAction()
            }

            // Checked after CANCELED, so USER_CANCELED never counts as retryable, even though
            // isRetryableError is evaluated for any other non-OK code.
            isRetryableError(resultCode) -> {
                retryAction()
            }

            else -> {
                giveUpAction()
            }
        }
    }

    /**
     * Unlike handlePurchase, this requires the purchase to be already acknowledged, so a purchase
     * that is bought but not yet acknowledged makes falseAction run.
     */
    private suspend fun isBought(
        trueAction: () -> Unit,
        falseAction: () -> Unit,
    ) {
        val res =
            billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
            )
        val billingResult = res.billingResult
        val purchases = res.purchasesList
        // A non-OK query response runs neither trueAction nor falseAction.
        dispatchResult(billingResult.responseCode, okAction = {
            for (purchase in purchases) {
                // Only the first product id of each purchase is compared.
                if (purchase.products.getOrNull(0) == productID) {
                    if (
                        purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
                        purchase.isAcknowledged &&
                        PurchaseVerifier.verifyPurchase(purchase)
                    ) {
                        trueAction()
                        // Leaves the okAction lambda, so trueAction runs at most once and
                        // falseAction is skipped; falseAction runs when the list is empty or
                        // nothing matches.
                        return@dispatchResult
                    }
                }
            }
            falseAction()
        })
    }

    private fun launchPurchaseFlow(
        activity: Activity,
        productDetails: ProductDetails,
    ) {
        val offerToken = productDetails.subscriptionOfferDetails?.firstOrNull()?.offerToken ?: ""
        val productDetailsParamsList =
            listOf(
                BillingFlowParams.ProductDetailsParams
                    .newBuilder()
                    .setProductDetails(productDetails)
                    // to get an offer token, call ProductDetails.getSubscriptionOfferDetails()
                    // for a list of offers that are available to the user
                    .setOfferToken(offerToken)
                    .build(),
            )

        val billingFlowParams =
            BillingFlowParams
                .newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .setIsOfferPersonalized(false)
                .build()
        val billingResult =
            billingClient.launchBillingFlow(activity, billingFlowParams)
        // The flow result is ignored here; the outcome of the purchase arrives later through
        // purchasesUpdatedListener.
        dispatchResult(billingResult.responseCode)
    }

    private suspend fun processPurchases(activity: Activity) {
        // query for product details
        val queryProductDetailsParams =
            QueryProductDetailsParams
                .newBuilder()
                .setProductList(
                    listOf(
                        QueryProductDetailsParams.Product
                            .newBuilder()
                            .setProductId(productID)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build(),
                    ),
                )
        // Queried on Dispatchers.IO; a non-OK response, or a null or empty details list, ends the
        // chain without launching a flow.
        val productDetailsResult =
            // SuspendFunction: queryProductDetails
            withContext(Dispatchers.IO) {
                billingClient.queryProductDetails(
                    queryProductDetailsParams.build(),
                )
            }
        val responseCode = productDetailsResult.billingResult.responseCode
        if (responseCode == OK) {
            // Only one product is requested, so index 0 is the only entry expected.
            val selectedOfferIndex = 0
            productDetailsResult
                .productDetailsList
                ?.getOrNull(selectedOfferIndex)
                ?.let { productDetails ->
                    launchPurchaseFlow(activity, productDetails)
                }
        }
    }

    /**
     * On a retryable setup failure this calls itself with retryTime - 1 and the same okAction;
     * with the default 3, calls with 3, 2, 1 and 0 give at most four connection attempts, after
     * which the failure is dropped.
     */
    fun billingConnect(
        activity: Activity,
        retryTime: Int = 3,
        okAction: () -> Unit = {
            this.billingClientStatus = OK
            scope.launch {
                processPurchases(activity)
            }
        },
    ) {
        // The client is built once and reused across reconnects, so purchasesUpdatedListener stays
        // attached to the same instance.
        if (!this::billingClient.isInitialized) {
            initBillingClient(activity)
        }
        billingClient.startConnection(
            object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    dispatchResult(billingResult.responseCode, okAction, retryAction = {
                        if (retryTime <= 0) return@dispatchResult
                        billingConnect(activity, retryTime - 1, okAction)
                    })
                }

                override fun onBillingServiceDisconnected() {
                    // Only records the state; no reconnect happens here, and the next CheckReady
                    // call reconnects because isReady is then false.
                    this@BillingLogic.billingClientStatus = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED
                }
            },
        )
    }

    /**
     * When the client is not ready, a custom okAction replaces the default, so this path connects
     * without launching the purchase flow.
     */
    suspend fun checkActiveBillingCheckReady( activity: Activity, boughtSuccess: () -> Unit) {
        if (billingClient.isReady) {
            checkActiveBilling(boughtSuccess)
        } else {
            billingConnect(activity, okAction = {
                scope.launch {
                    checkActiveBilling(boughtSuccess)
                }
            })
        }
    }

     fun initBillingClient(context: Context) {
        billingClient = BillingClient
            .newBuilder(context)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build()
    }

    /**
     * Mirrors checkActiveBillingCheckReady: it runs isBought directly when ready, or after a
     * successful connection otherwise; neither callback runs if the connection finally fails.
     */
    suspend fun isBoughtCheckReady(
         activity: Activity,
        trueAction: () -> Unit,
        falseAction: () -> Unit

    ) {
        if (billingClient.isReady) {
            isBought(trueAction, falseAction)
        } else {
            billingConnect(activity,okAction= {
                scope.launch {
                    isBought(trueAction,falseAction)
                }
            })
        }
    }

    // 判断能否申请重试
    fun isRetryableError(errorCode: Int) =
        errorCode == BillingClient.BillingResponseCode.SERVICE_TIMEOUT ||
                errorCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ||
                errorCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE ||
                errorCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE ||
                errorCode == BillingClient.BillingResponseCode.ERROR ||
                errorCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ||
                errorCode == BillingClient.BillingResponseCode.ITEM_NOT_OWNED
}
