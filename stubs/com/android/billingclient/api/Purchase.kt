// Stand-in for Google Play Billing: purchases, product details and the parameter classes, with only
// the members that this app calls. Each parameter class is its own builder: newBuilder() makes one,
// build() hands it back.
package com.android.billingclient.api

import org.json.JSONObject

/** Built, as Play hands it over, from the purchase's JSON and Play's signature of that JSON. */
class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)
    val products: List<String> = json.getJSONArray("productIds").let { ids -> List(ids.length()) { ids.getString(it) } }
    val purchaseToken: String = json.getString("purchaseToken")
    val purchaseState: Int = json.getInt("purchaseState")
    val isAcknowledged: Boolean = json.optBoolean("acknowledged")

    object PurchaseState {
        const val PURCHASED = 1
    }
}

class ProductDetails(val productId: String) {
    /** Offers belong to subscriptions: an in-app product has none. */
    val subscriptionOfferDetails: List<SubscriptionOfferDetails>? = null

    class SubscriptionOfferDetails(val offerToken: String)
}

class BillingFlowParams {
    var productDetailsParamsList = emptyList<ProductDetailsParams>()
        private set

    fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { productDetailsParamsList = list }

    fun setIsOfferPersonalized(personalized: Boolean) = this

    fun build() = this

    class ProductDetailsParams {
        lateinit var productDetails: ProductDetails
            private set

        fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }

        /** An in-app product has no offer: the token is not used. */
        fun setOfferToken(offerToken: String) = this

        fun build() = this

        companion object { fun newBuilder() = ProductDetailsParams() }
    }

    companion object { fun newBuilder() = BillingFlowParams() }
}

class QueryProductDetailsParams {
    var productList = emptyList<Product>()
        private set

    fun setProductList(productList: List<Product>) = apply { this.productList = productList }

    fun build() = this

    class Product {
        var productId = ""
            private set

        fun setProductId(productId: String) = apply { this.productId = productId }

        /** INAPP is the one product type there is. */
        fun setProductType(productType: String) = this

        fun build() = this

        companion object { fun newBuilder() = Product() }
    }

    companion object { fun newBuilder() = QueryProductDetailsParams() }
}

class QueryPurchasesParams {
    /** INAPP is the one product type there is. */
    fun setProductType(productType: String) = this

    fun build() = this

    companion object { fun newBuilder() = QueryPurchasesParams() }
}

class AcknowledgePurchaseParams {
    var purchaseToken = ""
        private set

    fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }

    fun build() = this

    companion object { fun newBuilder() = AcknowledgePurchaseParams() }
}
