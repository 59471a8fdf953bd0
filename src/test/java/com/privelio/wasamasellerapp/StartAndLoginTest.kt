/*
 * Covers launch and sign-in. LauncherActivity opens LoginActivity after one second when no login
 * is saved, or asks the server about the saved seller when one is. LoginActivity checks input
 * locally before it calls the server. Each test starts from TestApp.reset and reads the next
 * activity through TestApp.nextStarted.
 */
package com.privelio.wasamasellerapp

import android.os.Looper
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import androidx.cardview.widget.CardView
import com.privelio.wasamasellerapp.BaseAPI.models.LoginResponseModel
import com.privelio.wasamasellerapp.bottomDialogs.ConfirmBottomFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartAndLoginTest {
    @Before
    fun setUp() = TestApp.reset()

    @Test
    fun loggedOutStartOpensLoginAfterOneSecond() {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // Idling 900 ms and then 100 ms more shows the switch happens at the one-second mark and
        // not before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
        assertNull(shadowOf(launcher).peekNextStartedActivity())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(LoginActivity::class.java.name, TestApp.nextStarted(launcher))
    }

    @Test
    fun loggedInStartAsksTheServerAboutTheSeller() {
        // Seller 1 is known and goes to MainActivity. Seller 99 is unknown, goes to LoginActivity
        // and loses the saved login.
        TestApp.login("1")
        val known = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, TestApp.nextStarted(known))

        TestApp.login("99")
        val unknown = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        assertEquals(LoginActivity::class.java.name, TestApp.nextStarted(unknown))
        assertFalse(LoginResponseModel.isLoggedIn(TestApp.context))

        // With no server the check is offered again; the retry goes on once it answers.
        TestApp.login("1")
        lateinit var offline: LauncherActivity
        // The retry sheet must be shown before the server returns; confirming it after the restart
        // completes the check.
        TestApp.whileServerDown {
            offline = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
            TestApp.waitFor { offline.supportFragmentManager.fragments.any { it is ConfirmBottomFragment } }
        }
        offline.supportFragmentManager.fragments.filterIsInstance<ConfirmBottomFragment>().single()
            .requireView().findViewById<View>(R.id.confirmCV).performClick()
        assertEquals(MainActivity::class.java.name, TestApp.nextStarted(offline))
    }

    /**
     * Fills both fields on a fresh activity and clicks login, returning the activity so tests can
     * follow what it starts.
     */
    private fun login(username: String, password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<AppCompatEditText>(R.id.usernameET).setText(username)
        activity.findViewById<AppCompatEditText>(R.id.passwordET).setText(password)
        activity.findViewById<CardView>(R.id.loginCV).performClick()
        return activity
    }

    @Test
    fun loginSavesTheSellerAndOpensHome() {
        // The padded username still signs in, and the saved seller carries the id and name from
        // the server's reply.
        val activity = login(" seller@example.com ", "password1")
        assertEquals(MainActivity::class.java.name, TestApp.nextStarted(activity))
        val saved = LoginResponseModel.getSavedShared(activity)!!
        assertEquals("1", saved.seller.id)
        assertEquals("Sara Ahmed", saved.seller.name)
    }

    @Test
    fun loginRefusesBadInputBeforeAnyRequest() {
        // The first username lacks the @ of the accepted one and fails the username check; the
        // padded short password fails the password check.
        login("seller.example.com", "password1")
        assertEquals(TestApp.context.getString(R.string.username_error), ShadowToast.getTextOfLatestToast())
        login("seller@example.com", " pass123 ")
        assertEquals(TestApp.context.getString(R.string.password_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun loginTellsUnknownUserWrongPasswordAndNoServerApart() {
        val context = TestApp.context
        // An unknown user, a wrong password and an unreachable server each give their own toast,
        // and none of them leaves a saved login.
        login("nobody@example.com", "password1")
        TestApp.waitFor { ShadowToast.getTextOfLatestToast() == context.getString(R.string.incorrect_username) }
        login("seller@example.com", "password2")
        TestApp.waitFor { ShadowToast.getTextOfLatestToast() == context.getString(R.string.incorrect_password) }
        TestApp.whileServerDown {
            login("seller@example.com", "password1")
            TestApp.waitFor { ShadowToast.getTextOfLatestToast() == context.getString(R.string.try_again) }
        }
        assertFalse(LoginResponseModel.isLoggedIn(context))
    }
}
