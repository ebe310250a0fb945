/*
 * A settings screen that keeps each setting in its own private text file and shows the stored
 * value in a label. The save handlers copy an EditText into datai, set datao to a file name, call
 * saveData, clear the field and call the matching load method. That load method sets dataInput,
 * calls loadData and writes dataOutput into a TextView. These four fields carry arguments and
 * results between calls, so each must be set right before the call that reads it. Every save stops
 * the previous ding, writes the file, then plays a new ding.
 */
package com.jallelia.taqwatv

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import java.io.BufferedReader
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader

/**
 * Fields stand in for parameters here, so calls that share them must not interleave.
 */
class Setting : AppCompatActivity() {

    /**
     * The file name loadData opens. Each load method sets it first.
     */
    private var dataInput: String? = null
    /**
     * The file name saveData writes. Each handler sets it together with datai.
     */
    private var datao: String? = null
    /**
     * Result of the last loadData, or null if the file could not be read. Kotlin renders null as
     * "null", so on first launch the label reads "Lintang : null".
     */
    private var dataOutput: String? = null

    private var mEditMasjid: EditText? = null
    private var mEditAlamat: EditText? = null
    private var mEditIShubuh: EditText? = null
    private var mEditIDzuhur: EditText? = null
    private var mEditIAshar: EditText? = null
    private var mEditIMaghrib: EditText? = null
    private var mEditIIsya: EditText? = null
    private var mEditBujur: EditText? = null
    private var mEditLintang: EditText? = null
    private var mEditWaktu: EditText? = null
    private var mEditTeks: EditText? = null

    /**
     * The text saveData writes. Handlers always set it to a non-null field value.
     */
    private var datai: String? = null
    private lateinit var button: Button
    /**
     * Holds the player from the latest save until the next save stops and releases it. The
     * isInitialized check covers the first save.
     */
    private lateinit var mp: MediaPlayer

