/*
 * A singleton of app-wide helpers with nested groups for image loading, activity restarts, contact
 * intents, date and time text, a date picker and keyboard control. The date helpers form a chain:
 * FormatDateTime turns server timestamps into "yyyy/MM/dd HH:mm:ss" text, and calculateDuration
 * parses that text. getCurrentDate and getCurrentTime emit the two halves of the same pattern. No
 * state is kept between calls, and each helper takes the Context or view it works on.
 */
package com.privelio.wasamasellerapp

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.privelio.wasamasellerapp.BaseAPI.ApiInterface
import com.squareup.picasso.Picasso
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs

object Statics {

    const val MAP_ZOOM = 18f

    /**
     * Request codes that let a result handler tell an image pick apart from a location choice, so
     * the two values must stay distinct.
     */
    const val IMAGE_PICK_REQUEST = 200
    const val CHOOSE_LOCATION = 201

    //Image helpers

    object Photo {
        /**
         * Builds an ACTION_GET_CONTENT intent filtered to any image type but does not launch it,
         * so the caller starts it and handles the returned URI.
         */
        fun selectImageIntent(): Intent {
            val i = Intent()
            i.type = "image/*"
            i.action = Intent.ACTION_GET_CONTENT
            return i
        }
    }

    /**
     * The url is a path appended to ApiInterface.BASE_IMAGES, and the store drawable shows until
     * the download finishes. Only exceptions thrown by the Picasso call itself are caught, and
     * those hide the view.
     */
    fun loadImage(url: String?, imageView: ImageView) {
        Log.e("image_url", url.toString())
        try {
            Picasso.get()
                .load("${ApiInterface.BASE_IMAGES}$url")
                .placeholder(R.drawable.store)
                .into(imageView)
        } catch (ex: java.lang.Exception) {
            imageView.visibility = View.GONE
        }
    }

    fun startTopActivity(context: Context, activityClass: Class<*>) {
        context.startActivity(
            getTopIntent(context, activityClass)
        )
    }

    /**
     * NEW_TASK with CLEAR_TASK empties the existing task, so the target becomes the only activity.
     * NEW_TASK also lets a non-activity Context start it.
     */
    fun getTopIntent(context: Context, activityClass: Class<*>) = Intent(
        context, activityClass)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * Expects a 'T' between the date and time, with optional fractional seconds after a dot.
     * getDate swaps dashes for slashes and getTime drops the fraction. If the input has no 'T',
     * getTime throws IndexOutOfBoundsException.
     */
    object FormatDateTime {
        fun getDateTime(dateTime: String) = "${getDate(dateTime)} ${getTime(dateTime)}"
        fun getDate(dateTime: String) = dateTime.split('T')[0].replace('-', '/')
        fun getTime(dateTime: String) = dateTime.split('T')[1].split('.')[0]
    }

    object Time {
        const val SECOND = 1000L
        const val MINUTE = SECOND * 60
        const val HOUR = MINUTE * 60
        const val DAY = HOUR * 24
    }

