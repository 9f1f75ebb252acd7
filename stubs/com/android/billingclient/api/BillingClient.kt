// Stand-in for Google Play Billing: a plain in-memory replacement of the client and the Play Store's
// billing service, with only the members that this app calls. It answers unpaid.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient.BillingResponseCode
import java.util.UUID
import org.json.JSONObject

/** The one Play account that all clients share. Only code among the tests may set [paid]. */
object PlayAccount {
    val purchases = mutableListOf<Purchase>()
    /** Codes that the next setup attempts answer, one each; OK once it is empty. */
    val setupCodes = ArrayDeque<Int>()
    @Volatile
    var paid = false

    fun reset() {
        purchases.clear()
        setupCodes.clear()
        paid = false
    }
}

class BillingResult(val responseCode: Int)

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

/** Its own builder, as the parameter classes are: newBuilder() makes one, build() hands it back. */
class BillingClient {
    private lateinit var listener: PurchasesUpdatedListener

    var isReady = false
        private set

    fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

    fun enablePendingPurchases() = this

    fun build() = this

    fun startConnection(stateListener: BillingClientStateListener) {
        val code = PlayAccount.setupCodes.removeFirstOrNull() ?: BillingResponseCode.OK
        isReady = code == BillingResponseCode.OK
        stateListener.onBillingSetupFinished(BillingResult(code))
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!PlayAccount.paid) {
            listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
        } else {
            val productId = params.productDetailsParamsList[0].productDetails.productId
            val json = """{"productIds":["$productId"],"purchaseToken":"${UUID.randomUUID()}",""" +
                """"purchaseState":${Purchase.PurchaseState.PURCHASED},"acknowledged":false}"""
            val purchase = Purchase(json, "")
            PlayAccount.purchases.add(purchase)
            listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(purchase))
        }
        return BillingResult(BillingResponseCode.OK)
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    object BillingResponseCode {
        const val SERVICE_TIMEOUT = -3
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    companion object { fun newBuilder(context: Context) = BillingClient() }
}

class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)

class ProductDetailsResult(val billingResult: BillingResult, val productDetailsList: List<ProductDetails>?)

/** Every purchase that the account owns is of the one product type there is, INAPP. */
suspend fun BillingClient.queryPurchasesAsync(params: QueryPurchasesParams) =
    PurchasesResult(BillingResult(BillingResponseCode.OK), PlayAccount.purchases.toList())

suspend fun BillingClient.queryProductDetails(params: QueryProductDetailsParams) =
    ProductDetailsResult(BillingResult(BillingResponseCode.OK), params.productList.map { ProductDetails(it.productId) })

suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult {
    val index = PlayAccount.purchases.indexOfFirst { it.purchaseToken == params.purchaseToken }
    if (index < 0) return BillingResult(BillingResponseCode.ITEM_NOT_OWNED)
    val owned = PlayAccount.purchases[index]
    val json = JSONObject(owned.originalJson).put("acknowledged", true).toString()
    PlayAccount.purchases[index] = Purchase(json, owned.signature)
    return BillingResult(BillingResponseCode.OK)
}
