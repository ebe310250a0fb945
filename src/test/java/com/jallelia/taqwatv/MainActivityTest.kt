/*
 * Robolectric tests that check the main screen against files stored beforehand, the JVM's default
 * zone and the wall clock. Each test writes settings with store before launching, then waits on
 * the app's own once-a-second tick through Start.tick, which idles the main looper until the clock
 * text changes and returns the real time it saw. Private tables and the schedule method are
 * reached by reflection. Tests that move the default zone or start tick threads rely on tearDown
 * to interrupt those threads and put the zone back.
 */
package com.jallelia.taqwatv

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.jallelia.taqwatv.Start.Companion.store
import com.jallelia.taqwatv.Start.Companion.text
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.time.Duration
import java.time.LocalDate
import java.time.YearMonth
import java.time.chrono.HijrahDate
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.Locale
import java.util.SimpleTimeZone
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin
import kotlin.system.measureTimeMillis

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Read when the test instance is built, before any test moves the default zone, so tearDown
     * can restore it.
     */
    private val zone = TimeZone.getDefault()
    /**
     * One day in milliseconds, the modulus for times of day.
     */
    private val day = 86_400_000L

    @After
    fun tearDown() {
        // Launched MainActivity screens keep ticking until destroyed; interrupting their threads
        // keeps one test's ticks from reaching the next.
        Start.stopTicks()
        TimeZone.setDefault(zone)
    }

    /**
     * The cast to ColorDrawable means any other background drawable fails the test with a
     * ClassCastException.
     */
    private fun background(activity: Activity) = (activity.findViewById<View>(R.id.pages).background as ColorDrawable).color

    /** Idles the main looper until the alarm thread has set the background to this colour, at most 30 s. */
    private fun awaitBackground(activity: Activity, color: Int) {
        val end = System.currentTimeMillis() + 30_000
        while (background(activity) != ContextCompat.getColor(app, color) && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            // Sleeping gives the alarm thread real time; idling runs the main-looper work queued
            // meanwhile.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Reached on timeout as well, so a colour never set fails here with both values shown.
        assertEquals(ContextCompat.getColor(app, color), background(activity))
    }

    /**
     * Opens a private MainActivity field for reading and writing by reflection.
     */
    private fun field(name: String) = MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }

    @Test
    fun launcherOpensMainScreen() {
        val activity = Start.launch()
        assertTrue(activity is MainActivity)
        assertNotNull(activity.findViewById<TextView>(R.id.tampilJam))
    }

    @Test
    fun showsStoredMosqueAndAddress() {
        store("masjid.txt" to "Masjid Taqwa", "alamat.txt" to "Jl. Kaliurang 5")
        val activity = Start.launch()
        assertEquals("Masjid Taqwa", text(activity, R.id.DisplayMasjid))
        assertEquals("Jl. Kaliurang 5", text(activity, R.id.DisplayAlamat))
    }

    @Test
    fun tickShowsClockAndBothDates() {
        val activity = Start.launch()
        val at = Start.tick(activity)
        // The clock text H:M:S becomes milliseconds since midnight, compared with the local time
        // of day at the instant the tick was seen; floorMod handles midnight, e.g. seen at local
        // 00:00:00.300 with 23:59:59 shown gives 1,300 ms, within the 2 s allowed.
        val (h, m, s) = text(activity, R.id.tampilJam).split(":").map { it.toInt() }
        val shown = ((h * 60 + m) * 60 + s) * 1000L
        assertTrue(Math.floorMod(at + zone.getOffset(at) - shown, day) < 2000)

        // Indonesian day and month names with two spaces after the comma, as the screen writes
        // them; the screen names Sunday Ahad where the locale gives Minggu.
        val gregorian = SimpleDateFormat("EEEE,  d MMMM yyyy", Locale("in", "ID")).format(Date(at))
        assertEquals(gregorian.replace("Minggu", "Ahad"), text(activity, R.id.tampilTanggal_g))

        val months = listOf("Muharram", "Safar", "Rabiul Awal", "Rabiul Akhir", "Jamadil Awal", "Jamadil Akhir",
                "Rejab", "Syaaban", "Ramadhan", "Syawal", "Zulkaedah", "Zulhijjah")
        // The Hijri text is day, month name and year; the month name's index in the list above
        // gives the month number.
        val hijri = Regex("(\\d+) (.+) (\\d+)").matchEntire(text(activity, R.id.tampilTanggal_h))!!.groupValues
        // Counting days forward from the 1st lets a day past the month's length in HijrahDate roll
        // over instead of throwing.
        val date = LocalDate.from(HijrahDate.of(hijri[3].toInt(), months.indexOf(hijri[2]) + 1, 1)
                .plus(hijri[1].toLong() - 1, ChronoUnit.DAYS))
        // The arithmetic calendar may stand a day or two from the observed one.
        assertTrue(Math.abs(ChronoUnit.DAYS.between(LocalDate.now(), date)) <= 2)
    }

    @Test
    fun prayerTimesFollowStoredPlaceAndZone() {
        // In the order Start.times reads them, index 0 is imsyak, 1 shubuh and 4 dzuhur; imsyak
        // must sit exactly ten minutes before shubuh.
        store("lintang.txt" to "-6.1", "bujur.txt" to "106.49", "waktu.txt" to "0")
        val wib = Start.times()
        assertEquals(wib[1] - 10, wib[0])
        assertEquals(wib, wib.sorted())
        // Dzuhur in minutes of the day, from 11:30 to 12:10.
        assertTrue(wib[4] in 11 * 60 + 30..12 * 60 + 10)
        // Raising the zone setting by one, place unchanged, must move every time exactly 60
        // minutes later.
        store("waktu.txt" to "1")
        assertEquals(wib.map { it + 60 }, Start.times())
    }

    @Test
    fun hourAngleTakesLatitudeInDegreesAndMinutes() {
        // Read as 6 degrees 30 minutes south, -6.5 degrees rather than -6.3, which the expected
        // value below uses.
        store("lintang.txt" to "-6.30")
        val activity = Start.launch()
        // Declination and the sine of an altitude of -18 degrees are set directly before the
        // private schedule step runs; it replaces sudut with the hour angle in hours, the acos
        // result in degrees over 15.
        field("dataDeklinasi").set(activity, -23f)
        field("sudut").set(activity, sin(Math.toRadians(-18.0)))
        MainActivity::class.java.getDeclaredMethod("hitungJadwal").apply { isAccessible = true }.invoke(activity)
        val (lat, dec) = Math.toRadians(-6.5) to Math.toRadians(-23.0)
        val expected = Math.toDegrees(acos((sin(Math.toRadians(-18.0)) - sin(lat) * sin(dec)) / (cos(lat) * cos(dec)))) / 15
        assertEquals(expected, field("sudut").get(activity) as Double, 1e-4)
    }

    @Test
    fun solarTablesChangeSmoothlyFromDayToDay() {
        val activity = Start.launch()
        val months = listOf("Januari", "Februari", "Maret", "April", "Mei", "Juni", "Juli", "Agustus", "September",
                "Oktober", "November", "Desember")
        // Joins the twelve arrays named table plus month, cut to 2023's month lengths, into one
        // 365-day list of Floats.
        fun year(table: String) = months.flatMapIndexed { i, month ->
            (field(table + month).get(activity) as Array<*>).take(YearMonth.of(2023, i + 1).lengthOfMonth()).map { it as Float }
        }
        val declination = year("d")
        // Stored as minutes.seconds, so 3.45 is 3*60+45 = 225 s, and -3.45 gives -225 s because
        // both parts keep the sign.
        val equation = year("e").map { val m = it.toInt(); m * 60 + Math.round((it - m) * 100) } // menit.detik in seconds
        // Each day is compared with the one before, across month ends too, such as 31 January to 1
        // February.
        for (day in 1 until 365) {
            assertTrue("declination, day ${day + 1}", abs(declination[day] - declination[day - 1]) < 0.41)
            assertTrue("equation of time, day ${day + 1}", abs(equation[day] - equation[day - 1]) <= 30)
        }
    }

    @Test
    fun defaultsWhenNothingOrNothingButBlanksIsStored() {
        // Times with no files stored; blank files and the values -7.808, 110.2467 and zone 0 must
        // each give these same times.
        val defaults = Start.times()
        store("lintang.txt" to "", "bujur.txt" to "", "waktu.txt" to "")
        assertEquals(defaults, Start.times())
        store("lintang.txt" to "-7.808", "bujur.txt" to "110.2467", "waktu.txt" to "0")
        assertEquals(defaults, Start.times())
    }

    /**
     * Sets the JVM's zone so that the clock reaches Dzuhur's minute between two ticks, and lets
     * the tick at its second 0 run; the start alarm sounds on another thread, so that tick is quick.
     */
    private fun reachDzuhur(activity: Activity = Start.launch()): Activity {
        // The Dzuhur entry "HH : MM" as milliseconds since midnight.
        fun dzuhur() = text(activity, R.id.jadwaldzuhur).split(" : ").let { (h, m) -> (h.toInt() * 60 + m.toInt()) * 60_000L }
        // Picks a fixed zone offset so the local time at instant at equals local; shifting by half
        // a day keeps the offset from -12 h up to +12 h, e.g. local 12:00 at 05:00 UTC gives +7 h.
        fun clock(local: Long, at: Long) =
                TimeZone.setDefault(SimpleTimeZone(((local - at + day / 2).mod(day) - day / 2).toInt(), "test"))
        var at = Start.tick(activity)
        clock(dzuhur() - 60_000, at) // the next tick computes the times of that zone's date
        at = Start.tick(activity)
        // With Dzuhur's second 0 placed 1.5 s after the last tick, the next tick shows the second
        // before it and the timed tick lands on second 0.
        clock(dzuhur(), at + 1500)
        Start.tick(activity)
        assertTrue(measureTimeMillis { Start.tick(activity) } < 5000)
        return activity
    }

    @Test
    fun iqomahCountsStoredMinutesDownOnBlack() {
        // Two iqomah minutes for Dzuhur, written before the launch inside reachDzuhur reads them.
        store("iDzuhur.txt" to "2")
        val activity = reachDzuhur()
        awaitBackground(activity, R.color.BLACK)
        // From here the countdown runs on the looper's clock, which idleFor moves forward without
        // real waiting.
        val looper = shadowOf(Looper.getMainLooper())
        fun left() = text(activity, R.id.countDownTimerTextView).split(":").let { (m, s) -> m.toInt() * 60 + s.toInt() }
        looper.idle()
        assertTrue(left() in 119..120)
        looper.idleFor(Duration.ofSeconds(65))
        assertTrue(left() in 54..55)
        looper.idleFor(Duration.ofMinutes(1))
        // Past 120 s the countdown has ended and cleared its text.
        assertEquals("", text(activity, R.id.countDownTimerTextView))
        awaitBackground(activity, R.color.transparants)
    }

    @Test
    fun emptyIqomahFileGivesZeroLengthCountdown() {
        store("iDzuhur.txt" to "")
        val activity = Start.launch()
        // Preset text that only the countdown would clear, so an empty result shows it ran and
        // ended.
        activity.findViewById<TextView>(R.id.countDownTimerTextView).text = "--:--"
        reachDzuhur(activity)
        shadowOf(Looper.getMainLooper()).idle()
        // The countdown's end clears the text at once; the exit alarm follows the start alarm.
        assertEquals("", text(activity, R.id.countDownTimerTextView))
        awaitBackground(activity, R.color.BLACK)
        awaitBackground(activity, R.color.transparants)
    }

    @Test
    fun pengaturanButtonStartsSetting() {
        val activity = Start.launch()
        // The screen must hold exactly one Button; single() fails otherwise.
        val button = Start.views(activity.findViewById(android.R.id.content)).filterIsInstance<Button>().single()
        button.performClick()
        // Robolectric records the started intent instead of running Setting.
        assertEquals(Setting::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun destroyEndsTheTick() {
        // Threads already alive, so only the one this screen starts is picked out below.
        val before = Start.ticks()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val tick = (Start.ticks() - before.toSet()).single()
        main.destroy()
        // Destroying must stop the thread within three seconds.
        tick.join(3000)
        assertFalse(tick.isAlive)
    }
}