    /**
     * Bare names resolved in the app's private files directory by openFileInput and
     * openFileOutput.
     */
    private val fileMasjid = "masjid.txt"
    private val fileAlamat = "alamat.txt"
    private val fileBujur = "bujur.txt"
    private val fileLintang = "lintang.txt"
    private val fileWaktu = "waktu.txt"
    private val fileiShubuh = "iShubuh.txt"
    private val fileiDzuhur = "iDzuhur.txt"
    private val fileiAshar = "iAshar.txt"
    private val fileiMaghrib = "iMaghrib.txt"
    private val fileiIsya = "iIsya.txt"
    private val fileTeks = "teks.txt"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)

        //Load Edit Text
        mEditMasjid = findViewById(R.id.editMasjid)
        mEditAlamat = findViewById(R.id.editAlamat)
        mEditIShubuh = findViewById(R.id.editIqomahShubuh)
        mEditIDzuhur = findViewById(R.id.editIqomahDzuhur)
        mEditIAshar = findViewById(R.id.editIqomahAshar)
        mEditIMaghrib = findViewById(R.id.editIqomahMaghrib)
        mEditIIsya = findViewById(R.id.editIqomahIsya)
        mEditBujur = findViewById(R.id.editBujur)
        mEditLintang = findViewById(R.id.editLintang)
        mEditWaktu = findViewById(R.id.editWaktu)
        mEditTeks = findViewById(R.id.editTeks)

        //Load Text View
        loadMasjid()
        // These calls must follow setContentView, because each load method looks up its TextView
        // in the inflated layout.
        loadAlamat()
        loadBujur()
        loadLintang()
        loadWaktu()
        loadTeks()
        loadiShubuh()
        loadiDzuhur()
        loadiAshar()
        loadiMaghrib()
        loadiIsya()

        button = findViewById(R.id.buttonSettingBack)
        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(this@Setting, MainActivity::class.java)
                // Clearing the task empties the back stack, and finish ends this screen, so Back
                // from MainActivity does not return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(intent)
                finish()
            }
        })
    }

    /**
     * The View argument fits Android's click-handler signature and is never read. Each saved
     * prayer also sleeps 500 ms for the ding, so saving all five blocks the caller for about 2.5
     * s.
     */
    @Throws(InterruptedException::class)
    fun iqomah(v: View) {
        // Each prayer block runs in turn: set datai/datao, save, clear the field, then reload so
        // the label shows what is now stored. A blank field is not saved, so its stored minutes
        // stay.
        datai = mEditIShubuh!!.text.toString()
        datao = fileiShubuh
        if (datai != "") saveData()
        mEditIShubuh!!.text.clear()
        loadiShubuh()

        datai = mEditIDzuhur!!.text.toString()
        datao = fileiDzuhur
        if (datai != "") saveData()
        mEditIDzuhur!!.text.clear()
        loadiDzuhur()

        datai = mEditIAshar!!.text.toString()
        datao = fileiAshar
        if (datai != "") saveData()
        mEditIAshar!!.text.clear()
        loadiAshar()

        datai = mEditIMaghrib!!.text.toString()
        datao = fileiMaghrib
        if (datai != "") saveData()
        mEditIMaghrib!!.text.clear()
        loadiMaghrib()

        datai = mEditIIsya!!.text.toString()
        datao = fileiIsya
        if (datai != "") saveData()
        mEditIIsya!!.text.clear()
        loadiIsya()
    }

    /**
     * Unlike iqomah, there is no blank check. An empty field writes an empty file, and the label
     * then goes blank.
     */
    @Throws(InterruptedException::class)
    fun masjid(v: View) {
        datai = mEditMasjid!!.text.toString()
        datao = fileMasjid
        saveData()
        mEditMasjid!!.text.clear()
        loadMasjid()
    }

    @Throws(InterruptedException::class)
    fun alamat(v: View) {
        datai = mEditAlamat!!.text.toString()
        datao = fileAlamat
        saveData()
        mEditAlamat!!.text.clear()
        loadAlamat()
    }

    @Throws(InterruptedException::class)
    fun lintang(v: View) {
        datai = mEditLintang!!.text.toString()
        datao = fileLintang
        saveData()
        mEditLintang!!.text.clear()
        loadLintang()
    }

    /**
     * The View parameter is nullable here, so this can also be called directly with null.
     */
    @Throws(InterruptedException::class)
    fun bujur(v: View?) {
        datai = mEditBujur!!.text.toString()
        datao = fileBujur
        saveData()
        mEditBujur!!.text.clear()
        loadBujur()
    }

    @Throws(InterruptedException::class)
    fun waktu(v: View) {
        datai = mEditWaktu!!.text.toString()
        datao = fileWaktu
        saveData()
        mEditWaktu!!.text.clear()
        loadWaktu()
    }

    /**
     * The field is not cleared after saving, so the entered text stays visible.
     */
    @Throws(InterruptedException::class)
    fun teks(v: View) {
        datai = mEditTeks!!.text.toString()
        datao = fileTeks
        saveData()
        loadTeks()
    }

    /**
     * Shows the raw stored text with no prefix. Like the other load methods, it looks up its
     * TextView on every call.
     */
    private fun loadMasjid() {
        dataInput = fileMasjid
        loadData()
        val mTextMasjid = findViewById<TextView>(R.id.textMasjid)
        mTextMasjid.text = dataOutput.toString()
    }

    private fun loadAlamat() {
        dataInput = fileAlamat
        loadData()
        val mTextAlamat = findViewById<TextView>(R.id.textAlamat)
        mTextAlamat.text = dataOutput.toString()
    }

    private fun loadLintang() {
        dataInput = fileLintang
        loadData()
        val mTextLintang = findViewById<TextView>(R.id.textLintang)
        mTextLintang.text = "Lintang : $dataOutput"
    }

    private fun loadBujur() {
        dataInput = fileBujur
        loadData()
        val mTextBujur = findViewById<TextView>(R.id.textBujur)
        mTextBujur.text = "Bujur : $dataOutput"
    }

    private fun loadWaktu() {
        dataInput = fileWaktu
        loadData()
        val mTextWaktu = findViewById<TextView>(R.id.textWaktu)
        mTextWaktu.text = "Waktu Lokal : $dataOutput"
    }

    private fun loadTeks() {
        dataInput = fileTeks
        loadData()
        val mTextTeks = findViewById<TextView>(R.id.textTeks)
        mTextTeks.text = dataOutput.toString()
    }

    /**
     * Prayer labels wrap the stored minutes, so a stored "10" shows as "Shubuh: 10 Menit ".
     */
    private fun loadiShubuh() {
        dataInput = fileiShubuh
        loadData()
        val mTextIqomahShubuh = findViewById<TextView>(R.id.textIqomahShubuh)
        mTextIqomahShubuh.text = "Shubuh: $dataOutput Menit "
    }

    private fun loadiDzuhur() {
        dataInput = fileiDzuhur
        loadData()
        val mTextIqomahDzuhur = findViewById<TextView>(R.id.textIqomahDzuhur)
        mTextIqomahDzuhur.text = "Dzuhur: $dataOutput Menit "
    }

    private fun loadiAshar() {
        dataInput = fileiAshar
        loadData()
        val mTextIqomahAshar = findViewById<TextView>(R.id.textIqomahAshar)
        mTextIqomahAshar.text = "Ashar: $dataOutput Menit "
    }

    private fun loadiMaghrib() {
        dataInput = fileiMaghrib
        loadData()
        val mTextIqomahMaghrib = findViewById<TextView>(R.id.textIqomahMaghrib)
        mTextIqomahMaghrib.text = "Maghrib: $dataOutput Menit "
    }

    private fun loadiIsya() {
        dataInput = fileiIsya
        loadData()
        val mTextIqomahIsya = findViewById<TextView>(R.id.textIqomahIsya)
        mTextIqomahIsya.text = "Isya: $dataOutput Menit "
    }

    /**
     * Clearing dataOutput first keeps a failed read from leaving the previous file's value behind.
     */
    private fun loadData() {
        dataOutput = null
        var fis: FileInputStream? = null

        try {
            // Throws FileNotFoundException when nothing has been saved under this name yet, for
            // example on first launch.
            fis = openFileInput(dataInput)
            val isr = InputStreamReader(fis)
            val br = BufferedReader(isr)
            val sb = StringBuilder()
            var text = br.readLine()
            // readLine drops line breaks and the pieces are appended directly, so a file holding
            // "a\nb" loads as "ab".
            while (text != null) {
                sb.append(text)
                text = br.readLine()
            }
            // dataOutput is only assigned on success. On a missing or unreadable file it stays null.
            dataOutput = sb.toString()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            // Closing fis is enough, because the readers only wrap this stream.
            if (fis != null) {
                try {
                    fis.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    @Throws(InterruptedException::class)
    private fun saveData() {
        // Stopping first releases the player from the previous save before mp is replaced. Without
        // it, each save would leave an unreleased MediaPlayer behind.
        stopAlarmDing()
        var fos: FileOutputStream? = null

        try {
            // MODE_PRIVATE without append replaces any earlier contents of the file.
            fos = openFileOutput(datao, Context.MODE_PRIVATE)
            // toByteArray encodes in UTF-8, and loadData reads the bytes back with the platform
            // default charset.
            fos.write(datai?.toByteArray())

            // Shows the full path, for example filesDir followed by "/masjid.txt".
            Toast.makeText(this, "Saved to $filesDir/$datao", Toast.LENGTH_LONG).show()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            if (fos != null) {
                try {
                    fos.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        // Runs even when the write failed, because the exceptions above are caught and only
        // printed.
        playAlarmDing()
    }

    @Throws(InterruptedException::class)
    private fun playAlarmDing() {
        // The new player overwrites mp. It stays alive until the next stopAlarmDing releases it.
        mp = MediaPlayer.create(this, R.raw.ding)
        mp.start()
        // Blocks the calling thread, which for click handlers is the UI thread, for half a second
        // while the ding starts.
        Thread.sleep(500)
    }

    @Throws(InterruptedException::class)
    private fun stopAlarmDing() {
        // Stops and releases the ding that the previous save started, if any.
        if (!::mp.isInitialized) return
        mp.stop()
        // Waits briefly between stop and release. Both run on the UI thread.
        Thread.sleep(50)
        mp.release()
    }
}
