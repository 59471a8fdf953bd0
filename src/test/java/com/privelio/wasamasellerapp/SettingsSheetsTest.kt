/*
 * Each test saves a login, builds MainActivity and selects a bottom navigation item, which shows a
 * sheet in the activity's fragment manager; the settings sheet's cards open further sheets in its
 * child fragment manager. Input goes in through the sheets' views. Results are read from toasts,
 * from the saved login, and from the server itself over plain HTTP or through signIn, so a change
 * only counts once the backend holds it. Replies arrive on other threads, so every check waits
 * through TestApp.waitFor.
 */
package com.privelio.wasamasellerapp

import android.app.Application
import android.view.MenuItem
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.privelio.wasamasellerapp.BaseAPI.models.LoginResponseModel
import com.privelio.wasamasellerapp.bottomDialogs.ChangePasswordBottomFragment
import com.privelio.wasamasellerapp.bottomDialogs.EditProfileBottomFragment
import com.privelio.wasamasellerapp.bottomDialogs.MyTimeBottomFragment
import com.privelio.wasamasellerapp.bottomDialogs.MyVisitsBottomFragment
import com.privelio.wasamasellerapp.bottomDialogs.SettingsBottomFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.URL

/** The settings and visits sheets, opened from the home screen's bottom navigation. */
@RunWith(RobolectricTestRunner::class)
class SettingsSheetsTest {
    @Before
    fun setUp() = TestApp.reset()

    /**
     * Read on each use, because TestApp sets api.root when it starts its server.
     */
    private val api get() = System.getProperty("api.root") + "/api/"

    /**
     * Returns the status and body of the login endpoint, so a test can tell which password the
     * server now accepts and what seller record it holds.
     */
    private fun signIn(password: String) =
        TestApp.post("sellers/login", """{"username":"seller@example.com","password":"$password"}""")

    /**
     * Waits for a fragment of type T to be attached, then requires it to be the only one of that
     * type.
     */
    private inline fun <reified T : Fragment> FragmentManager.sheet(): T {
        TestApp.waitFor { fragments.any { it is T } }
        return fragments.filterIsInstance<T>().single()
    }

