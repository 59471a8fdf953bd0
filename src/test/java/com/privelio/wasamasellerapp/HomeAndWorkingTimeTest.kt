/*
 * Tests the home screen, starting and finishing work, and the working-time form against TestApp's
 * backend. Sellers log in by id, and "99" is the one the server refuses. Server state is read back
 * over HTTP, the working service is driven by hand through Robolectric, and its static isRunning
 * flag is cleared before each test.
 */
package com.privelio.wasamasellerapp

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.privelio.wasamasellerapp.bottomDialogs.ConfirmBottomFragment
import com.privelio.wasamasellerapp.models.CustomerModel
import com.privelio.wasamasellerapp.services.StartWorkingService
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.URL
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class HomeAndWorkingTimeTest {
    private val app get() = shadowOf(TestApp.context as Application)
    /**
     * Base of the REST API, taken from the api.root system property and used to read saved works
     * back.
     */
    private val api = System.getProperty("api.root") + "/api/"

    @Before
    fun setUp() {
        TestApp.reset()
        // isRunning is static in the companion object, so it would otherwise leak from one test
        // into the next.
        StartWorkingService.isRunning = false
    }

    private fun launch(id: String = "1") = TestApp.login(id).let { Robolectric.buildActivity(MainActivity::class.java).setup() }

    private fun home(id: String = "1"): MainActivity = launch(id).get()

    private fun AppCompatActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun AppCompatActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun AppCompatActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun AppCompatActivity.sheet() =
        supportFragmentManager.fragments.filterIsInstance<ConfirmBottomFragment>().singleOrNull()
    private fun ConfirmBottomFragment.text() = requireView().findViewById<TextView>(R.id.messageTV).text.toString()
    private fun ConfirmBottomFragment.click(id: Int) = requireView().findViewById<View>(id).performClick()
    private fun string(id: Int) = TestApp.context.getString(id)

    /** Whether the server has seller 1 active, read back by logging in over HTTP. */
    private fun activeOnServer() = TestApp.post("sellers/login", """{"username":"seller@example.com","password":"password1"}""")
        .second.contains("\"isActive\":true")

    /** Pulls the list down; then the spinner's animation end that Robolectric skips starts the refresh. */
    private fun pull(view: ViewGroup) {
        // All events share time t; the finger travels from y 10 to 900 before lifting.
        val t = SystemClock.uptimeMillis()
        listOf(0 to 10f, 2 to 300f, 2 to 900f, 1 to 900f) // down, move, move, up
            .forEach { (action, y) -> view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100f, y, 0)) }
        // onAnimationEnd is not public on View, so reflection opens it; the target is the
        // container's only child that is not the RecyclerView.
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }
            .invoke((0 until view.childCount).map(view::getChildAt).single { it !is RecyclerView })
    }

    @Test
    fun homeShowsTodayAndTheTasksOfADate() {
        val screen = launch()
        val main = screen.get()
        // Day name and date together must read as today in US format: a weekday followed by
        // yyyy/MM/dd.
        assertEquals(SimpleDateFormat("EEEE yyyy/MM/dd", Locale.US).format(Date()), main.text(R.id.dayTV) + " " + main.text(R.id.dateTV))
        val time = main.text(R.id.timeTV)
        assertTrue(time.matches(Regex("\\d\\d:\\d\\d:\\d\\d")))
        // A real second and a looper second both pass, so the clock text must have changed.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNotEquals(time, main.text(R.id.timeTV))

        TestApp.waitFor { main.shown(R.id.customersVisitsRV) }
        val list = main.findViewById<RecyclerView>(R.id.customersVisitsRV)
        val adapter = list.adapter!!
        val rows = (0 until adapter.itemCount).map { adapter.createViewHolder(list, 0).apply { adapter.onBindViewHolder(this, it) }.itemView }
        assertEquals(
            listOf("Nishtiman Market: Collect the November invoice", "Baban Pharmacy: Show the new price list", "Zagros Bakery: No notes"),
            rows.map { "${it.findViewById<TextView>(R.id.nameTV).text}: ${it.findViewById<TextView>(R.id.notesTV).text}" })
        // The second row opens details for the customer with id "2".
        rows[1].performClick()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(CustomerDetailsActivity::class.java.name, opened.component!!.className)
        assertEquals("2", (opened.getSerializableExtra("item") as CustomerModel).id)

        main.click(R.id.visitsDateTV)
        // A date with no tasks shows noTV, and the chosen date stays on the button.
        TestApp.pickDate("2000/01/01")
        TestApp.waitFor { main.shown(R.id.noTV) }
        assertEquals("2000/01/01", main.text(R.id.visitsDateTV))
        screen.destroy()
        // Once the screen is destroyed nothing may remain scheduled, so the clock has stopped
        // posting updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }

    @Test
    fun tasksErrorOrNoServerOfferRetry() {
        val screen = launch("99")
        val unknown = screen.get()
        // Seller "99" gets an error answer: a something_wrong sheet shows and the progress bar is
        // hidden.
        TestApp.waitFor { unknown.sheet() != null }
        val first = unknown.sheet()!!
        assertEquals(string(R.string.something_wrong), first.text())
        assertFalse(unknown.shown(R.id.visitsPB))
        // Retry asks the server again and shows a new sheet rather than reusing the first.
        first.click(R.id.confirmCV)
        TestApp.waitFor { unknown.sheet().let { it != null && it !== first } }
        // Turned while the sheet shows: the re-created screen asks again and shows one new sheet.
        screen.recreate()
        TestApp.waitFor { screen.get().sheet()?.view?.findViewById<TextView>(R.id.messageTV)?.text == string(R.string.something_wrong) }

        val main = home()
        TestApp.waitFor { main.shown(R.id.customersVisitsRV) }
        // A pull-to-refresh with the server down hides both the list and the progress bar behind a
        // retry sheet; retrying once the server is back shows the list again.
        TestApp.whileServerDown {
            pull(main.findViewById(R.id.mainSRL))
            TestApp.waitFor { main.sheet() != null }
            assertFalse(main.shown(R.id.customersVisitsRV) || main.shown(R.id.visitsPB))
        }
        main.sheet()!!.click(R.id.confirmCV)
        TestApp.waitFor { main.shown(R.id.customersVisitsRV) }
    }

    @Test
    fun startAndFinishWorkingRunTheService() {
        TestApp.grantLocation()
        val main = home()
        // Starting work marks the seller active on the server, swaps the buttons and starts
        // StartWorkingService.
        main.click(R.id.startWorkingCV)
        TestApp.waitFor { main.shown(R.id.finishWorkingCV) }
        assertFalse(main.shown(R.id.startWorkingCV))
        assertTrue(activeOnServer())
        val started = app.nextStartedService
        assertEquals(StartWorkingService::class.java.name, started.component!!.className)
        // The service is created and started by hand, since Robolectric only records the start.
        val service = Robolectric.buildService(StartWorkingService::class.java, started).create().startCommand(0, 1)

        // Finishing marks the seller inactive and stops the same service.
        main.click(R.id.finishWorkingCV)
        TestApp.waitFor { main.shown(R.id.startWorkingCV) }
        assertFalse(main.shown(R.id.finishWorkingCV) || activeOnServer())
        assertEquals(started.component, app.nextStoppedService.component)
        // Destroying the service opens AddWorkingActivity with start and end both on TestApp.day.
        service.destroy()
        val form = app.nextStartedActivity
        assertEquals(AddWorkingActivity::class.java.name, form.component!!.className)
        val now = Regex(Regex.escape(TestApp.day) + " \\d\\d:\\d\\d:\\d\\d")
        assertTrue(form.getStringExtra("start")!!.matches(now) && form.getStringExtra("end")!!.matches(now))
    }

    @Test
    fun deniedOrDismissedLocationOffersRetry() {
        val main = home()
        main.click(R.id.startWorkingCV)
        // Denial shows permission_required, and retry asks again.
        val asked = TestApp.deny(main)
        TestApp.waitFor { main.sheet() != null }
        val first = main.sheet()!!
        assertEquals(string(R.string.permission_required), first.text())
        first.click(R.id.confirmCV)
        // A dismissed request answers with empty arrays: no grant either.
        assertNotSame(asked, TestApp.answer(main, null))
        TestApp.waitFor { main.sheet().let { it != null && it !== first } }
        // No service starts while permission is missing.
        assertNull(app.nextStartedService)
    }

    @Test
    fun workingRefusedOrUnreachableChangesNothing() {
        TestApp.grantLocation()
        val unknown = home("99")
        // Seller "99" is refused with try_again: no service starts, the start button still shows
        // and isRunning stays false.
        unknown.click(R.id.startWorkingCV)
        TestApp.waitFor { ShadowToast.getTextOfLatestToast() == string(R.string.try_again) }
        assertNull(app.nextStartedService)
        assertTrue(unknown.shown(R.id.startWorkingCV) && !StartWorkingService.isRunning)

        // Pretends work is running so the home screen offers finish.
        StartWorkingService.isRunning = true
        val main = home()
        TestApp.whileServerDown {
            main.click(R.id.finishWorkingCV)
            // Waits for the second toast of the test; the unreachable server leaves the service
            // and the flag untouched.
            TestApp.waitFor { ShadowToast.shownToastCount() == 2 }
        }
        assertNull(app.nextStoppedService)
        assertTrue(main.shown(R.id.finishWorkingCV) && StartWorkingService.isRunning)
    }

    /**
     * Start 08:00:00 and end 16:30:15 on TestApp.day give the form a duration of 08:30:15.
     */
    private fun form(): AddWorkingActivity {
        val intent = Intent(TestApp.context, AddWorkingActivity::class.java)
            .putExtra("start", "${TestApp.day} 08:00:00").putExtra("end", "${TestApp.day} 16:30:15")
        return Robolectric.buildActivity(AddWorkingActivity::class.java, intent).setup().get()
    }

    @Test
    fun workingTimeFormSavesTheNote() {
        TestApp.login()
        val form = form()
        assertEquals(listOf(TestApp.day, "08:30:15", "08:00:00", "16:30:15"),
            listOf(R.id.dateTV, R.id.durationTV, R.id.startTV, R.id.endTV).map { form.text(it) })
        form.findViewById<EditText>(R.id.noteET).setText("Market round")
        form.click(R.id.saveCV)
        // Saving returns to MainActivity with added_successfully.
        assertEquals(MainActivity::class.java.name, TestApp.nextStarted(form))
        assertEquals(string(R.string.added_successfully), ShadowToast.getTextOfLatestToast())
        val works = URL(api + "works/1").readText()
        // The server stores the start as an ISO date-time with dashes and a Z suffix: 08:00:00 on
        // yyyy/MM/dd becomes yyyy-MM-ddT08:00:00.000Z.
        assertTrue(works.contains("\"startDateTime\":\"${TestApp.day.replace('/', '-')}T08:00:00.000Z\"") && works.contains("\"note\":\"Market round\""))
    }

    @Test
    fun workingTimeFormStaysOnErrorAndAsksOnBack() {
        TestApp.login("99")
        val form = form()
        form.findViewById<EditText>(R.id.noteET).setText("Market round")
        // Seller "99" is refused, so the form stays open with a try_again toast.
        form.click(R.id.saveCV)
        TestApp.waitFor { ShadowToast.getTextOfLatestToast() == string(R.string.try_again) }
        assertNull(shadowOf(form).peekNextStartedActivity())

        // Back asks with lost_error: cancel keeps the form, and confirm returns to MainActivity
        // and finishes the form.
        form.onBackPressed()
        TestApp.waitFor { form.sheet() != null }
        assertEquals(string(R.string.lost_error), form.sheet()!!.text())
        form.sheet()!!.click(R.id.cancelCV)
        TestApp.waitFor { form.sheet() == null }
        assertFalse(form.isFinishing)
        form.onBackPressed()
        TestApp.waitFor { form.sheet() != null }
        form.sheet()!!.click(R.id.confirmCV)
        assertEquals(MainActivity::class.java.name, TestApp.nextStarted(form))
        assertTrue(form.isFinishing)
    }
}