    fun calculateDuration(startDateTime: String, endDateTime: String): String {
        val format = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US)
        val start = format.parse(startDateTime)!!
        val end = format.parse(endDateTime)!!
        // abs makes the argument order irrelevant. The remainder by DAY keeps results below
        // 24:00:00, so a 25-hour gap of 90,000,000 ms prints 01:00:00.
        val diff = abs(end.time - start.time) % Statics.Time.DAY
        // For example, a diff of 3,725,000 ms gives 1 hour, 2 minutes and 5 seconds, printed as
        // 01:02:05.
        val hour = (diff / Statics.Time.HOUR).toString().padStart(2, '0')
        val minute = (diff % Statics.Time.HOUR / Statics.Time.MINUTE).toString().padStart(2, '0')
        val second = (diff % Statics.Time.MINUTE / Statics.Time.SECOND).toString().padStart(2, '0')
        return "$hour:$minute:$second"
    }

    fun getCurrentDate() = SimpleDateFormat("yyyy/MM/dd", Locale.US).format(Date())
    fun getCurrentTime() = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())

    //Date
    fun getDate(context: Context?, date: (String) -> Unit) {
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        val monthOfYear = calendar.get(Calendar.MONTH)
        val dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)
        // context!! throws NullPointerException when the context is null. The dialog opens on
        // today's date. The listener adds 1 because Calendar months start at 0, then pads each
        // field, so month index 2 with day 5 ends in /03/05.
        DatePickerDialog(
            context!!,
            DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                date("${year.toString().padStart(4, '0')}/" +
                        "${(monthOfYear + 1).toString().padStart(2, '0')}/" +
                        dayOfMonth.toString().padStart(2, '0')
                )
            }, year, monthOfYear, dayOfMonth
        ).show()
    }

    object Keyboard {

        //~ Hide the keyboard
        fun hideKeyboard(activity: AppCompatActivity) {
            val imm: InputMethodManager = activity.getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE) as InputMethodManager
            // When no view has focus, a new View stands in so the call still has a token to read.
            imm.hideSoftInputFromWindow((activity.currentFocus ?: View(activity)).windowToken, 0)
        }

        //~ Show keyboard
        fun showKeyboard(activity: AppCompatActivity, editText: EditText) {
            editText.requestFocus()
            val imm: InputMethodManager = activity.getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
        }

    }

    //Direct sending
    object SendTo {
        fun whatsapp(context: Context, number: String) {
            // The number is prefixed with +964 unless it already starts with it, so both short and
            // full forms are accepted.
            val url = "https://api.whatsapp.com/send?phone=" +
                    if (number.startsWith("+964")) number else "+964$number"

            //if no whatsapp found
            try {
                val pm = context.packageManager
                // Throws NameNotFoundException when the com.whatsapp package is absent. The catch
                // shows the same toast as an unresolved intent.
                pm.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES)
                val sendIntent = Intent(Intent.ACTION_VIEW)
                sendIntent.setPackage("com.whatsapp")
                sendIntent.data = Uri.parse(url)
                if (sendIntent.resolveActivity(context.packageManager) != null) {
                    context.startActivity(sendIntent)
                } else {
                    Toast.makeText(context, "WhatsApp not installed!", Toast.LENGTH_SHORT).show()
                }
            } catch (e: PackageManager.NameNotFoundException) {
                Toast.makeText(context, "WhatsApp not installed!", Toast.LENGTH_SHORT).show()
            }

        }

        fun telegram(context: Context, number: String) {
            val smsIntent = Intent(Intent.ACTION_VIEW, Uri.parse("smsto:" + number))
            context.startActivity(smsIntent)
        }

        fun sms(context: Context, number: String) {
            val smsIntent = Intent(Intent.ACTION_VIEW, Uri.parse("smsto:" + number))
            context.startActivity(smsIntent)
        }
    }

    fun makeCall(context: Context, phone: String?) {
        // ACTION_DIAL only fills in the dialer and waits for the user, so no call permission is
        // needed.
        context.startActivity(Intent.createChooser(
            Intent(Intent.ACTION_DIAL)
                .setData(Uri.parse("tel:" + phone)), context.getString(R.string.make_call)))
    }

    fun sendEmail(context: Context, email: String?, subject: String? = context.getString(R.string.app_name)) {
        // The address and subject go into the mailto URI as given, and the subject defaults to the
        // app name.
        context.startActivity(Intent.createChooser(Intent(Intent.ACTION_VIEW)
            .setData(Uri.parse("mailto:?to=$email&subject=$subject")), context.getString(R.string.send_email)))
    }

    /**
     * Maps each Arabic-Indic digit to its ASCII digit and leaves all other characters unchanged,
     * so "١٢٣" becomes "123".
     */
    fun replaceArabicNumbers(text: String) = text
        .replace('٠','0')
        .replace('١','1')
        .replace("٢","2")
        .replace("٣","3")
        .replace("٤","4")
        .replace("٥","5")
        .replace("٦","6")
        .replace("٧","7")
        .replace("٨","8")
        .replace("٩","9")

}