    /**
     * The login is saved before the activity is built; id 99 gives a seller the server does not
     * know.
     */
    private inline fun <reified T : Fragment> home(item: Int, id: String = "1"): T {
        TestApp.login(id)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.mainBNV).selectedItemId = item
        return main.supportFragmentManager.sheet()
    }

    /**
     * Sheets opened from settings cards are looked up in the settings sheet's child fragment
     * manager, not the activity's.
     */
    private inline fun <reified T : Fragment> open(card: Int, id: String = "1"): T {
        val settings = home<SettingsBottomFragment>(R.id.menu_settings, id)
        settings.requireView().findViewById<View>(card).performClick()
        return settings.childFragmentManager.sheet()
    }

    private fun Fragment.text(vararg ids: Int) = requireView().text(*ids)
    private fun View.text(vararg ids: Int) = ids.map { findViewById<TextView>(it).text.toString() }

    private fun Fragment.type(vararg fields: Pair<Int, String>) =
        fields.forEach { (id, text) -> requireView().findViewById<TextView>(id).text = text }

    /** Clicks the button and returns the text of the toast it leads to. */
    private fun Fragment.toastOf(button: Int): String {
        // Counting toasts rather than comparing text lets the same message be seen twice in a row,
        // as the password checks need.
        val shown = ShadowToast.shownToastCount()
        requireView().findViewById<View>(button).performClick()
        TestApp.waitFor { ShadowToast.shownToastCount() > shown }
        return ShadowToast.getTextOfLatestToast()
    }

    private fun string(id: Int) = TestApp.context.getString(id)

    /**
     * Measure and layout bind the view holders; without them findViewHolderForAdapterPosition
     * returns null and the !! throws.
     */
    private fun row(list: RecyclerView, position: Int): View {
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun myVisitsShowsTodaysVisitsAndReloadsForAPickedDate() {
        val sheet = home<MyVisitsBottomFragment>(R.id.menu_visits)
        val list = sheet.requireView().findViewById<RecyclerView>(R.id.visitsRV)
        TestApp.waitFor { list.adapter != null }
        // The sheet opens on the seed day and lists that day's single visit for seller 1.
        assertEquals(listOf(TestApp.day), sheet.text(R.id.dateFAB))
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals(listOf("${TestApp.day} 09:30:00", "Nishtiman Market", "00:22:15", "Invoice collected"),
            row(list, 0).text(R.id.dateTimeTV, R.id.nameTV, R.id.durationTV, R.id.notesTV))

        // Picking a day with no visits shows the empty notice and hides the list.
        sheet.requireView().findViewById<View>(R.id.dateFAB).performClick()
        TestApp.pickDate("2020/01/01")
        TestApp.waitFor { sheet.requireView().findViewById<View>(R.id.noTV).visibility == View.VISIBLE }
        assertEquals(listOf("2020/01/01"), sheet.text(R.id.dateFAB))
        assertEquals(View.GONE, list.visibility)
    }

    @Test
    fun settingsShowsTheUsernameAndLogoutOpensLogin() {
        // Logout clears the saved login, starts LoginActivity and finishes MainActivity.
        val settings = home<SettingsBottomFragment>(R.id.menu_settings)
        val main = settings.requireActivity()
        assertEquals(listOf("seller@example.com"), settings.text(R.id.usernameTV))
        settings.requireView().findViewById<View>(R.id.logoutTV).performClick()
        assertFalse(LoginResponseModel.isLoggedIn(main))
        assertEquals(LoginActivity::class.java.name, TestApp.nextStarted(main))
        assertTrue(main.isFinishing)
    }

    @Test
    fun editProfileSavesNameMobileAndEmail() {
        val sheet = open<EditProfileBottomFragment>(R.id.editProfileCV)
        assertEquals(listOf("seller@example.com", "Sara Ahmed", "07501234567", "seller@example.com"),
            sheet.text(R.id.usernameTV, R.id.nameET, R.id.mobileET, R.id.emailET))
        // The padded name comes back without its spaces, both in the saved login and in the
        // server's login reply, so it is trimmed before saving.
        sheet.type(R.id.nameET to " Sara Omar ", R.id.mobileET to "07700000000", R.id.emailET to "sara@example.com")
        assertEquals(string(R.string.updated_successfully), sheet.toastOf(R.id.saveCV))
        assertFalse(sheet.isAdded)
        val saved = LoginResponseModel.getSavedShared(TestApp.context)!!.seller
        assertEquals(listOf("Sara Omar", "07700000000", "sara@example.com"), listOf(saved.name, saved.mobile, saved.email))
        // Signing in again returns the seller record from the server, whose JSON must contain all
        // three new values.
        val onServer = signIn("password1").second
        assertTrue(onServer, listOf("\"name\":\"Sara Omar\"", "\"mobile\":\"07700000000\"", "\"email\":\"sara@example.com\"")
            .all { it in onServer })
    }

    @Test
    fun editProfileRefusesAShortNameAndStaysOpenOnAnError() {
        // Seller 99 is unknown to the server. A name of two letters after trimming is refused with
        // name_error. A three-letter name gets past that check and ends in try_again, and that
        // error keeps the sheet open and the saved login's name unchanged.
        val sheet = open<EditProfileBottomFragment>(R.id.editProfileCV, id = "99")
        sheet.type(R.id.nameET to " Sa ")
        assertEquals(string(R.string.name_error), sheet.toastOf(R.id.saveCV))
        sheet.type(R.id.nameET to "Sam")
        assertEquals(string(R.string.try_again), sheet.toastOf(R.id.saveCV))
        assertTrue(sheet.isAdded)
        assertEquals("Sara Ahmed", LoginResponseModel.getSavedShared(TestApp.context)!!.seller.name)
    }

    @Test
    fun changePasswordChangesItOnTheServer() {
        val sheet = open<ChangePasswordBottomFragment>(R.id.changePasswordCV)
        sheet.type(R.id.currentPasswordET to "password1", R.id.newPasswordET to "newpassword9")
        // After the change, the new password signs in with status 200 and the old one gets 401.
        assertEquals(string(R.string.password_changed), sheet.toastOf(R.id.changeCV))
        assertFalse(sheet.isAdded)
        assertEquals(200, signIn("newpassword9").first)
        assertEquals(401, signIn("password1").first)
    }

    @Test
    fun changePasswordRefusesShortFieldsAndAWrongCurrentOne() {
        val sheet = open<ChangePasswordBottomFragment>(R.id.changePasswordCV)
        // Both fields are checked locally. The padded new password is refused although it has as
        // many characters as password1, which passes. A wrong current password of valid length is
        // only caught by the server, with incorrect_password.
        sheet.type(R.id.currentPasswordET to "pass1", R.id.newPasswordET to "newpassword9")
        assertEquals(string(R.string.password_error), sheet.toastOf(R.id.changeCV))
        sheet.type(R.id.currentPasswordET to "password1", R.id.newPasswordET to " pass123 ")
        assertEquals(string(R.string.password_error), sheet.toastOf(R.id.changeCV))
        sheet.type(R.id.currentPasswordET to "password2", R.id.newPasswordET to "newpassword9")
        assertEquals(string(R.string.incorrect_password), sheet.toastOf(R.id.changeCV))
        assertTrue(sheet.isAdded)
        assertEquals(200, signIn("password1").first)
    }

    @Test
    fun myTimeListsTheWorksAndDeletesThemFromTheRowMenu() {
        // One work is posted for today before the sheet opens; the seed's own work is listed
        // first. The posted one runs from 10:00:00 to 10:45:30, which gives the 00:45:30 duration,
        // and its empty note is shown as no_notes.
        TestApp.post("works", """{"startDateTime":"${TestApp.day} 10:00:00","endDateTime":"${TestApp.day} 10:45:30","note":"","sellerId":"1"}""")
        val sheet = open<MyTimeBottomFragment>(R.id.myTimeCV)
        val list = sheet.requireView().findViewById<RecyclerView>(R.id.myTimeRV)
        TestApp.waitFor { list.adapter != null }
        val fields = intArrayOf(R.id.dateTV, R.id.durationTV, R.id.startTV, R.id.endTV, R.id.notesTV)
        assertEquals(listOf("2026/12/15", "08:30:00", "08:00:00", "16:30:00", "Office day"), row(list, 0).text(*fields))
        assertEquals(listOf(TestApp.day, "00:45:30", "10:00:00", "10:45:30", string(R.string.no_notes)), row(list, 1).text(*fields))

        // Row 0 is deleted twice through the first popup item. Each pass waits for the count to
        // fall to left, 1 and then 0, so after both passes the server's list for seller 1 is
        // empty.
        for (left in 1 downTo 0) {
            row(list, 0).findViewById<View>(R.id.moreIV).performClick()
            // Robolectric keeps the last shown PopupWindow on the application shadow, and its
            // content ListView holds the menu items.
            val menu = shadowOf(TestApp.context as Application).latestPopupWindow.contentView as ListView
            assertEquals(string(R.string.delete), (menu.adapter.getItem(0) as MenuItem).title)
            menu.performItemClick(null, 0, 0)
            TestApp.waitFor { list.adapter!!.itemCount == left }
        }
        assertEquals("[]", URL(api + "works/1").readText())
        assertEquals(View.VISIBLE, sheet.requireView().findViewById<View>(R.id.noTV).visibility)
        assertEquals(View.GONE, list.visibility)
    }

    @Test
    fun errorStatusesSayTryAgainAndKeepTheData() {
        val sheet = open<MyTimeBottomFragment>(R.id.myTimeCV)
        val list = sheet.requireView().findViewById<RecyclerView>(R.id.myTimeRV)
        TestApp.waitFor { list.adapter != null }
        // Deleted elsewhere meanwhile: the server answers 404, so the row stays.
        (URL(api + "works/1").openConnection() as java.net.HttpURLConnection).apply { requestMethod = "DELETE" }.responseCode
        // The toast wait covers the asynchronous reply before the item count is checked.
        row(list, 0).findViewById<View>(R.id.moreIV).performClick()
        (shadowOf(TestApp.context as Application).latestPopupWindow.contentView as ListView).performItemClick(null, 0, 0)
        TestApp.waitFor { ShadowToast.getTextOfLatestToast() == string(R.string.try_again) }
        assertEquals(1, list.adapter!!.itemCount)

        // A seller the server no longer knows: both lists answer 404, and the sheets close.
        val settings = home<SettingsBottomFragment>(R.id.menu_settings, "99")
        val main = settings.requireActivity()
        // The same check runs for the time sheet inside settings and for the visits tab. Toasts
        // are reset first so the second pass cannot match the first pass's try_again.
        for ((button, sheets) in listOf(settings.requireView().findViewById<View>(R.id.myTimeCV) to settings.childFragmentManager,
                main.findViewById<View>(R.id.menu_visits) to main.supportFragmentManager)) {
            ShadowToast.reset()
            button.performClick()
            TestApp.waitFor { ShadowToast.getTextOfLatestToast() == string(R.string.try_again) && sheets.fragments.none { it is MyTimeBottomFragment || it is MyVisitsBottomFragment } }
        }
    }
}
