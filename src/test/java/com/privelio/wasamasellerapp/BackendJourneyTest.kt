/*
 * Walks a sample seller from the launcher through login to the home screen's task list for the
 * seed day, using the real screens and the backend.
 */
package com.privelio.wasamasellerapp

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The app as a seller first meets it, against the backend that api.root names. */
@RunWith(RobolectricTestRunner::class)
class BackendJourneyTest {
    @Test
    fun sampleSellerLogsInAndSeesTheSeedDaysTasks() {
        TestApp.reset()
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // One second of looper time lets the launcher start its next screen; that started intent
        // then builds the login screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
        login.findViewById<AppCompatEditText>(R.id.usernameET).setText("seller@example.com")
        login.findViewById<AppCompatEditText>(R.id.passwordET).setText("password1")
        login.findViewById<CardView>(R.id.loginCV).performClick()
        // Waits for login to start the next screen, whose intent then builds MainActivity.
        TestApp.waitFor { shadowOf(login).peekNextStartedActivity() != null }

        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        main.findViewById<TextView>(R.id.visitsDateTV).performClick()
        TestApp.pickDate(TestApp.day)
        val list = main.findViewById<RecyclerView>(R.id.customersVisitsRV)
        TestApp.waitFor { list.visibility == View.VISIBLE }
        assertEquals(TestApp.day, main.findViewById<TextView>(R.id.visitsDateTV).text.toString())
        // The seed day holds three tasks for this seller.
        assertEquals(3, list.adapter!!.itemCount)
    }
}
