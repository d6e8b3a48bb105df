package com.solverel.driver

import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.os.Vibrator
import android.provider.Settings
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.lang.reflect.Proxy

const val D_HTML = "https://driverapp.example/d.html"
const val POLL = "if(typeof pollMessages==='function')pollMessages();"

val app get() = RuntimeEnvironment.getApplication()
fun idle() = shadowOf(Looper.getMainLooper()).idle()
fun launch(intent: Intent? = null): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()
val MainActivity.view: WebView get() = findViewById(R.id.webView)
val MainActivity.web: ShadowWebView get() = shadowOf(view)
val MainActivity.bridge get() = web.getJavascriptInterface("AndroidApp") as MainActivity.AppBridge

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun link(a: MainActivity, url: String): Boolean {
        val req = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, m, _ ->
            if (m.name == "getUrl") Uri.parse(url) else null
        } as WebResourceRequest
        return a.web.webViewClient.shouldOverrideUrlLoading(a.view, req)
    }

    private fun clickPositive() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun launchSetsUpPageAndAsksForWhatIsMissing() {
        val a = launch().get()
        val s = a.view.settings
        assertTrue(s.javaScriptEnabled && s.domStorageEnabled && s.databaseEnabled)
        assertFalse(s.mediaPlaybackRequiresUserGesture)
        assertTrue(s.userAgentString.endsWith(" RideDriverApp/1.0"))
        assertEquals(D_HTML, a.web.lastLoadedUrl)
        assertTrue(a.bridge.getFcmToken().isNotEmpty())
        assertEquals(DriverForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).nextStartedActivity.action)
        clickPositive()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
        // the resources keep R.java's ids
        for ((id, name) in listOf(R.layout.activity_main to "activity_main", R.layout.notif_offer to "notif_offer",
                R.drawable.ic_stat_eilatway to "ic_stat_eilatway", R.id.webView to "webView",
                R.id.notif_title to "notif_title", R.id.notif_body to "notif_body",
                R.mipmap.ic_launcher to "ic_launcher", R.string.app_name to "app_name"))
            assertEquals(name, a.resources.getResourceEntryName(id))
    }

    @Test
    fun deepLinksLoadOnlyTheOwnHost() {
        for (host in listOf("driverapp.example", "m.driverapp.example")) {
            val own = Intent(Intent.ACTION_VIEW, Uri.parse("https://$host/o/7")).addCategory(Intent.CATEGORY_BROWSABLE)
            assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(own, 0)!!.activityInfo.name)
            assertEquals("https://$host/o/7", launch(own).get().web.lastLoadedUrl)
        }
        val c = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/x")))
        assertEquals(D_HTML, c.get().web.lastLoadedUrl)
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/y")))
        assertEquals(D_HTML, c.get().web.lastLoadedUrl)
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://driverapp.example/o/8")))
        assertEquals("https://driverapp.example/o/8", c.get().web.lastLoadedUrl)
    }

    @Test
    fun ownLinksStayAndOthersGoToAnotherApp() {
        val a = launch().get()
        assertFalse(link(a, "https://driverapp.example/a") || link(a, "https://m.driverapp.example/b"))
        for (url in listOf("https://xdriverapp.example/", "tel:+972500000000", "waze://?ll=29.55,34.95")) {
            assertTrue(link(a, url))
            val i = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to url, i.action to i.dataString)
        }
        a.web.downloadListener.onDownloadStart("https://driverapp.example/r.pdf", "", "", "application/pdf", 1)
        assertEquals("https://driverapp.example/r.pdf", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun offerAnswerWaitsForThePageAndIsSentOnce() {
        val c = launch(Intent(app, MainActivity::class.java).putExtra("apkAction", "accept"))
        val a = c.get()
        assertEquals(POLL, a.web.lastEvaluatedJavascript)
        a.web.webViewClient.onPageFinished(a.view, D_HTML)
        idle()
        assertEquals("window._apkAction && window._apkAction('accept')", a.web.lastEvaluatedJavascript)
        a.view.evaluateJavascript("mark", null)
        a.web.webViewClient.onPageFinished(a.view, D_HTML)
        c.newIntent(Intent().putExtra("apkAction", "later"))
        idle()
        assertEquals("mark", a.web.lastEvaluatedJavascript)
        c.newIntent(Intent().putExtra("apkAction", "reject"))
        idle()
        assertEquals("window._apkAction && window._apkAction('reject')", a.web.lastEvaluatedJavascript)
    }

    @Test
    fun resumePollsAndAsksForBatteryOnceAfterTheOverlay() {
        val c = launch()
        val overlayDialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(POLL, c.get().web.lastEvaluatedJavascript)
        c.pause().resume()
        assertSame(overlayDialog, ShadowAlertDialog.getLatestAlertDialog())
        ShadowSettings.setCanDrawOverlays(true)
        c.pause().resume()
        val batteryDialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(batteryDialog !== overlayDialog)
        clickPositive()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).nextStartedActivity.action)
        c.recreate()
        assertSame(batteryDialog, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun backGoesBackInHistoryElseAsksBeforeExit() {
        val a = launch().get()
        a.web.setCanGoBack(true)
        a.onBackPressed()
        assertEquals(1, a.web.goBackInvocations)
        a.web.setCanGoBack(false)
        a.onBackPressed()
        assertEquals("Stop receiving orders?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        clickPositive()
        assertTrue(a.isFinishing)
    }

    @Test
    fun recreationRestoresTheWebViewInsteadOfReloading() {
        val c = launch()
        c.recreate()
        assertNull(c.get().web.lastLoadedUrl)
    }

    @Test
    fun bringToFrontWarnsWithoutOverlay() {
        val b = launch().get().bridge
        assertFalse(b.canShowOverApps())
        b.bringToFront()
        idle()
        assertTrue(ShadowToast.getTextOfLatestToast().contains("חסרה הרשאת הצגה"))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        ShadowSettings.setCanDrawOverlays(true)
        assertTrue(b.canShowOverApps())
    }

    @Test
    fun orderAlertShowsTheOfferWithAnswersUntilCleared() {
        val a = launch().get()
        val nm = a.getSystemService(NotificationManager::class.java)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("eilat_orders").importance)
        a.bridge.orderAlert("Pickup", "Herzl 1")
        val n = shadowOf(nm).getNotification(1001)
        assertEquals("eilat_orders", n.channelId)
        assertEquals(R.drawable.ic_stat_eilatway, n.smallIcon.resId)
        val v = n.contentView.apply(a, FrameLayout(a))
        assertEquals("Pickup", v.findViewById<TextView>(R.id.notif_title).text.toString())
        assertEquals("Herzl 1", v.findViewById<TextView>(R.id.notif_body).text.toString())
        val answers = n.actions.map { shadowOf(it.actionIntent).savedIntent }
        assertEquals(listOf("accept", "reject"), answers.map { it.getStringExtra("apkAction") })
        assertTrue(answers.all { it.component!!.className == MainActivity::class.java.name })
        a.bridge.clearOrderAlert()
        assertNull(shadowOf(nm).getNotification(1001))
    }

    @Test
    fun exitAppClearsTrackingAndCloses() {
        val a = launch().get()
        a.getSharedPreferences("eilatway", 0).edit().putBoolean("tracking", true).apply()
        a.bridge.exitApp()
        idle()
        assertFalse(a.bridge.isShiftTracking())
        assertEquals(DriverForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun batteryUnrestrictedFollowsTheExemption() {
        val a = launch().get()
        assertFalse(a.bridge.isBatteryUnrestricted())
        shadowOf(a.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(a.packageName, true)
        assertTrue(a.bridge.isBatteryUnrestricted())
    }

    @Test
    fun appVersionIsTheManifestVersionName() {
        assertEquals("1.0", launch().get().bridge.getAppVersion())
    }

    @Test
    fun vibratePlaysTheBuzzPatternOnce() {
        val a = launch().get()
        a.bridge.vibrate()
        val v = shadowOf(a.getSystemService(Vibrator::class.java))
        assertArrayEquals(longArrayOf(0, 400, 100, 400, 100, 800), v.pattern)
        assertEquals(-1, v.repeat)
    }
}
