/*
 * Runs a driver web page inside a WebView and lets that page reach native features through the
 * AppBridge object registered as AndroidApp. Only http(s) URLs on the app host load inside the
 * WebView; other links, downloads and waze/tel/whatsapp schemes go to external activities. Page
 * script calls orderAlert to post a full-screen notification whose Accept/Reject buttons relaunch
 * this activity with an apkAction extra; takeApkAction queues it and flushApkAction passes it to
 * window._apkAction once onPageFinished has set pageReady. Shift tracking is handed to
 * DriverForegroundService through start and stop intents, and the FCM token and tracking flag live
 * in the eilatway preferences.
 */
package com.solverel.driver

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RemoteViews
import android.widget.Toast

import com.google.firebase.messaging.FirebaseMessaging

/**
 * Driver app: hosts d.html in a WebView and exposes [AppBridge] to it as
 * `AndroidApp`.
 */
class MainActivity : Activity() {

    companion object {
        /**
         * Lives in the companion object, so it survives activity recreation such as rotation but
         * resets when the process restarts; ensureBatteryExemption sets it before showing its
         * dialog.
         */
        private var batteryAsked = false   // ask once per process
    }

    private lateinit var webView: WebView
    /**
     * Set by onPageFinished and never cleared here; until it is true, flushApkAction leaves the
     * notification action queued.
     */
    private var pageReady = false
    /**
     * Holds at most one action, so a second Accept/Reject that arrives before the page loads
     * overwrites the first.
     */
    private var pendingApkAction: String? = null

    /** Picks up an Accept/Reject notification action and hands it to the page
     *  once it has loaded. */
    private fun takeApkAction(incoming: Intent?) {
        // Returns early when there is no intent or no apkAction extra, as on an ordinary launcher
        // start.
        val action = incoming?.getStringExtra("apkAction") ?: return
        // Only these two literal values are accepted, so nothing else can be interpolated into the
        // script that flushApkAction builds.
        if (action == "accept" || action == "reject") {
            pendingApkAction = action
            // Removing the extra stops this same Intent object from delivering the action a second
            // time.
            incoming.removeExtra("apkAction")
            flushApkAction()
        }
    }

    /** True for http(s) URLs on the app's own host or one of its subdomains. */
    private fun isOwnUrl(uri: Uri?): Boolean {
        if (uri == null) return false
        val scheme = uri.scheme?.lowercase() ?: return false
        if (scheme != "https" && scheme != "http") return false
        val host = uri.host?.lowercase() ?: return false
        // Example: driverapp.example and m.driverapp.example pass, while otherdriverapp.example
        // fails because the suffix check includes the leading dot.
        return host == "driverapp.example" || host.endsWith(".driverapp.example")
    }

