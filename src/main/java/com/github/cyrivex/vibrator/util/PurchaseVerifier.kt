package com.github.cyrivex.vibrator.util

import android.util.Base64
import com.android.billingclient.api.Purchase
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/** Checks Google Play's signature of a purchase with the app's licence key. */
object PurchaseVerifier {
    // The app's licence key goes here: its Base64-encoded X.509 RSA public key from the Play Console.
    private const val BASE64_PUBLIC_KEY = ""

    /** False on any failure: no key, bad Base64, or a signature that does not match. */
    fun verifyPurchase(purchase: Purchase): Boolean =
        try {
            val keyBytes = Base64.decode(BASE64_PUBLIC_KEY, Base64.DEFAULT)
            val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(keyBytes))
            Signature.getInstance("SHA1withRSA").run {
                initVerify(publicKey)
                update(purchase.originalJson.toByteArray())
                verify(Base64.decode(purchase.signature, Base64.DEFAULT))
            }
        } catch (e: Exception) {
            false
        }
}
