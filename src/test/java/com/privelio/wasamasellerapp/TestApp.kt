/*
 * Holds what the Robolectric test classes share: one in-process BackendServer started on first use
 * of the object, the properties that name it, the saved login, and helpers for permissions, dates
 * and API calls. Server replies come from other threads and land on the main looper later. So
 * tests wait through waitFor, which idles that looper until a condition holds or ten seconds pass.
 * reset() runs before each test to restore the server's data and clear the login.
 */
package com.privelio.wasamasellerapp

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.location.Location
import android.location.LocationManager
import android.content.Context
import android.os.Looper
import android.view.ViewGroup
import android.widget.ImageView
import org.robolectric.RuntimeEnvironment
import backend.BackendServer
import com.privelio.wasamasellerapp.BaseAPI.models.LoginResponseModel
import com.privelio.wasamasellerapp.models.SellerModel
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Shared test set-up: the backend stand-in runs in this JVM and api.root points the app at it,
 * unless api.root was given from outside (then that server is used and nothing is reset). The
 * in-process server gets the sample seed moved to today, since some screens show today's tasks.
 */
object TestApp {
    /**
     * Kept as a file so that whileServerDown can restart the server from the same date-shifted
     * data.
     */
    private const val SEED = "target/test-seed.json"
    /**
     * An api.root given without test.backend names an outside server, so no server is started
     * here; otherwise port 0 lets the system pick a free port. test.backend marks api.root as set
     * here, so a later initialisation of this object in the same JVM starts its own server rather
     * than treating the property as outside.
     */
    var server: BackendServer? =
        if (System.getProperty("api.root") != null && System.getProperty("test.backend") == null) null
        else BackendServer.start(0, File(SEED).apply {
            // The seed's fixed day is replaced with today, so the server's data falls on the
            // current date.
            writeText(File("stubs/backend/seed.json").readText().replace("2026/12/16", Statics.getCurrentDate()))
        }.path).also {
            System.setProperty("api.root", "http://127.0.0.1:${it.port()}")
            System.setProperty("test.backend", "in-process")
        }
        private set

    /** The day of the seed's tasks and visits. */
    val day: String = if (server == null) "2026/12/16" else Statics.getCurrentDate()

    val context: Context get() = RuntimeEnvironment.getApplication()

    /** Fresh seed data and no saved login. */
    fun reset() {
        // With an outside server, server is null and only the saved login is cleared.
        server?.reset()
        LoginResponseModel.logout(context)
    }

    /** Runs the block while the server can't be reached, then brings it back on the same port. */
    fun whileServerDown(block: () -> Unit) {
        // The port is taken before stopping, so the restarted server answers where api.root
        // already points. The finally block restarts it from the same seed file even when the
        // block throws.
        val port = server!!.port()
        server!!.stop()
        try {
            block()
        } finally {
            server = BackendServer.start(port, SEED)
        }
    }

    /** Saves the login of the seed's seller 1 (or of an unknown seller). */
    fun login(id: String = "1") = LoginResponseModel(
        SellerModel(id, "Sara Ahmed", "seller@example.com", "seller@example.com", "07501234567", "066 222 3344", "1"),
        "token"
    ).also { it.saveShared(context) }

    /** Runs the main looper until the condition holds: the server answers on its own threads. */
    fun waitFor(condition: () -> Boolean) {
        // Each round idles the main looper so posted callbacks run, then tests the condition, then
        // sleeps 10 ms to let server threads progress. Past 10 s, check throws
        // IllegalStateException with the message timed out.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** The class of the next activity the given one started, waiting for it. */
    fun nextStarted(activity: Activity): String {
        // peek leaves the intent queued while waiting; nextStartedActivity then removes it, so
        // each started activity is read once.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity.component!!.className
    }

    fun grantLocation() = shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION)

    /** A GPS fix at the given second: the app takes a new fix only 2 s after the last one. */
    fun fix(lat: Double, lng: Double, second: Long = 0) {
        // The fix time comes from the second argument, so second 3 gives 3,000,000,000 ns; idling
        // afterwards delivers the update to listeners.
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; elapsedRealtimeNanos = second * 1_000_000_000
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Answers the activity's permission request once it was made, as the system does: each permission
     * gets the result, or none does (null) when the dialog was dismissed. Returns that request.
     */
    fun answer(activity: Activity, result: Int?) = shadowOf(activity).let { s ->
        waitFor { s.lastRequestedPermission != null }
        s.lastRequestedPermission.also {
            // A dismissed dialog becomes an empty names array, so the results array is empty too
            // and result!! never runs when result is null.
            val names = if (result == null) arrayOf() else it.requestedPermissions
            // The who prefix routes this result to the activity's permission-result callback
            // instead of onActivityResult.
            s.internalCallDispatchActivityResult("@android:requestPermissions:", it.requestCode, Activity.RESULT_OK, Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { result!! }))
        }
    }

    fun deny(activity: Activity) = answer(activity, PERMISSION_DENIED)

    /** The marker views on the activity's map (the maps stand-in draws each as an ImageView). */
    fun markers(activity: Activity) = activity.findViewById<ViewGroup>(R.id.map).let { map ->
        (0 until map.childCount).map { map.getChildAt(it) }.filterIsInstance<ImageView>()
    }

    /** POSTs JSON to the server's API; answers the status and the body. */
    fun post(path: String, json: String) =
        (URL(System.getProperty("api.root") + "/api/" + path).openConnection() as HttpURLConnection).run {
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            outputStream.use { it.write(json.toByteArray()) }
            // Statuses of 400 and up keep their body on errorStream, since inputStream throws for
            // them; reading responseCode also sends the request.
            responseCode to (if (responseCode < 400) inputStream else errorStream).bufferedReader().readText()
        }

    /** Picks a "yyyy/MM/dd" date in the date picker that was shown last. */
    fun pickDate(date: String) {
        // Months are 1-based in the string but 0-based in updateDate, so month 3 is passed as 2.
        // The positive button then hands the date to the dialog's listener.
        val (year, month, day) = date.split('/').map { it.toInt() }
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(year, month - 1, day)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
    }
}