    private fun flushApkAction() {
        val action = pendingApkAction ?: return
        // Leaves pendingApkAction set, so the call from onPageFinished delivers it later.
        if (!pageReady) return          // keep queued until the page is ready
        // Cleared before the script is posted so a repeated call cannot send the same action
        // twice; if the page defines no _apkAction handler, the JavaScript guard drops the action.
        pendingApkAction = null
        runOnUiThread {
            try {
                webView.evaluateJavascript("window._apkAction && window._apkAction('$action')", null)
            } catch (_: Exception) {}
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        webView = findViewById(R.id.webView)

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false  // allow audio auto-play
            // Appends a marker to the default WebView user agent so the server can tell that
            // requests come from this app.
            userAgentString = "$userAgentString RideDriverApp/1.0"
        }
        // Each @JavascriptInterface method of AppBridge becomes callable from page script as
        // AndroidApp.name; these calls arrive on a WebView background thread, which is why several
        // of them post their work with runOnUiThread.
        webView.addJavascriptInterface(AppBridge(), "AndroidApp")

        webView.webViewClient = object : WebViewClient() {
            // Own pages stay inside; waze/whatsapp/tel and other links open externally.
            override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                val url = req.url.toString()
                // Checked before the host test, so these schemes always leave the WebView; a
                // failed launch, e.g. no app installed for whatsapp:, is swallowed and the URL is
                // still consumed.
                if (url.startsWith("waze://") || url.startsWith("https://waze.com") || url.startsWith("tel:") || url.startsWith("whatsapp:")) {
                    try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) {}
                    return true
                }
                // Returning false lets the WebView load own-host pages itself; any other URL is
                // offered to an external app, and returning true keeps the WebView from loading
                // it.
                return if (isOwnUrl(req.url)) false
                else {
                    try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) {}
                    true
                }
            }
            override fun onPageFinished(view: WebView, url: String) {
                // Also fires after later in-app navigations, which just runs the flush again.
                pageReady = true
                flushApkAction()
            }
        }
        // Downloads are handed to an external viewer.
        webView.setDownloadListener { url, _, _, _, _ ->
            try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) {}
        }

        webView.webChromeClient = object : WebChromeClient() {}

        // show over the lock screen and turn the screen on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // These activity flags (API 27+) let an offer relaunched through the full-screen
            // intent appear above the keyguard and wake the display.
            setShowWhenLocked(true); setTurnScreenOn(true)
        }
        // orderAlert posts on this channel; high importance lets the full-screen offer pop up.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel("eilat_orders", "הזמנות", NotificationManager.IMPORTANCE_HIGH))
        requestPermissionsIfNeeded()
        // Shows the dialog on each creation until the permission is granted; the battery prompt
        // waits for it in onResume.
        ensureOverlayPermission()
        cacheFcmToken()   // read by d.html via AndroidApp.getFcmToken
        // start the driver foreground service
        startService(Intent(this, DriverForegroundService::class.java))
        // On recreation the page is not loaded here, because onRestoreInstanceState restores the
        // WebView history after onCreate returns.
        if (savedInstanceState == null) {
            // Only own-host deep links are honored; any other data URI falls back to the default
            // page, so a foreign link never loads with the bridge attached.
            val deepLink = intent?.data?.takeIf { isOwnUrl(it) }?.toString()
            webView.loadUrl(deepLink ?: "https://driverapp.example/d.html")
        }
        // Handles a cold start from Accept/Reject; the action waits for onPageFinished.
        takeApkAction(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Reached when the activity already exists (the notification intents use SINGLE_TOP): a
        // deep link replaces the current page, and an apkAction is flushed at once if the page has
        // loaded. setIntent is not called, so getIntent still returns the launch intent.
        intent?.data?.takeIf { isOwnUrl(it) }?.toString()?.let { webView.loadUrl(it) }
        takeApkAction(intent)
    }

    /** Requests location and (API 33+) notification permissions not yet granted. */
    private fun requestPermissionsIfNeeded() {
        val want = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            want.add(Manifest.permission.POST_NOTIFICATIONS)
        // Example: on API 33 with location granted and notifications denied, only
        // POST_NOTIFICATIONS is requested with code 1; nothing is requested when all are granted.
        val missing = want.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), 1)
    }

    private fun cacheFcmToken() {
        try {
            // The token arrives asynchronously, so until the listener runs getFcmToken returns the
            // value stored earlier or an empty string; a failed task leaves the stored value
            // unchanged.
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                getSharedPreferences("eilatway", Context.MODE_PRIVATE)
                    .edit().putString("fcm_token", token).apply()
            }
        } catch (_: Exception) {}
    }

    private fun ensureOverlayPermission() {
        // Returns silently when already granted; otherwise the non-cancelable dialog forces a
        // choice, and "not now" means it returns on the next onCreate.
        if (Settings.canDrawOverlays(this)) return
        AlertDialog.Builder(this)
            .setTitle("הצגת הזמנות על המסך")
            .setMessage("כדי שהזמנה חדשה תיפתח על המסך גם כשאתם באפליקציה אחרת או שהמסך כבוי, צריך לאשר ל-RideDriver להציג מעל אפליקציות אחרות. במסך שייפתח חפשו את RideDriver והדליקו את המתג. בלי זה תשמעו צליל אך ההזמנה לא תוצג, ותוכלו לפספס נסיעות.")
            .setPositiveButton("פתח הגדרות") { _, _ ->
                try {
                    // The settings result is not awaited; the next onResume sees the change
                    // through canDrawOverlays in ensureBatteryExemption.
                    startActivity(
                        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
                    )
                } catch (_: Exception) {}
            }
            .setNegativeButton("לא עכשיו", null)
            .setCancelable(false)
            .show()
    }

    /**
     * Asks once per process for the battery-optimization exemption. Runs only
     * after the overlay permission is granted.
     */
    private fun ensureBatteryExemption() {
        if (batteryAsked) return
        // Example: on first launch the overlay is not granted, so this returns; the user grants it
        // in settings, comes back, onResume calls again and the battery dialog now appears.
        if (!Settings.canDrawOverlays(this)) return          // let the overlay dialog go first
        val pm = getSystemService(PowerManager::class.java) ?: return
        if (pm.isIgnoringBatteryOptimizations(packageName)) return   // already exempt
        // Set before the dialog and whatever the answer, so a refusal is not asked again until the
        // process restarts.
        batteryAsked = true
        AlertDialog.Builder(this)
            .setTitle("להישאר מחובר במשמרת")
            .setMessage("כדי שהמשרד יראה אתכם על המפה ותקבלו הזמנות גם כשהמסך כבוי, RideDriver צריכה פטור מחיסכון סוללה. בחלון שייפתח לחצו ״אפשר״. מחוץ למשמרת האפליקציה לא צורכת סוללה.")
            .setPositiveButton("המשך") { _, _ ->
                try {
                    startActivity(
                        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName"))
                    )
                } catch (_: Exception) {
                    // Fallback when the direct request intent cannot start: opens the general
                    // battery-optimization list instead.
                    try { startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) } catch (_: Exception) {}
                }
            }
            .setNegativeButton("לא עכשיו", null)
            .show()
    }

    @Deprecated("Deprecated")
    override fun onBackPressed() {
        // Back first walks the WebView history and offers to leave only at its start.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            AlertDialog.Builder(this)
                .setMessage("Stop receiving orders?")
                .setPositiveButton("Exit") { _, _ -> super@MainActivity.onBackPressed() }
                .setNegativeButton("Stay", null)
                .show()
        }
    }

    // Keep the WebView state across activity recreation.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the WebView back/forward list in the same bundle.
        webView.saveState(outState)
    }
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Runs after onCreate, which skipped loadUrl for a non-null bundle, so the restored
        // history supplies the page.
        webView.restoreState(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // On the first resume the page may not have loaded yet; the typeof guard in the script
        // below then makes the poll a no-op.
        ensureBatteryExemption()          // asks at most once per process
        // Re-pull messages every time the app returns to the foreground.
        webView.evaluateJavascript("if(typeof pollMessages==='function')pollMessages();", null)
    }

    inner class AppBridge {
        /** Cached FCM token, or an empty string. */
        @JavascriptInterface
        fun getFcmToken(): String =
            getSharedPreferences("eilatway", Context.MODE_PRIVATE).getString("fcm_token", "") ?: ""

        /** Brings the app screen forward; warns when the overlay permission
         *  is missing. */
        @JavascriptInterface
        fun bringToFront() {
            runOnUiThread {
                if (!Settings.canDrawOverlays(this@MainActivity)) {
                    Toast.makeText(this@MainActivity,
                        "RideDriver: חסרה הרשאת הצגה מעל אפליקציות — ההזמנה לא תיפתח על המסך",
                        Toast.LENGTH_LONG).show()
                }
                try {
                    // Moves the existing task forward by its id; failures are ignored and the
                    // activity start below is tried either way.
                    getSystemService(ActivityManager::class.java)
                        ?.moveTaskToFront(taskId, 0)
                } catch (_: Exception) {}
                try {
                    // With SINGLE_TOP, an instance already on top gets onNewIntent; this intent
                    // carries no data or apkAction, so that handler does nothing more.
                    startActivity(Intent(this@MainActivity, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (_: Exception) {}
            }
        }

        /** Whether "display over other apps" is granted. */
        @JavascriptInterface
        fun canShowOverApps(): Boolean = Settings.canDrawOverlays(this@MainActivity)

        /** Posts a full-screen order-offer notification with Accept/Reject actions. */
        @JavascriptInterface
        fun orderAlert(title: String, body: String) {
            try {
                // Returns without posting when the service is unavailable; every exception from
                // here on is swallowed, so page script gets no sign that posting failed.
                val nm = getSystemService(NotificationManager::class.java) ?: return
                // Request code 2 keeps this PendingIntent apart from the Accept and Reject ones;
                // it carries no extras, so a tap or the full-screen launch just brings the
                // activity forward.
                val fullscreenPi = PendingIntent.getActivity(this@MainActivity, 2,
                    Intent(this@MainActivity, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                // One custom layout serves both the collapsed and expanded views, filled with the
                // title and body passed from the page.
                val views = RemoteViews(packageName, R.layout.notif_offer).apply {
                    setTextViewText(R.id.notif_title, title)
                    setTextViewText(R.id.notif_body, body)
                }
                // Accept/Reject reopen the activity carrying an apkAction extra.
                val act: (String, Int) -> PendingIntent = { action, requestCode ->
                    PendingIntent.getActivity(this@MainActivity, requestCode,
                        Intent(this@MainActivity, MainActivity::class.java)
                            .putExtra("apkAction", action)
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                }
                // Accept and Reject use request codes 4 and 5 because Intent equality ignores
                // extras; with a single code, FLAG_UPDATE_CURRENT would make both buttons share
                // one PendingIntent carrying whichever apkAction was built last.
                val notif = Notification.Builder(this@MainActivity, "eilat_orders")
                    .setContentTitle(title)
                    .setContentText(body)
                    .setCustomContentView(views)
                    .setCustomBigContentView(views)
                    .setStyle(Notification.DecoratedCustomViewStyle())
                    .setSmallIcon(R.drawable.ic_stat_eilatway)
                    .setContentIntent(fullscreenPi)
                    .setFullScreenIntent(fullscreenPi, true)
                    .setCategory(Notification.CATEGORY_CALL)
                    .addAction(0, "✓ קבל", act("accept", 4))
                    .addAction(0, "✕ דחה", act("reject", 5))
                    .setAutoCancel(true)
                    .build()
                // The fixed id 1001 makes a new offer replace the previous one instead of
                // stacking, and clearOrderAlert cancels by the same id.
                nm.notify(1001, notif)
            } catch (_: Exception) {}
        }
        @JavascriptInterface
        fun clearOrderAlert() {
            try { getSystemService(NotificationManager::class.java)?.cancel(1001) } catch (_: Exception) {}
        }

        /** Starts the tracking foreground service for the given driver. */
        @JavascriptInterface
        fun startShiftTracking(driverId: String, driverToken: String) {
            runOnUiThread {
                try {
                    val intent = Intent(this@MainActivity, DriverForegroundService::class.java)
                        .apply { action = "com.solverel.driver.START_TRACKING" }
                        .putExtra("driver_id", driverId)
                        .putExtra("driver_token", driverToken)
                    // The driver id and token travel as extras with the start action;
                    // stopShiftTracking sends its stop action to the same service through plain
                    // startService.
                    startForegroundService(intent)
                } catch (_: Exception) {}
            }
        }
        @JavascriptInterface
        fun stopShiftTracking() {
            runOnUiThread {
                try {
                    startService(Intent(this@MainActivity, DriverForegroundService::class.java)
                        .apply { action = "com.solverel.driver.STOP_TRACKING" })
                } catch (_: Exception) {}
            }
        }
        /** Whether the tracking service is running. */
        @JavascriptInterface
        fun isShiftTracking(): Boolean = DriverForegroundService.isTracking(this@MainActivity)

        /** Clears the tracking flag, stops the foreground service and closes
         *  the app. */
        @JavascriptInterface
        fun exitApp() {
            runOnUiThread {
                try {
                    // The tracking flag is cleared in the same preferences file before the service
                    // is stopped; finishAndRemoveTask runs even if these steps throw and removes
                    // the task from recents.
                    getSharedPreferences("eilatway", MODE_PRIVATE)
                        .edit().putBoolean("tracking", false).apply()
                    stopService(Intent(this@MainActivity, DriverForegroundService::class.java))
                } catch (_: Exception) {}
                finishAndRemoveTask()
            }
        }

        /** Did the user whitelist us from battery optimization? */
        @JavascriptInterface
        fun isBatteryUnrestricted(): Boolean {
            return try {
                val pm = getSystemService(PowerManager::class.java)
                // Returns false when PowerManager is unavailable or the call throws, so an unknown
                // state reads as restricted.
                pm != null && pm.isIgnoringBatteryOptimizations(packageName)
            } catch (_: Exception) { false }
        }

        /** Installed versionName, or an empty string. */
        @JavascriptInterface
        fun getAppVersion(): String {
            // A null versionName and a failed package lookup both give an empty string.
            return try { packageManager.getPackageInfo(packageName, 0).versionName ?: "" }
            catch (_: Exception) { "" }
        }

        /** Vibrates with a short buzz pattern. */
        @JavascriptInterface
        fun vibrate() {
            // Returns silently when the device has no Vibrator service.
            val vibrator = getSystemService(Vibrator::class.java) ?: return
            // Timings alternate off and on, starting with off: 0 ms wait, 400 on, 100 off, 400 on,
            // 100 off, 800 on, about 1.8 s in all; -1 plays the pattern once with no repeat.
            vibrator.vibrate(VibrationEffect.createWaveform(
                longArrayOf(0, 400, 100, 400, 100, 800), -1))
        }
    }
}
