// Stand-in for Google Play Billing (com.android.billingclient:billing 8): no registry here serves it, and its billing
// service, the Play Store, can't be had. It answers unpaid: the connection succeeds and stays ready until
// endConnection, and no product is on sale, so a product query finds nothing. Only a test's own call to
// BillingClient.putOnSaleForTest puts a product on sale; its billing flow then hands the PurchasesUpdatedListener a
// purchased, unacknowledged Purchase with a fresh token, and acknowledging that token succeeds.
// Only the members this app calls are here.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import java.util.UUID

class BillingClient private constructor(private val purchasesListener: PurchasesUpdatedListener) {

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_NOT_OWNED = 8
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    var isReady = false
        private set

    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        // Play Billing reports setup later, on a callback after binding to its service; here
        // onBillingSetupFinished runs before startConnection returns, and
        // onBillingServiceDisconnected is never called.
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK, ""))
    }

    fun endConnection() {
        isReady = false
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val onSale = params.productList
            .filter { it.productId in productsOnSale }
            .map { ProductDetails(it.productId, it.productType) }
        listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK, ""), QueryProductDetailsResult(onSale))
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val token = UUID.randomUUID().toString()
        issuedTokens += token
        val purchase = Purchase(params.productDetailsParamsList.map { it.productDetails.productId }, token)
        // In Play Billing the listener hears from the purchase screen later; here it gets the
        // purchase before launchBillingFlow returns, and the activity is not used.
        purchasesListener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK, ""), mutableListOf(purchase))
        return BillingResult(BillingResponseCode.OK, "")
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        listener.onAcknowledgePurchaseResponse(
            if (params.purchaseToken in issuedTokens) BillingResult(BillingResponseCode.OK, "")
            else BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Unknown purchase token")
        )
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        /**
         * The params are ignored, and the builder goes on as before.
         */
        fun enablePendingPurchases(params: PendingPurchasesParams) = this

        fun build() = BillingClient(checkNotNull(listener) { "setListener was not called" })
    }

    companion object {
        private val productsOnSale = mutableSetOf<String>()
        private val issuedTokens = mutableSetOf<String>()

        @JvmStatic
        fun newBuilder(context: Context) = Builder()

        /** For tests only: nothing in the app calls it. */
        @JvmStatic
        fun putOnSaleForTest(productId: String) {
            productsOnSale += productId
        }
    }
}

class BillingResult(val responseCode: Int, val debugMessage: String)

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsResult: QueryProductDetailsResult)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

class Purchase(val products: List<String>, val purchaseToken: String) {
    val purchaseState = PurchaseState.PURCHASED
    val isAcknowledged = false

    object PurchaseState {
        const val PURCHASED = 1
    }
}

class ProductDetails(val productId: String, val productType: String)

class QueryProductDetailsResult(val productDetailsList: List<ProductDetails>)

class PendingPurchasesParams private constructor() {
    class Builder {
        fun enableOneTimeProducts() = this

        fun build() = PendingPurchasesParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder {
            private var productId = ""
            private var productType = ""

            fun setProductId(productId: String) = apply { this.productId = productId }

            fun setProductType(productType: String) = apply { this.productType = productType }

            fun build() = Product(productId, productType)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var productList = emptyList<Product>()

        fun setProductList(productList: List<Product>) = apply { this.productList = productList }

        fun build() = QueryProductDetailsParams(productList)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val productDetailsParamsList: List<ProductDetailsParams>) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails) {
        class Builder {
            private var productDetails: ProductDetails? = null

            fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }

            fun build() = ProductDetailsParams(checkNotNull(productDetails))
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var productDetailsParamsList = emptyList<ProductDetailsParams>()

        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { productDetailsParamsList = list }

        fun build() = BillingFlowParams(productDetailsParamsList)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder {
        private var purchaseToken = ""

        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }

        fun build() = AcknowledgePurchaseParams(purchaseToken)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
