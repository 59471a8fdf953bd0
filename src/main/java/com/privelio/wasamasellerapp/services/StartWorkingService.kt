/*
 * Records one working period with a started, unbound service: the start date-time is taken in
 * onCreate and the end in onDestroy, and destruction opens the working-time form with both.
 */
package com.privelio.wasamasellerapp.services

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.privelio.wasamasellerapp.AddWorkingActivity
import com.privelio.wasamasellerapp.Statics

/**
 * Runs while the seller is working. It notes when work started and, once stopped, opens
 * AddWorkingActivity with the start and end date-times so the working time can be saved.
 */
class StartWorkingService : Service() {
    companion object {
        // Set by MainActivity when it starts or stops this service; its cards follow it.
        var isRunning = false
    }

    private var start = ""

    override fun onCreate() {
        super.onCreate()
        // Taken at creation, so start is the moment the service came up, not the moment of a later
        // start command.
        start = Statics.getCurrentDate() + " " + Statics.getCurrentTime()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        // A service is not an activity context, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        startActivity(
            Intent(this, AddWorkingActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("start", start)
                .putExtra("end", Statics.getCurrentDate() + " " + Statics.getCurrentTime())
        )
    }
}
