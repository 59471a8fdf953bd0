/*
 * Drives the map screen under Robolectric against the test server. Each test saves a login through
 * TestApp, builds MapsActivity, and polls with TestApp.waitFor until server replies reach the
 * markers, the customer list or a confirm sheet. The helpers read state from views, not from the
 * activity: marker titles come from content descriptions, list rows from the laid-out
 * RecyclerView, and sheets from the fragment manager.
 */
package com.privelio.wasamasellerapp

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.privelio.wasamasellerapp.BaseAPI.ApiInterface
import com.privelio.wasamasellerapp.bottomDialogs.ConfirmBottomFragment
import com.privelio.wasamasellerapp.models.CustomerModel
import com.privelio.wasamasellerapp.models.VisitModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapsTest {
    /**
     * Titles in the order the screen shows them; the assertions compare whole lists, so the order
     * counts.
     */
    private val all = listOf("Nishtiman Market", "Baban Pharmacy", "Zagros Bakery")

    @Before
    fun setUp() = TestApp.reset()

    /**
     * The login and the permission are set before setup() runs the activity's start-up callbacks.
     * With grant false the activity is left to ask, and deny() answers it.
     */
    private fun open(seller: String = "1", grant: Boolean = true): MapsActivity {
        TestApp.login(seller)
        if (grant) TestApp.grantLocation()
        return Robolectric.buildActivity(MapsActivity::class.java).setup().get()
    }

    private fun children(v: ViewGroup) = (0 until v.childCount).map { v.getChildAt(it) }

    private fun markers(a: MapsActivity) = TestApp.markers(a)

    private fun titles(a: MapsActivity) = markers(a).map { it.contentDescription.toString() }

    /**
     * Rows are only attached after measure and layout, and nothing runs those here on its own.
     */
    private fun rows(a: MapsActivity) = a.findViewById<RecyclerView>(R.id.customersRV).let {
        it.measure(0, 0)
        it.layout(0, 0, 1000, 2000)
        children(it)
    }

    private fun listed(a: MapsActivity) = rows(a).map { it.findViewById<TextView>(R.id.titleTV).text.toString() }

    private fun search(a: MapsActivity, query: String) = a.findViewById<EditText>(R.id.searchET).setText(query)

    /**
     * Passing the previous sheet makes the wait skip it, so only a newly shown sheet is returned.
     */
    private fun sheet(a: MapsActivity, old: Any? = null): ConfirmBottomFragment {
        var sheet: ConfirmBottomFragment? = null
        TestApp.waitFor {
            sheet = a.supportFragmentManager.fragments.filterIsInstance<ConfirmBottomFragment>().singleOrNull { it !== old }
            sheet != null
        }
        return sheet!!
    }

    /**
     * Waiting until the sheet is detached keeps a following sheet() call from finding this one
     * again.
     */
    private fun press(sheet: ConfirmBottomFragment, button: Int) {
        sheet.requireView().findViewById<View>(button).performClick()
        TestApp.waitFor { !sheet.isAdded }
    }

    @Test
    fun showsTheDaysCustomersAsMarkersAndAList() {
        val a = open()
        // Picking a day with no customers clears the map and shows the notice; picking the seed
        // day again brings back all three markers.
        TestApp.waitFor { titles(a) == all }
        val date = a.findViewById<TextView>(R.id.dateFAB)
        assertEquals(Statics.getCurrentDate(), date.text.toString())
        date.performClick()
        TestApp.pickDate("2020/01/01")
        TestApp.waitFor { a.findViewById<View>(R.id.noTV).visibility == View.VISIBLE }
        assertEquals(listOf<String>(), titles(a))
        date.performClick()
        TestApp.pickDate(TestApp.day)
        TestApp.waitFor { titles(a) == all }
        assertEquals(all, listed(a))

        // The upper-case query still matches, so search ignores case and filters markers and rows
        // together.
        search(a, "BAKERY")
        assertEquals(listOf("Zagros Bakery"), titles(a))
        assertEquals(listOf("Zagros Bakery"), listed(a))
        search(a, "nothing like it")
        assertEquals(listOf<String>(), titles(a))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.noTV).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.customersRV).visibility)
        search(a, "")
        assertEquals(all, titles(a))

        // Clicking the second row centres the camera on its customer and opens that customer's
        // info window, a lone TextView among the marker views. Clicking the window starts
        // CustomerDetailsActivity with the CustomerModel under the item extra.
        rows(a)[1].performClick()
        assertEquals(LatLng(36.1935, 44.0120), a.googleMap.cameraPosition.target)
        val window = children(markers(a)[0].parent as ViewGroup).filterIsInstance<TextView>().single()
        assertEquals("Baban Pharmacy", window.text.toString())
        window.performClick()
        TestApp.waitFor { shadowOf(a).peekNextStartedActivity() != null }
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(CustomerDetailsActivity::class.java.name, intent.component!!.className)
        assertEquals("2", (intent.getSerializableExtra("item") as CustomerModel).id)
    }

    @Test
    fun doneIconOnlyForTheSellersVisitsThatDay() {
        // Neither visit added here is seller 1's visit on the seed day: one differs in date and
        // one in seller. So only the first marker should carry the done icon.
        val api = ApiInterface.getApiInterface()
        api.addVisit(VisitModel(null, "2020/01/01 10:00:00", "2020/01/01 10:20:00", "", "New", "", "1", "3")).execute()
        api.addVisit(VisitModel(null, "${TestApp.day} 10:00:00", "${TestApp.day} 10:20:00", "", "New", "", "2", "2")).execute()
        val a = open()
        TestApp.waitFor { titles(a) == all }
        assertEquals(
            listOf(R.drawable.ic_location_done, R.drawable.ic_location, R.drawable.ic_location),
            markers(a).map { shadowOf(it.drawable).createdFromResId })
    }

    @Test
    fun errorStatusAndUnreachableServerBringTheRetrySheet() {
        // Seller 99 gets an error status. Confirming asks again and shows a second sheet, and
        // cancelling that sheet leaves the map open.
        val unknown = open("99")
        val first = sheet(unknown)
        press(first, R.id.confirmCV)
        press(sheet(unknown, first), R.id.cancelCV)
        assertFalse(unknown.isFinishing)

        lateinit var a: MapsActivity
        // The sheet must appear while the server is down; confirming after the restart reloads the
        // markers.
        TestApp.whileServerDown {
            a = open()
            sheet(a)
        }
        press(sheet(a), R.id.confirmCV)
        TestApp.waitFor { titles(a) == all }
    }

    @Test
    fun deniedLocationOffersRetryOrClosesTheMap() {
        // Confirming makes the activity ask again, so the second denied request is a new object.
        val a = open(grant = false)
        val asked = TestApp.deny(a)
        press(sheet(a), R.id.confirmCV)
        assertNotSame(asked, TestApp.deny(a))
        press(sheet(a), R.id.cancelCV)
        assertTrue(a.isFinishing)
    }
}
