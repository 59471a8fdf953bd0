/*
 * Drives AddCustomerActivity and ChooseFromMapsActivity under Robolectric against TestApp's
 * backend and simulated location. Helpers log in, grant location, fill and submit the form, read
 * marker positions and answer confirm sheets. The tests cover the first-fix marker, picking a
 * point on the map, input checks with a server refusal, and refused location permission.
 */
package com.privelio.wasamasellerapp

import android.app.Activity.RESULT_OK
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.privelio.wasamasellerapp.bottomDialogs.ConfirmBottomFragment
import com.privelio.wasamasellerapp.models.CustomerModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AddCustomerTest {
    /**
     * A getter, so each read takes the shadow of the current LocationManager.
     */
    private val gps get() = shadowOf(TestApp.context.getSystemService(LocationManager::class.java))

    @Before
    fun setUp() = TestApp.reset()

    /**
     * Login and permission come before the build, so the activity has both from its first
     * lifecycle call.
     */
    private fun open(seller: String = "1"): AddCustomerActivity {
        TestApp.login(seller)
        TestApp.grantLocation()
        return Robolectric.buildActivity(AddCustomerActivity::class.java).setup().get()
    }

    private fun mapView(a: AppCompatActivity) = a.supportFragmentManager.findFragmentById(R.id.map)!!.requireView() as ViewGroup

    private fun markers(a: AppCompatActivity): List<LatLng> {
        TestApp.waitFor { true }
        // Each marker view holds its Marker in its tag; only the positions are compared.
        return TestApp.markers(a).map { (it.tag as Marker).position }
    }

    private fun save(a: AppCompatActivity, name: String, email: String = "", mobile: String = "") {
        a.findViewById<EditText>(R.id.titleET).setText(name)
        a.findViewById<EditText>(R.id.emailET).setText(email)
        a.findViewById<EditText>(R.id.mobileET).setText(mobile)
        a.findViewById<View>(R.id.saveCV).performClick()
    }

    /**
     * Succeeds only if the next started activity is the details screen and the form is finishing;
     * the customer comes back from the "item" extra.
     */
    private fun saved(a: AppCompatActivity): CustomerModel {
        TestApp.waitFor { shadowOf(a).peekNextStartedActivity() != null }
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(CustomerDetailsActivity::class.java.name, intent.component!!.className)
        assertTrue(a.isFinishing)
        return intent.getSerializableExtra("item") as CustomerModel
    }

    /**
     * Expects exactly one confirm sheet, clicks the given button on it, then waits until every
     * confirm sheet has closed.
     */
    private fun sheet(a: AppCompatActivity, button: Int) {
        TestApp.waitFor { a.supportFragmentManager.fragments.any { it is ConfirmBottomFragment } }
        a.supportFragmentManager.fragments.filterIsInstance<ConfirmBottomFragment>().single()
            .requireView().findViewById<View>(button).performClick()
        TestApp.waitFor { a.supportFragmentManager.fragments.none { it is ConfirmBottomFragment } }
    }

    @Test
    fun savesTheCustomerAtTheFirstFixAndOpensIt() {
        val a = open()
        TestApp.fix(36.2, 44.0)
        assertEquals(listOf(LatLng(36.2, 44.0)), markers(a))
        // A later fix at second 5 must not move the marker, and GPS updates must already be
        // removed after the first fix.
        TestApp.fix(36.3, 44.1, 5)
        assertTrue(gps.getLocationRequests(GPS_PROVIDER).isEmpty())
        assertEquals(listOf(LatLng(36.2, 44.0)), markers(a))

        save(a, " Azadi Shop ", "azadi@example.com", "0750 111 2233")
        val c = saved(a)
        // The name comes back trimmed from " Azadi Shop ", the position is the first fix, and
        // seller "1" gives both companyId and assignId "1".
        assertEquals(listOf("5", "Azadi Shop", "azadi@example.com", "0750 111 2233", 36.2, 44.0, "1", "1"),
            listOf(c.id, c.name, c.email, c.mobile, c.lat, c.lng, c.companyId, c.assignId))
    }

    @Test
    fun picksAPointOnTheMapForTheForm() {
        val a = open()
        TestApp.fix(36.2, 44.0)
        a.findViewById<View>(R.id.mapFL).performClick()
        val pick = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(ChooseFromMapsActivity::class.java.name, pick.component!!.className)
        val picker = Robolectric.buildActivity(ChooseFromMapsActivity::class.java, pick).setup().get()
        assertEquals(listOf(LatLng(36.2, 44.0)), markers(picker))

        val map = mapView(picker)
        val now = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // A down and an up at the same spot make a tap 100 px east of the map centre, so the
            // new point keeps latitude 36.2 and gains longitude.
            map.dispatchTouchEvent(MotionEvent.obtain(now, now, action, map.width / 2f + 100, map.height / 2f, 0))
        val point = markers(picker).single()
        assertEquals(36.2, point.latitude, 1e-6)
        assertTrue(point.longitude > 44.0005)

        picker.findViewById<View>(R.id.doneCV).performClick()
        val result = shadowOf(picker).resultIntent
        assertEquals(RESULT_OK, shadowOf(picker).resultCode)
        assertTrue(picker.isFinishing)
        // The picker's result is fed back to the form by hand, and the form then shows the picked
        // point as its only marker.
        shadowOf(a).receiveResult(pick, RESULT_OK, result)
        assertEquals(listOf(point), markers(a))
        save(a, "Azadi Shop")
        val c = saved(a)
        assertEquals(point, LatLng(c.lat!!, c.lng!!))
    }

    @Test
    fun formRefusesBadInputAndKeepsItOnServerError() {
        val a = open("99")
        // Each row breaks one rule while the earlier fields pass, so the toasts show the order of
        // checks: name, email, mobile, then the missing fix.
        for ((fields, error) in listOf(
            listOf(" Az ", "", "") to R.string.name_error,
            listOf("Azadi", "azadi@shop", "") to R.string.email_error,
            listOf("Azadi", "azadi@example.com", "call me") to R.string.mobile_error,
            listOf("Azadi", "", "0750 111 2233") to R.string.cannot_get_location,
        )) {
            save(a, fields[0], fields[1], fields[2])
            assertEquals(a.getString(error), ShadowToast.getTextOfLatestToast())
        }
        TestApp.fix(36.2, 44.0)
        save(a, "Azadi")
        // Seller "99" passes every form check but the server refuses it, so only try_again appears
        // and nothing opens.
        TestApp.waitFor { ShadowToast.getTextOfLatestToast() == a.getString(R.string.try_again) }
        assertNull(shadowOf(a).peekNextStartedActivity())

        // Back asks first: cancel keeps the form open, and confirm finishes it.
        a.onBackPressed()
        sheet(a, R.id.cancelCV)
        assertFalse(a.isFinishing)
        a.onBackPressed()
        sheet(a, R.id.confirmCV)
        assertTrue(a.isFinishing)
    }

    @Test
    fun deniedLocationOffersRetryOrCloses() {
        TestApp.login()
        for (type in listOf(AddCustomerActivity::class.java, ChooseFromMapsActivity::class.java)) {
            val a = Robolectric.buildActivity(type).setup().get()
            // Confirm asks again, so the second request differs from the first; cancel then closes
            // the screen.
            val asked = TestApp.deny(a)
            sheet(a, R.id.confirmCV)
            assertNotSame(asked, TestApp.deny(a))
            sheet(a, R.id.cancelCV)
            assertTrue(a.isFinishing)
        }
    }
}
