package org.selnerel.app

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** MainActivity started under Robolectric as the launcher, or a link, starts it. */
fun launch(i: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) =
    Robolectric.buildActivity(MainActivity::class.java, i).setup()

val Activity.web get() =
    (findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as WebView

/** Runs the service that the activity started, as the system does. */
fun startService(a: Activity) = Robolectric.buildService(
    PlayerService::class.java, shadowOf(a.application).nextStartedService).create().startCommand(0, 1)
