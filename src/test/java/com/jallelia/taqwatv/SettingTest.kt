/*
 * Robolectric tests of the settings screen, which saves fields to files in the app's files
 * directory and shows the stored values in labels. Each test types into an EditText and presses
 * the button laid out right after it, then checks the file, whether the field was cleared or kept,
 * and the label. Some tests then launch the main screen to see it read the same files, so tearDown
 * stops its tick threads.
 */
package com.jallelia.taqwatv

import android.content.Intent
import android.view.ViewGroup
import android.widget.EditText
import com.jallelia.taqwatv.Start.Companion.store
import com.jallelia.taqwatv.Start.Companion.text
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance per test, so each test gets a fresh Setting screen, opened
     * before that test's own store calls.
     */
    private val setting = Start.start(Setting::class.java)

    @After
    fun tearDown() = Start.stopTicks()

    /**
     * Reads a file back from the app's private files, where the screen saves.
     */
    private fun read(name: String) = app.openFileInput(name).bufferedReader().readText()

    private fun type(field: Int, value: String) = setting.findViewById<EditText>(field).setText(value)

    /** Clicks the button that follows a field in the layout. */
    private fun clickAfter(field: Int) {
        val edit = setting.findViewById<EditText>(field)
        val form = edit.parent as ViewGroup
        // Depends on the button sitting directly after the field in the same parent.
        form.getChildAt(form.indexOfChild(edit) + 1).performClick()
    }

    private fun save(field: Int, value: String) {
        type(field, value)
        clickAfter(field)
    }

    @Test
    fun opensShowingStoredValues() {
        // Stored before a second screen opens, since the shared one has already read its files.
        store("masjid.txt" to "Masjid Taqwa", "lintang.txt" to "-6.1", "iShubuh.txt" to "10")
        val opened = Start.start(Setting::class.java)
        assertEquals("Masjid Taqwa", text(opened, R.id.textMasjid))
        // No address was stored, and the screen shows the text null.
        assertEquals("null", text(opened, R.id.textAlamat))
        assertEquals("Lintang : -6.1", text(opened, R.id.textLintang))
        // The label keeps a trailing space.
        assertEquals("Shubuh: 10 Menit ", text(opened, R.id.textIqomahShubuh))
    }

    @Test
    fun savesMosqueNameAndAddressForTheMainScreen() {
        save(R.id.editMasjid, "Masjid Al-Ikhlas")
        save(R.id.editAlamat, "Jl. Malioboro 1")
        assertEquals("Masjid Al-Ikhlas", read("masjid.txt"))
        assertEquals("Jl. Malioboro 1", read("alamat.txt"))
        // Saving clears the field while its label takes the new value.
        assertEquals("", text(setting, R.id.editMasjid))
        assertEquals("", text(setting, R.id.editAlamat))
        assertEquals("Masjid Al-Ikhlas", text(setting, R.id.textMasjid))
        assertEquals("Jl. Malioboro 1", text(setting, R.id.textAlamat))
        // A main screen started afterwards reads the same files.
        val main = Start.launch()
        assertEquals("Masjid Al-Ikhlas", text(main, R.id.DisplayMasjid))
        assertEquals("Jl. Malioboro 1", text(main, R.id.DisplayAlamat))
    }

    @Test
    fun savedLocationMovesTheMainScreensTimes() {
        val before = Start.times()
        save(R.id.editLintang, "7.808")
        save(R.id.editBujur, "95.2467")
        save(R.id.editWaktu, "1")
        assertEquals("Lintang : 7.808", text(setting, R.id.textLintang))
        assertEquals("Bujur : 95.2467", text(setting, R.id.textBujur))
        assertEquals("Waktu Lokal : 1", text(setting, R.id.textWaktu))
        // 15 degrees west and one zone east put noon two hours later; the northern latitude moves the rest.
        val after = Start.times()
        // Dzuhur, index 4, moves exactly two hours; the northern latitude moves the other times by
        // other amounts.
        assertEquals(before[4] + 120, after[4])
        assertNotEquals(before.map { it + 120 }, after)
    }

    @Test
    fun savesRunningTextAndKeepsTheField() {
        save(R.id.editTeks, "Selamat datang")
        assertEquals("Selamat datang", read("teks.txt"))
        // Unlike the other fields, the running-text field keeps what was typed.
        assertEquals("Selamat datang", text(setting, R.id.editTeks))
        assertEquals("Selamat datang", text(setting, R.id.textTeks))
    }

    @Test
    fun iqomahButtonSavesAllFiveMinutes() {
        type(R.id.editIqomahShubuh, "10")
        type(R.id.editIqomahDzuhur, "5")
        type(R.id.editIqomahAshar, "6")
        type(R.id.editIqomahMaghrib, "7")
        type(R.id.editIqomahIsya, "8")
        // The one button after the Isya field saves all five iqomah fields.
        clickAfter(R.id.editIqomahIsya)
        assertEquals("Shubuh: 10 Menit ", text(setting, R.id.textIqomahShubuh))
        assertEquals("Dzuhur: 5 Menit ", text(setting, R.id.textIqomahDzuhur))
        assertEquals("Ashar: 6 Menit ", text(setting, R.id.textIqomahAshar))
        assertEquals("Maghrib: 7 Menit ", text(setting, R.id.textIqomahMaghrib))
        assertEquals("Isya: 8 Menit ", text(setting, R.id.textIqomahIsya))
        // The file holds only the typed number, without the label's words.
        assertEquals("5", read("iDzuhur.txt"))
        // Typed iqomah fields are cleared after saving.
        assertEquals("", text(setting, R.id.editIqomahShubuh))
    }

    @Test
    fun blankIqomahFieldKeepsItsStoredMinutes() {
        // Isya minutes stored earlier; its field stays blank.
        store("iIsya.txt" to "7")
        type(R.id.editIqomahShubuh, "10")
        clickAfter(R.id.editIqomahIsya)
        assertEquals("7", read("iIsya.txt"))
        assertEquals("Isya: 7 Menit ", text(setting, R.id.textIqomahIsya))
        // The latest toast reports the Shubuh file's full path under filesDir.
        assertEquals("Saved to ${app.filesDir}/iShubuh.txt", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backButtonStartsMainScreen() {
        setting.findViewById<android.view.View>(R.id.buttonSettingBack).performClick()
        val next = shadowOf(setting).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // CLEAR_TASK must be set on the intent, and the settings screen finishes itself.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(setting.isFinishing)
    }
}
