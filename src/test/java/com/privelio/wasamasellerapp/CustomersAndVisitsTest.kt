/*
 * Exercises the customer list, its search, the customer details screen and the new-visit sheet
 * against TestApp's backend, with seller 1 logged in before each test. Customers come straight
 * from the API for TestApp.day. Screens are opened with a customer as the "item" extra and read
 * through hand-bound list rows. Location fixes are placed by metres north of the first customer's
 * shop, and image picks are served from an in-memory PNG.
 */
package com.privelio.wasamasellerapp

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.drawable.BitmapDrawable
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.privelio.wasamasellerapp.BaseAPI.ApiInterface
import com.privelio.wasamasellerapp.bottomDialogs.ConfirmBottomFragment
import com.privelio.wasamasellerapp.bottomDialogs.LoadingBottomFragment
import com.privelio.wasamasellerapp.bottomDialogs.NewVisitBottomFragment
import com.privelio.wasamasellerapp.models.CustomerModel
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class CustomersAndVisitsTest {
    @Before
    fun setUp() {
        TestApp.reset()
        TestApp.login()
    }

    /**
     * The first customer's position; its details marker must sit here, and visit fixes are
     * measured from it.
     */
    private val shop = LatLng(36.1910, 44.0090)
    /**
     * Moves the main looper's clock forward by ms and runs whatever falls due; 0 runs only what is
     * due now.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun View.click(id: Int) = findViewById<View>(id).performClick()
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * One flag per id, in the given order, so several views are checked with one list comparison.
     */
    private fun View.shown(vararg ids: Int) = ids.map { findViewById<View>(it).visibility == View.VISIBLE }

    /**
     * Builds every row by hand with view type 0 and binds it to its position, so all rows can be
     * read whatever the list has laid out.
     */
    @Suppress("UNCHECKED_CAST")
    private fun rows(list: RecyclerView) = (list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).let { a ->
        (0 until a.itemCount).map { a.createViewHolder(list, 0).also { h -> a.bindViewHolder(h, it) }.itemView }
    }

    /**
     * The screen counts as ready once the list has an adapter or the empty-state noTV shows;
     * customer may be null.
     */
    private fun <T : Activity> open(type: Class<T>, list: Int, customer: CustomerModel? = null) =
        Robolectric.buildActivity(type, Intent(TestApp.context, type).putExtra("item", customer)).setup()
            .also { c -> TestApp.waitFor { c.get().findViewById<RecyclerView>(list).adapter != null || c.get().window.decorView.shown(R.id.noTV)[0] } }

    private fun screen(customer: CustomerModel = customers()[0]) = open(CustomerDetailsActivity::class.java, R.id.visitsRV, customer)

    private fun details(customer: CustomerModel = customers()[0]) = screen(customer).get()

    /**
     * Calls the API synchronously on the test thread; each !! makes a missing body, task list or
     * customer fail the test at once.
     */
    private fun customers() =
        ApiInterface.getApiInterface().getTasks(TestApp.day, "1").execute().body()!!.tasks!!.map { it.customer!! }

    private fun markers(a: Activity) = TestApp.markers(a).map { (it.tag as Marker).position }

    /** A location fix the given metres north of the shop, at the given second. */
    private fun fix(north: Double, second: Long) = TestApp.fix(shop.latitude + north / 111_195, shop.longitude, second)

    /**
     * Null when no visit sheet is attached.
     */
    private fun sheet(a: CustomerDetailsActivity) =
        a.supportFragmentManager.fragments.filterIsInstance<NewVisitBottomFragment>().singleOrNull()

    /** Starts a visit 45 m from the first customer, on the given details screen (opened with location granted) or a new one. */
    private fun startVisit(opened: ActivityController<CustomerDetailsActivity>? = null): Pair<CustomerDetailsActivity, NewVisitBottomFragment> {
        // Granted before the screen opens; the fix 45 m north lies inside the 50 m limit, so the
        // start button opens the sheet.
        TestApp.grantLocation()
        val activity = opened?.get() ?: details()
        fix(45.0, 1)
        activity.window.decorView.click(R.id.startCV)
        // The sheet counts as ready only once its view exists.
        TestApp.waitFor { sheet(activity)?.view != null }
        return activity to sheet(activity)!!
    }

    /** A 3x2 PNG as a gallery hands it over. */
    private fun png() = Uri.parse("content://gallery/images/7").also { uri ->
        val bytes = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(3, 2, 1), "png", it) }.toByteArray()
        // Each read gets a new stream over the same bytes, so the image can be opened more than
        // once.
        shadowOf(TestApp.context.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
    }

    @Test
    fun customersOfTodaysTasksAreListedAndOpenTheirDetails() {
        val activity = open(CustomersActivity::class.java, R.id.customersRV).get()
        val rows = rows(activity.findViewById(R.id.customersRV))
        // Rows keep the order of the day's tasks, and the second row shows the customer's address
        // in nameTV.
        assertEquals(listOf("Nishtiman Market", "Baban Pharmacy", "Zagros Bakery"), rows.map { it.text(R.id.titleTV) })
        assertEquals("Sami Abdulrahman Road, Erbil", rows[1].text(R.id.nameTV))
        // A row click starts the details screen with that customer as "item".
        rows[1].performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(CustomerDetailsActivity::class.java.name, next.component!!.className)
        assertEquals("Baban Pharmacy", (next.getSerializableExtra("item") as CustomerModel).name)
    }

    @Test
    fun searchMatchesNameOrAddressInAnyCaseAndBackClearsIt() {
        val activity = open(CustomersActivity::class.java, R.id.customersRV).get()
        val search = activity.findViewById<TextView>(R.id.searchET)
        fun shown() = if (activity.window.decorView.shown(R.id.noTV)[0]) emptyList()
            else rows(activity.findViewById(R.id.customersRV)).map { it.text(R.id.titleTV) }
        fun find(query: String) = search.setText(query).let { shown() }
        // Names and addresses match in any case: "ERBIL" finds the two customers whose addresses
        // hold Erbil, and a search with no match shows noTV, read here as an empty list.
        assertEquals(listOf("Zagros Bakery"), find("bakery"))
        assertEquals(listOf("Zagros Bakery"), find("BAKERY"))
        assertEquals(listOf("Nishtiman Market", "Baban Pharmacy"), find("ERBIL"))
        assertEquals(emptyList<String>(), find("nobody"))
        // Back first clears a search instead of closing the screen, and all three customers
        // return.
        activity.onBackPressed()
        assertEquals("", search.text.toString())
        assertFalse(activity.isFinishing)
        assertEquals(3, shown().size)
    }

    @Test
    fun detailsShowTheCustomerContactsVisitsAndMarker() {
        TestApp.grantLocation()
        val (nishtiman, _, zagros) = customers()
        val activity = details(nishtiman)
        val view = activity.window.decorView
        assertEquals(listOf("Nishtiman Market", "Hemin Omar", "07501112233", "nishtiman@example.com", "100m Street, Erbil"),
            listOf(R.id.titleTV, R.id.nameTV, R.id.mobileTV, R.id.emailTV, R.id.addressTV).map { view.text(it) })
        val fields = intArrayOf(R.id.mobileCV, R.id.whatsAppIV, R.id.smsTV, R.id.emailCV, R.id.addressCV, R.id.telegramIV)
        // All six contact views show for this customer.
        assertEquals(List(6) { true }, view.shown(*fields))
        assertEquals(listOf(shop), markers(activity))
        // One earlier visit, with its date-time, duration, type name and note.
        val row = rows(activity.findViewById(R.id.visitsRV)).single()
        assertEquals(listOf("${TestApp.day} 09:30:00", "00:22:15", "Get", "Invoice collected"),
            listOf(R.id.dateTimeTV, R.id.durationTV, R.id.typeTV, R.id.notesTV).map { row.text(it) })

        // A chooser is unwrapped through EXTRA_INTENT, so the inner action and data are compared.
        fun started(id: Int) = view.click(id).let { shadowOf(activity).nextStartedActivity }
            .let { it.getParcelableExtra(Intent.EXTRA_INTENT) ?: it }.let { "${it.action} ${it.data}" }
        assertEquals("${Intent.ACTION_DIAL} tel:07501112233", started(R.id.mobileLL))
        assertEquals("${Intent.ACTION_VIEW} mailto:?to=nishtiman@example.com&subject=${activity.getString(R.string.app_name)}",
            started(R.id.emailLL))
        assertEquals("${Intent.ACTION_VIEW} smsto:07501112233", started(R.id.smsTV))
        // The telegram button opens an SMS to the customer's telegram number.
        assertEquals("${Intent.ACTION_VIEW} smsto:07509990011", started(R.id.telegramIV))
        view.click(R.id.whatsAppIV)
        assertEquals("WhatsApp not installed!", ShadowToast.getTextOfLatestToast())

        // Only mobile is emptied, yet all six contact views hide.
        assertEquals(List(6) { false }, details(zagros.copy(mobile = "")).window.decorView.shown(*fields))
    }

    @Test
    fun visitStartsOnlyWithinFiftyMetresOfTheCustomer() {
        TestApp.grantLocation()
        val activity = details()
        // No fix at all, and a fix 55 m south, both end in invalid_location; toasts are reset each
        // round so a stale toast cannot pass.
        for (north in listOf(null, -55.0)) {
            ShadowToast.reset()
            north?.let { fix(it, 1) }
            activity.window.decorView.click(R.id.startCV)
            assertEquals(activity.getString(R.string.invalid_location), ShadowToast.getTextOfLatestToast())
        }
        // A fix 45 m north, given a later second, is accepted and the visit sheet opens.
        fix(45.0, 5)
        activity.window.decorView.click(R.id.startCV)
        TestApp.waitFor { sheet(activity) != null }
    }

    @Test
    fun newVisitIsTimedSavedWithTypeNoteAndImageAndListed() {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val (activity, sheet) = startVisit()
        val view = sheet.requireView()
        // Both a real second and a second of looper time pass before the timer text is read.
        Thread.sleep(1100)
        idle(1000)
        assertNotEquals("00:00:00", view.text(R.id.timerET))
        view.click(R.id.stopCV)
        // Stopping hides stop and offers save and discard.
        assertEquals(listOf(false, true, true), view.shown(R.id.stopCV, R.id.saveCV, R.id.discardCV))

        view.click(R.id.imageCV)
        // Grants whatever permissions were last asked for, then delivers the granted answer so the
        // image chooser starts.
        shadowOf(activity.application).grantPermissions(*shadowOf(activity).lastRequestedPermission.requestedPermissions)
        TestApp.answer(activity, PERMISSION_GRANTED)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        // The picked image returns through request code 200; once no loading sheet remains in the
        // visit sheet, the image card has replaced the pick button.
        sheet.onActivityResult(200, Activity.RESULT_OK, Intent().setData(png()))
        TestApp.waitFor { sheet.childFragmentManager.fragments.none { it is LoadingBottomFragment } }
        assertEquals(listOf(false, true), view.shown(R.id.imageCV, R.id.visitImageCV))

        // Position 1 of the type spinner is listed as "Get".
        view.findViewById<Spinner>(R.id.typeSP).setSelection(1)
        view.findViewById<TextView>(R.id.noteET).text = "Shelf photo"
        view.click(R.id.saveCV)
        val list = activity.findViewById<RecyclerView>(R.id.visitsRV)
        // Saving closes the sheet, and the list grows from one visit to two.
        TestApp.waitFor { sheet(activity) == null && list.adapter!!.itemCount == 2 }
        val row = rows(list).single { it.text(R.id.notesTV) == "Shelf photo" }
        assertEquals("Get", row.text(R.id.typeTV))
        // The row's image counts as loaded once its bitmap has the PNG's 3 px width; the looper is
        // idled 250 ms per check.
        TestApp.waitFor { idle(250); (row.findViewById<ImageView>(R.id.visitIV).drawable as? BitmapDrawable)?.bitmap?.width == 3 }
    }

    @Test
    fun uploadErrorEmptiesTheImageAndDiscardAsksFirst() {
        val (activity, sheet) = startVisit()
        val view = sheet.requireView()
        shadowOf(activity.application).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        // The upload fails while the server is down, so the pick button returns and the image card
        // hides, with a try_again toast.
        TestApp.whileServerDown {
            sheet.onActivityResult(200, Activity.RESULT_OK, Intent().setData(png()))
            TestApp.waitFor { view.shown(R.id.imageCV, R.id.visitImageCV) == listOf(true, false) }
        }
        assertEquals(activity.getString(R.string.try_again), ShadowToast.getTextOfLatestToast())

        view.click(R.id.stopCV)
        // Discard asks first: cancel leaves the same sheet attached, and confirm removes it.
        for (answer in listOf(R.id.cancelCV, R.id.confirmCV)) {
            assertEquals(sheet, sheet(activity))
            view.click(R.id.discardCV)
            TestApp.waitFor { sheet.childFragmentManager.fragments.any { it is ConfirmBottomFragment } }
            sheet.childFragmentManager.fragments.filterIsInstance<ConfirmBottomFragment>().single().requireView().click(answer)
            idle()
        }
        assertEquals(null, sheet(activity))
    }

    @Test
    fun turningTheScreenDuringAVisitClosesItsSheet() {
        TestApp.grantLocation()
        val screen = screen()
        startVisit(screen)
        // Recreating the screen mid-visit must leave no visit sheet on the new instance.
        screen.recreate()
        idle(2000)
        TestApp.waitFor { sheet(screen.get()) == null }
    }

    @Test
    fun locationAnswerBeforeAnyVisitReachesTheMapAndLeavingStopsUpdates() {
        val screen = screen()
        val activity = screen.get()
        // Before permission no marker shows; the permission answer alone brings the customer's
        // marker.
        assertEquals(emptyList<LatLng>(), markers(activity))
        TestApp.grantLocation()
        TestApp.answer(activity, PERMISSION_GRANTED)
        assertEquals(listOf(shop), markers(activity))
        val locations = shadowOf(TestApp.context.getSystemService(LocationManager::class.java))
        // The activity listens for location while open and is removed as a listener when
        // destroyed.
        assertTrue(activity in locations.locationUpdateListeners)
        screen.destroy()
        assertFalse(activity in locations.locationUpdateListeners)
    }
}
