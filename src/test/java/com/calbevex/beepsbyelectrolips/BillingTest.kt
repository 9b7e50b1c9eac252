/*
 * Calls the AndroidBilling bridge, and the activity's own onPurchasesUpdated, then checks which
 * purchase callback the WebView evaluated last. The BillingClient on the test classpath connects
 * at once and sells only products a test adds with putOnSaleForTest.
 */
package com.calbevex.beepsbyelectrolips

import android.webkit.WebView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Billing ready and purchase, as the page calls them through AndroidBilling. */
@RunWith(RobolectricTestRunner::class)
class BillingTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val web = shadowOf(activity.findViewById<WebView>(R.id.webView))
    private val billing = web.getJavascriptInterface("AndroidBilling") as MainActivity.AndroidBillingBridge

    @Test
    fun billingIsReadyAtLaunchUntilItsConnectionEnds() {
        // The connection started at launch is already ready when setup() returns.
        assertTrue(billing.isReady())

        // Destroying the activity ends the billing connection, so a later buy fails before any
        // product lookup.
        controller.pause().stop().destroy()
        assertFalse(billing.isReady())
        billing.buy("beeps_pro")
        assertEquals(purchaseError("Billing not ready"), web.lastEvaluatedJavascript)
    }

    @Test
    fun productNotOnSaleIsNotFound() {
        // A product that isn't on sale is reported with its id in the message.
        billing.buy("beeps_unlisted")
        assertEquals(purchaseError("Product not found: beeps_unlisted"), web.lastEvaluatedJavascript)
    }

    @Test
    fun productOnSaleIsBoughtAndAcknowledged() {
        BillingClient.putOnSaleForTest("beeps_pro")
        billing.buy("beeps_pro")
        // The token is a fresh random value, so the pattern accepts any token without quotes and
        // pins only the product id.
        val success = Regex("""window\.onAndroidPurchaseSuccess && window\.onAndroidPurchaseSuccess\("beeps_pro", "([^"]+)"\);""")
        assertTrue(web.lastEvaluatedJavascript, success.matches(web.lastEvaluatedJavascript))
    }

    @Test
    fun canceledAndFailedPurchasesAreReported() {
        // The activity is itself the PurchasesUpdatedListener, and a failed result arrives with a
        // null purchase list.
        activity.onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.USER_CANCELED, ""), null)
        assertEquals(purchaseError("Purchase canceled"), web.lastEvaluatedJavascript)

        // Any code other than USER_CANCELED, such as 6 (ERROR in Play Billing), gives the generic
        // failure with the debug message appended.
        activity.onPurchasesUpdated(BillingResult(6, "Service error"), null)
        assertEquals(purchaseError("Purchase failed: Service error"), web.lastEvaluatedJavascript)
    }

    /**
     * The message is inserted without JSON escaping, so it works only for messages that have no
     * quote marks.
     */
    private fun purchaseError(message: String) =
        "window.onAndroidPurchaseError && window.onAndroidPurchaseError(\"$message\");"
}
