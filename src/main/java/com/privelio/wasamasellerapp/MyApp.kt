/*
 * Application class that inherits multidex support and adds nothing of its own.
 */
package com.privelio.wasamasellerapp

import androidx.multidex.MultiDexApplication

class MyApp: MultiDexApplication() {
}
