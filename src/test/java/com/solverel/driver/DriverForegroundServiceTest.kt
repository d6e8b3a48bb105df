package com.solverel.driver

import android.Manifest
import android.location.Location
import android.location.LocationManager
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DriverForegroundServiceTest {
    private val locations get() = shadowOf(app.getSystemService(LocationManager::class.java))

    @Before
    fun grantLocation() =
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    private fun lastStartedService() = generateSequence { shadowOf(app).nextStartedService }.last()

    /** Android's part: runs the service that the app last started. */
    private fun runLastStartedService() =
        Robolectric.buildService(DriverForegroundService::class.java, lastStartedService()).create().startCommand(0, 1)

    @Test
    fun shiftReportsEachFixToTheOfficeUntilStopped() {
        val reports = LinkedBlockingQueue<String>()
        val office = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        office.createContext("/location") { ex ->
            reports.add(ex.requestMethod + " " + ex.requestBody.readBytes().decodeToString())
            ex.sendResponseHeaders(204, -1)
            ex.close()
        }
        office.start()
        try {
            DriverForegroundService.locationUrl = "http://localhost:${office.address.port}/location"
            val bridge = launch().get().bridge
            bridge.startShiftTracking("d7", "t&k")
            idle()
            val shift = runLastStartedService()
            assertTrue(bridge.isShiftTracking())
            assertNotNull(shadowOf(shift.get()).lastForegroundNotification)
            locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 29.55; longitude = 34.95 })
            idle()
            assertEquals("POST driver_id=d7&driver_token=t%26k&lat=29.55&lng=34.95", reports.poll(10, TimeUnit.SECONDS))

            bridge.stopShiftTracking()
            idle()
            shift.withIntent(lastStartedService()).startCommand(0, 2)
            assertFalse(bridge.isShiftTracking())
            assertTrue(shadowOf(shift.get()).isStoppedBySelf)
            shift.destroy()
            assertTrue(locations.locationUpdateListeners.isEmpty())
        } finally {
            office.stop(0)
        }
    }

    @Test
    fun startWithoutActionResumesAKeptShiftElseStops() {
        app.getSharedPreferences("eilatway", 0).edit()
            .putString("driver_id", "d7").putString("driver_token", "t").putBoolean("tracking", true).apply()
        launch()
        val resumed = runLastStartedService().get()
        assertNotNull(shadowOf(resumed).lastForegroundNotification)
        assertEquals(listOf(resumed), locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER))

        app.getSharedPreferences("eilatway", 0).edit().putBoolean("tracking", false).apply()
        launch()
        assertTrue(shadowOf(runLastStartedService().get()).isStoppedBySelf)
    }
}
