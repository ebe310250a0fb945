package com.jallelia.taqwatv

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import kotlin.system.exitProcess

/**
 * The start, not a test (its name keeps it out of `mvn test`): Robolectric is this app's Android
 * host here. It launches MainActivity from the manifest's launcher entry, lets the app run in real
 * time for the seconds given (default 3), idling the main looper so the app's own tick runs, then
 * prints each TextView on the screen as "id: text".
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun run() {
        val activity = launch()
        repeat(System.getProperty("seconds", "3").toInt() * 10) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
        views(activity.findViewById(android.R.id.content)).filterIsInstance<TextView>().filter { it.id != View.NO_ID }
                .forEach { println("${it.resources.getResourceEntryName(it.id)}: ${it.text}") }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("seconds", args.firstOrNull() ?: "3")
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }

        /** Starts the activity that the manifest's MAIN/LAUNCHER entry names. */
        fun launch(): Activity {
            val app = RuntimeEnvironment.getApplication()
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
            val info = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
            @Suppress("UNCHECKED_CAST")
            return start(Class.forName(info.name) as Class<Activity>, intent.setClassName(info.packageName, info.name))
        }

        /**
         * The host's part: tells Robolectric's media player about the app's raw sounds (it decodes
         * nothing), then starts the activity.
         */
        fun <T : Activity> start(activity: Class<T>, intent: Intent? = null): T {
            for (sound in intArrayOf(R.raw.alarm, R.raw.ding)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.jallelia.taqwatv/$sound"),
                        ShadowMediaPlayer.MediaInfo(300, 0))
            }
            return Robolectric.buildActivity(activity, intent).setup().get()
        }

        /** Waits for the app's own once-a-second tick to run on the main looper, and says when. */
        fun tick(activity: Activity): Long {
            val clock = activity.findViewById<TextView>(R.id.tampilJam)
            val before = clock.text.toString()
            while (clock.text.toString() == before) {
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idle()
            }
            return System.currentTimeMillis()
        }

        fun store(vararg files: Pair<String, String>) = files.forEach { (name, text) ->
            RuntimeEnvironment.getApplication().openFileOutput(name, 0).use { it.write(text.toByteArray()) }
        }

        fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

        /** The eight prayer times of a fresh main screen after one tick, in minutes of the day. */
        fun times(): List<Int> {
            val activity = launch()
            tick(activity)
            return listOf(R.id.jadwalimsyak, R.id.jadwalshubuh, R.id.jadwalsyuruq, R.id.jadwaldhuha, R.id.jadwaldzuhur,
                    R.id.jadwalashar, R.id.jadwalmaghrib, R.id.jadwalisya)
                    .map { id -> text(activity, id).split(" : ").let { (h, m) -> h.toInt() * 60 + m.toInt() } }
        }

        /** The tick threads of the MainActivity screens now running. */
        fun ticks() = Thread.getAllStackTraces().keys.filter { it.javaClass.enclosingClass == MainActivity::class.java }

        /** Each MainActivity ticks until it is destroyed: tests that launch one end its tick. */
        fun stopTicks() = ticks().forEach { it.interrupt() }

        fun views(view: View): List<View> =
                listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else listOf()
    }
}
