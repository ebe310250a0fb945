/*
 * Runs a prayer clock. On creation it reads the mosque name, address, latitude, longitude and
 * time-zone index from text files in app-private storage. It then starts a thread that wakes on
 * each whole second and posts an update to the UI thread. Each update shows the Gregorian and
 * Hijri dates and the time, recomputes the day's prayer times from the monthly tables and shows
 * them. At second zero of a prayer's minute it loads that prayer's iqomah minutes, queues alarms
 * on a single-thread executor and runs a countdown. Steps pass values through shared fields, so
 * each read must follow the write that feeds it.
 */
package com.jallelia.taqwatv

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import java.io.BufferedReader
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStreamReader
import java.util.Calendar
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import kotlin.math.acos
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

/**
 * Three threads share this class: the ticking thread t, which only sleeps and posts; the UI
 * thread, which does all date, prayer-time and view work; and the alarm executor, which plays
 * sounds and posts background changes back to the UI thread.
 */
class MainActivity : AppCompatActivity() {
    // variable perhitungan
    private var dataTanggal = 0
    /**
     * Day of month and 1-based month, set by hitungWaktuSholat. The month picks a table pair and
     * the day minus one indexes into it.
     */
    private var dataBulan = 0
    /**
     * First holds the raw table value in minutes.seconds form, then hitungWaktuSholat overwrites
     * it with the same value in decimal hours.
     */
    private var dataEquationTime = 0f
    private var dataDeklinasi = 0f
    /**
     * Both input and output of hitungJadwal: callers store a sine value here, and the call
     * replaces it with an hour angle in hours. It must be set again before every call.
     */
    private var sudut = 0.0
    /**
     * Decimal hours handed to desimalToWaktu; the Ashar step also uses it as scratch space for the
     * shadow ratio.
     */
    private var dataDesimal = 0.0
    /**
     * Output of desimalToWaktu. Each caller copies jam and menit right after the call, before the
     * next computation overwrites them.
     */
    private var jam = 0
    private var menit = 0
    private var detik = 0
    // variable hasil waktu sholat
    var dataImsyakJam = 0
    /**
     * Hour and minute pairs in 24-hour form. hitungWaktuSholat rewrites them every second, and the
     * tick compares the Shubuh to Isya pairs with the clock to start iqomah.
     */
    var dataImsyakMenit = 0
    var dataShubuhJam = 0
    var dataShubuhMenit = 0
    var dataSyuruqJam = 0
    var dataSyuruqMenit = 0
    var dataDhuhaJam = 0
    var dataDhuhaMenit = 0
    var dataDzuhurJam = 0
    var dataDzuhurMenit = 0
    var dataAsharJam = 0
    var dataAsharMenit = 0
    var dataMaghribJam = 0
    var dataMaghribMenit = 0
    var dataIsyaJam = 0
    var dataIsyaMenit = 0
    // variable display countdown
    var countDownTextView: TextView? = null
    /**
     * Holds the countdown most recently started by iqomah.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Reassigned to a fresh player on every playAlarm call, on the alarm thread.
     */
    private lateinit var mp: MediaPlayer
    // The alarms sound here in turn, off the UI thread.
    private val alarm = Executors.newSingleThreadExecutor()
    /**
     * Set and started by dateTime. onDestroy interrupts it, so dateTime must have run first or the
     * lateinit access throws.
     */
    private lateinit var t: Thread
    /**
     * Each file holds the iqomah length in whole minutes for one prayer; the tick loads it when
     * that prayer's minute begins.
     */
    val fileiShubuh = "iShubuh.txt"
    val fileiDzuhur = "iDzuhur.txt"
    val fileiAshar = "iAshar.txt"
    val fileiMaghrib = "iMaghrib.txt"
    val fileiIsya = "iIsya.txt"
    var tandaWaktu = 0 // 1=iShubuh, 2=iDzuhur, 3=iAshar, 4=iMaghrib, 5=iIsya
    /**
     * Coordinates are kept in derajat.menit form (the fraction is minutes, so .30 means half a
     * degree). loadLintang and loadBujur replace these initial values during onCreate.
     */
    private var dataLintang = -7.807f
    private var dataBujur = 110.266f
    /**
     * Index into the bujur array in hitungWaktuSholat; a value outside 0..2 makes that lookup
     * throw.
     */
    private var waktuLokal = 0
    private val fileMasjid = "masjid.txt"
    private val fileAlamat = "alamat.txt"
    private val fileBujur = "bujur.txt" // koordinat bujur
    private val fileLintang = "lintang.txt" // koordinat lintang
    private val fileWaktu = "waktu.txt" // 0 untuk WIB, 1 untuk WITA, 2 untuk WIT
    /**
     * This is null when the last read failed. Callers use toString(), which turns null into the
     * text "null", so they test for that string as well as for empty.
     */
    private var dataOutput: String? = null;
    /**
     * Name of the file loadData opens; it must be set before each loadData call.
     */
    lateinit var dataInput: String

    /**
     * Equation of time per day, indexed by day of month minus one, stored as minutes.seconds
     * (-3.18 is -3 min 18 s, per the conversion in hitungWaktuSholat). Every month has 31 slots,
     * and shorter months end with 0.0 filler.
     */
    private val eJanuari = arrayOf(-3.18f, -3.46f, -4.14f, -4.42f, -5.09f, -5.36f, -6.02f, -6.28f, -6.53f, -7.18f, -7.42f, -8.05f, -8.28f, -8.51f, -9.13f, -9.34f, -9.54f, -10.14f, -10.33f, -10.51f, -11.09f, -11.26f, -11.42f, -11.57f, -12.12f, -12.25f, -12.38f, -12.5f, -13.02f, -13.12f, -13.22f)
    private val eFebruari = arrayOf(-13.31f, -13.39f, -13.46f, -13.52f, -13.58f, -14.03f, -14.07f, -14.1f, -14.12f, -14.13f, -14.14f, -14.14f, -14.13f, -14.12f, -14.09f, -14.06f, -14.03f, -13.58f, -13.53f, -13.47f, -13.41f, -13.33f, -13.26f, -13.17f, -13.08f, -12.58f, -12.48f, -12.38f, -12.3f, 0.0f, 0.0f)
    private val eMaret = arrayOf(-12.26f, -12.14f, -12.02f, -11.49f, -11.36f, -11.23f, -11.08f, -10.54f, -10.39f, -10.24f, -10.08f, -9.53f, -9.36f, -9.2f, -9.03f, -8.46f, -8.29f, -8.12f, -7.54f, -7.37f, -7.19f, -7.01f, -6.43f, -6.25f, -6.07f, -5.49f, -5.31f, -5.13f, -4.55f, -4.37f, -4.19f)
    private val eApril = arrayOf(-4.01f, -3.43f, -3.25f, -3.08f, -2.51f, -2.33f, -2.16f, -1.6f, -1.43f, -1.27f, -1.11f, -0.55f, -0.4f, -0.25f, -0.1f, 0.04f, 0.18f, 0.32f, 0.45f, 0.58f, 1.11f, 1.23f, 1.34f, 1.46f, 1.56f, 2.06f, 2.16f, 2.25f, 2.34f, 2.42f, 0.0f)
    private val eMei = arrayOf(2.5f, 2.57f, 3.03f, 3.1f, 3.15f, 3.2f, 3.24f, 3.28f, 3.31f, 3.34f, 3.36f, 3.38f, 3.39f, 3.39f, 3.39f, 3.38f, 3.37f, 3.35f, 3.32f, 3.29f, 3.26f, 3.22f, 3.17f, 3.12f, 3.07f, 3.0f, 2.54f, 2.47f, 2.39f, 2.31f, 2.23f)
    private val eJuni = arrayOf(2.14f, 2.05f, 1.55f, 1.45f, 1.35f, 1.24f, 1.13f, 1.02f, 0.51f, 0.39f, 0.27f, 0.15f, 0.02f, -0.1f, -0.23f, -0.36f, -0.49f, -1.02f, -1.15f, -1.28f, -1.41f, -1.54f, -2.07f, -2.2f, -2.33f, -2.45f, -2.58f, -3.1f, -3.22f, -3.35f, 0.0f)
    private val eJuli = arrayOf(-3.46f, -3.58f, -4.09f, -4.2f, -4.31f, -4.41f, -4.51f, -5.01f, -5.1f, -5.19f, -5.27f, -5.35f, -5.43f, -5.5f, -5.56f, -6.02f, -6.08f, -6.13f, -6.17f, -6.21f, -6.25f, -6.27f, -6.3f, -6.31f, -6.32f, -6.33f, -6.33f, -6.32f, -6.31f, -6.29f, -6.26f)
    private val eAgustus = arrayOf(-6.23f, -6.19f, -6.15f, -6.1f, -6.04f, -5.58f, -5.51f, -5.44f, -5.36f, -5.27f, -5.18f, -5.09f, -4.58f, -4.48f, -4.36f, -4.24f, -4.12f, -3.59f, -3.46f, -3.32f, -3.18f, -3.03f, -2.47f, -2.32f, -2.16f, -1.59f, -1.42f, -1.25f, -1.07f, -0.49f, -0.31f)
    private val eSeptember = arrayOf(-0.12f, 0.07f, 0.26f, 0.46f, 1.06f, 1.26f, 1.46f, 2.06f, 2.27f, 2.48f, 3.09f, 3.3f, 3.51f, 4.12f, 4.34f, 4.55f, 5.16f, 5.38f, 5.59f, 6.21f, 6.42f, 7.03f, 7.24f, 7.46f, 8.06f, 8.27f, 8.48f, 9.08f, 9.28f, 9.48f, 0.0f)
    private val eOktober = arrayOf(10.08f, 10.28f, 10.47f, 11.06f, 11.24f, 11.42f, 12.0f, 12.18f, 12.35f, 12.51f, 13.07f, 13.23f, 13.38f, 13.52f, 14.06f, 14.2f, 14.33f, 14.45f, 14.57f, 15.08f, 15.19f, 15.28f, 15.37f, 15.46f, 15.54f, 16.01f, 16.07f, 16.12f, 16.17f, 16.21f, 16.24f)
    private val eNovember = arrayOf(16.27f, 16.28f, 16.29f, 16.29f, 16.28f, 16.26f, 16.24f, 16.2f, 16.16f, 16.11f, 16.05f, 15.58f, 15.5f, 15.42f, 15.32f, 15.22f, 15.11f, 14.59f, 14.46f, 14.32f, 14.18f, 14.03f, 13.46f, 13.3f, 13.12f, 12.54f, 12.34f, 12.15f, 11.54f, 11.33f, 0.0f)
    private val eDesember = arrayOf(11.11f, 10.48f, 10.25f, 10.01f, 9.37f, 9.12f, 8.47f, 8.21f, 7.55f, 7.28f, 7.0f, 6.33f, 6.05f, 5.37f, 5.08f, 4.39f, 4.1f, 3.41f, 3.11f, 2.42f, 2.12f, 1.42f, 1.13f, 0.43f, 0.13f, -0.16f, -0.46f, -1.15f, -1.45f, -2.14f, -2.43f)

    /**
     * Sun declination per day in decimal degrees, indexed like the e tables and padded the same
     * way; hitungJadwal and the Ashar step use it directly with the degree-to-radian factor.
     */
    private val dJanuari = arrayOf(-23.0225f, -22.9386f, -22.8472f, -22.748f, -22.6413f, -22.5275f, -22.4061f, -22.2772f, -22.1411f, -21.9977f, -21.8472f, -21.6894f, -21.525f, -21.3533f, -21.175f, -20.9897f, -20.7977f, -20.5994f, -20.3944f, -20.183f, -19.9655f, -19.7416f, -19.5116f, -19.2755f, -19.0338f, -18.7861f, -18.5325f, -18.2736f, -18.0088f, -17.7388f, -17.4636f)
    private val dFebruari = arrayOf(-17.1833f, -16.8977f, -16.6072f, -16.3119f, -16.0119f, -15.7075f, -15.3983f, -15.085f, -14.7672f, -14.4452f, -14.1194f, -13.7897f, -13.4563f, -13.1191f, -12.7786f, -12.4344f, -12.0869f, -11.7363f, -11.3827f, -11.0261f, -10.6666f, -10.3044f, -9.9394f, -9.5722f, -9.2022f, -8.83f, -8.4555f, -8.0791f, -8.0f, 0.0f, 0.0f)
    private val dMaret = arrayOf(-7.7005f, -7.3202f, -6.938f, -6.5544f, -6.1691f, -5.7822f, -5.3941f, -5.005f, -4.6147f, -4.2232f, -3.8311f, -3.438f, -3.0444f, -2.6502f, -2.2555f, -1.8605f, -1.4655f, -1.0702f, -0.675f, -0.2797f, 0.1155f, 0.5102f, 0.9047f, 1.2988f, 1.6922f, 2.085f, 2.4772f, 2.8686f, 3.2588f, 3.6483f, 4.0366f)
    private val dApril = arrayOf(4.4236f, 4.8094f, 5.1938f, 5.5766f, 5.9577f, 6.3372f, 6.715f, 7.0905f, 7.4644f, 7.8361f, 8.2052f, 8.5725f, 8.9372f, 9.2991f, 9.6588f, 10.0155f, 10.3697f, 10.7208f, 11.0688f, 11.4141f, 11.7561f, 12.095f, 12.4305f, 12.7625f, 13.0911f, 13.4161f, 13.7375f, 14.0552f, 14.3691f, 14.678f, 0.0f)
    private val dMei = arrayOf(14.985f, 15.2866f, 15.5841f, 15.8775f, 16.1663f, 16.4508f, 16.7305f, 17.0058f, 17.2763f, 17.5419f, 17.8027f, 18.0583f, 18.3088f, 18.5544f, 18.7947f, 19.0294f, 19.2591f, 19.483f, 19.7016f, 19.9147f, 20.1219f, 20.3233f, 20.5191f, 20.7091f, 20.893f, 21.0711f, 21.243f, 21.409f, 21.5686f, 21.7222f, 21.8694f)
    private val dJuni = arrayOf(22.0102f, 22.1447f, 22.2727f, 22.3944f, 22.5094f, 22.618f, 22.72f, 22.815f, 22.9036f, 22.9855f, 23.0605f, 23.1286f, 23.19f, 23.2447f, 23.2925f, 23.3333f, 23.3675f, 23.3947f, 23.415f, 23.4283f, 23.435f, 23.4347f, 23.4275f, 23.4133f, 23.3897f, 23.3633f, 23.33f, 23.2883f, 23.24f, 23.185f, 0.0f)
    private val dJuli = arrayOf(23.123f, 23.0554f, 22.9791f, 22.8972f, 22.8086f, 22.7133f, 22.6116f, 22.503f, 22.3883f, 22.2669f, 22.1394f, 22.0052f, 21.865f, 21.7186f, 21.5658f, 21.4069f, 21.2422f, 21.0713f, 20.8944f, 20.7119f, 20.5233f, 20.3291f, 20.1294f, 19.9238f, 19.7127f, 19.4963f, 19.2744f, 19.0472f, 18.8147f, 18.5769f, 18.3344f)
    private val dAgustus = arrayOf(18.0866f, 17.8338f, 17.5763f, 17.3141f, 17.0472f, 16.7758f, 16.4997f, 16.2194f, 15.9347f, 15.6458f, 15.3525f, 15.0552f, 14.7541f, 14.4491f, 14.1402f, 13.8275f, 13.5113f, 13.1913f, 12.868f, 12.5413f, 12.2113f, 11.878f, 11.5416f, 11.2022f, 10.8597f, 10.5144f, 10.1661f, 9.8152f, 9.4616f, 9.1058f, 8.7472f)
    private val dSeptember = arrayOf(8.3866f, 8.0236f, 7.6583f, 7.2911f, 6.9222f, 6.5511f, 6.1783f, 5.8038f, 5.4277f, 5.0502f, 4.6713f, 4.2883f, 3.9097f, 3.5269f, 3.1433f, 2.7588f, 2.3733f, 1.9869f, 1.6f, 1.2122f, 0.8241f, 0.4352f, 0.0463f, -0.3427f, -0.7322f, -1.1219f, -1.5113f, -1.9005f, -2.2897f, -2.6786f, 0.0f)
    private val dOktober = arrayOf(-3.0666f, -3.4544f, -3.8416f, -4.228f, -4.6133f, -4.998f, -5.3813f, -5.7636f, -6.1447f, -6.5244f, -6.9025f, -7.2791f, -7.6538f, -8.0272f, -8.3986f, -8.7677f, -9.1352f, -9.5002f, -9.863f, -10.2236f, -10.5816f, -10.9372f, -11.29f, -11.64f, -11.9869f, -12.3311f, -12.6719f, -13.0097f, -13.3438f, -13.6747f, -14.0019f)
    private val dNovember = arrayOf(-14.3252f, -14.645f, -14.9605f, -15.2722f, -15.5794f, -15.8825f, -16.1813f, -16.4752f, -16.7647f, -17.0494f, -17.3294f, -17.6044f, -17.8741f, -18.1388f, -18.3983f, -18.6522f, -18.9008f, -19.1438f, -19.3811f, -19.6125f, -19.8383f, -20.0577f, -20.2713f, -20.4786f, -20.6797f, -20.8744f, -21.0625f, -21.2441f, -21.4188f, -21.5859f, 0.0f)
    private val dDesember = arrayOf(-21.7483f, -21.9025f, -22.05f, -22.19f, -22.323f, -22.4488f, -22.5672f, -22.6786f, -22.7822f, -22.8783f, -22.9672f, -23.0483f, -23.1216f, -23.1877f, -23.2458f, -23.2963f, -23.3391f, -23.3741f, -23.4013f, -23.4208f, -23.4322f, -23.4361f, -23.4319f, -23.42f, -23.4f, -23.3725f, -23.3369f, -23.2936f, -23.2425f, -23.1836f, -23.1169f)

    /**
     * The loaders run before dateTime, so the first tick already uses the stored coordinates. Each
     * loader sets dataInput, calls loadData and reads dataOutput in turn, so they must run one
     * after another.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    // Membaca lokasi koordinat koordinat
        loadMasjid()
        loadAlamat()
        loadLintang()
        loadBujur()
        loadWaktu()

    // Display Time
        dateTime()
    }

    /**
     * Interrupting t ends its loop, either through isInterrupted or through the
     * InterruptedException thrown from sleep. shutdown stops new alarm tasks, and those already
     * queued still run.
     */
    override fun onDestroy() {
        t.interrupt()
        alarm.shutdown()
        super.onDestroy()
    }

    /**
     * The flags clear the current task, so Setting becomes the only activity, and this activity
     * finishes. The files are read only in onCreate, so new values take effect when a new
     * MainActivity is created.
     */
    fun pengaturan(v: View){
        val intent = Intent(this, Setting::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    /**
     * When the file is missing, dataOutput is null and the view shows the text "null".
     */
    private fun loadMasjid(){
        dataInput = fileMasjid
        loadData()
        val tampilMasjid = findViewById<TextView>(R.id.DisplayMasjid)
        tampilMasjid.text = dataOutput.toString()
    }

    private fun loadAlamat(){
        dataInput = fileAlamat
        loadData()
        val tampilAlamat = findViewById<TextView>(R.id.DisplayAlamat)
        tampilAlamat.text = dataOutput.toString()
    }

    //Read file loadLintang
    private fun loadLintang(){
        // The text is parsed as a float in derajat.menit form; hitungJadwal and the Ashar step
        // convert it to decimal degrees.
        dataInput = fileLintang
        loadData()
        val a :String = dataOutput.toString()
        // An empty file or a failed read keeps the default. Any other content must parse as a
        // float or toFloat() throws.
        if (a == ""){
            dataLintang = -7.808f
        } else if (a == "null"){
            dataLintang = -7.808f
        } else if (a != "") {
            dataLintang = a.toFloat()
        }
    }

    /**
     * Same pattern as loadLintang: an empty or unreadable file gives 110.2467, and any other text
     * must parse as a float or toFloat() throws.
     */
    private fun loadBujur(){
        dataInput = fileBujur
        loadData()
        val a :String = dataOutput.toString()
        if (a == ""){
            dataBujur = 110.2467f
        } else if (a == "null"){
            dataBujur = 110.2467f
        } else if (a != "") {
            dataBujur = a.toFloat()
        }
    }

    /**
     * Any text other than empty or unreadable must be a plain integer, or toInt() throws
     * NumberFormatException. The value later indexes the three-entry bujur array.
     */
    private fun loadWaktu(){
        dataInput = fileWaktu
        loadData()
        val a :String = dataOutput.toString()
        if (a == ""){
            waktuLokal = 0
        } else if (a == "null"){
            waktuLokal = 0
        } else if (a != "") {
            waktuLokal = a.toInt()
        }
    }
    // Membaca File
    fun loadData () {
        // Opens from app-private storage. On a missing file or I/O error, dataOutput is null.
        dataOutput = null
        // Nullable so the finally block closes the stream only if openFileInput succeeded.
        var fileInputStream: FileInputStream? = null
        try {
            fileInputStream = openFileInput(dataInput)
            val inputStreamReader = InputStreamReader(fileInputStream)
            val bufferedReader = BufferedReader(inputStreamReader)
            val stringBuilder = StringBuilder()
            var text: String? = null
            // The lambda assigns the line and returns it, so the loop stops at end of stream.
            // readLine drops line breaks, so the lines "12" and "30" join into "1230".
            while ({ text = bufferedReader.readLine(); text }() != null) {
                stringBuilder.append(text)
            }
            // An empty file yields "", unlike a failed read, which leaves null.
            dataOutput = stringBuilder.toString()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e1: IOException) {
            e1.printStackTrace()
        } finally {
            try {
                fileInputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }

    // Display date time
    private fun dateTime() {
        // Create a new Thread
        t = object : Thread() {
            // Override its run() method
            override fun run() {
                // The try wraps the whole loop, so an interrupt during sleep ends the thread
                // quietly.
                try {
                    // Loop until the thread is interrupted
                    while (!isInterrupted) {
                        // Sleep to the next whole second, so no second is skipped
                        Thread.sleep(1000 - System.currentTimeMillis() % 1000)
                        // All the work below, including the prayer-time computation, runs on the UI
                        // thread once per second; the alarms sound on the alarm thread.
                        runOnUiThread {
                            // The month-name arrays are zero-based, matching Calendar.MONTH for
                            // masehi and hijriBulan minus one for hijri.
                            val hijri = arrayOf("Muharram", "Safar", "Rabiul Awal", "Rabiul Akhir", "Jamadil Awal", "Jamadil Akhir", "Rejab", "Syaaban", "Ramadhan", "Syawal", "Zulkaedah", "Zulhijjah")
                            val masehi = arrayOf("Januari", "Februari", "Maret", "April", "Mei", "Juni", "Juli", "Agustus", "September", "Oktober", "November", "Desember")
                            val hari = arrayOf("Ahad", "Senin", "Selasa", "Rabu", "Kamis", "Jumat", "Sabtu")
                            val tanggalNow = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
                            val bulanNow = Calendar.getInstance().get(Calendar.MONTH)
                            val tahunNow = Calendar.getInstance().get(Calendar.YEAR)
                            // DAY_OF_WEEK runs 1 (Sunday) to 7, so subtracting one gives 0 to 6
                            // and maps 1 to Ahad.
                            val hariNow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1

                            //Tampil Tanggal
                            val tanggalWaktu = findViewById<TextView>(R.id.tampilTanggal_g)
                            tanggalWaktu.text = hari[hariNow] + ",  " + tanggalNow + " " + masehi[bulanNow] + " " + tahunNow

                            // Convert Masehi to Hijriah
                            val bulan = bulanNow + 1
                            // hari Julian
                            val julian: Int
                            // The Gregorian formula applies from 15 October 1582 onward, and the
                            // Julian formula applies before that.
                            if ((tahunNow > 1582)||((tahunNow == 1582) && (bulan > 10))||((tahunNow == 1582) && (bulan == 10) && (tanggalNow > 14))){
                                // kalender Gregorian
                                val a = (bulan - 14) / 12
                                // Integer division truncates toward zero, so a is -1 for January
                                // and February and 0 otherwise. For 1 January 2000: a = -1,
                                // 6799*1461/4 = 2483334, 11*367/12 = 336, 6899/100*3/4 = 51, so
                                // julian = 2483334 + 336 - 51 + 1 - 32075 = 2451545.
                                julian = (tahunNow + 4800 + a) * 1461 / 4 + (bulan - 2 - a * 12) * 367 / 12 - (tahunNow + 4900 + a) / 100 * 3 / 4 + tanggalNow - 32075
                            } else {
                                // kalender Julian
                                julian = tahunNow * 367 - (tahunNow + 5001 + (bulan - 9) / 7) * 7 / 4 + bulan * 275 / 9 + tanggalNow + 1729777
                            }
                            // Continuing 1 January 2000: jumlah = 2451545 - 1948440 + 10632 =
                            // 513737, siklus = 513736/10631 = 48, and jumlah becomes 513737 -
                            // 510288 + 354 = 3803.
                            var jumlah: Int = (julian - 1948440 + 10632)
                            // daur 30 tahun hijriah
                            val siklus: Int = ((jumlah - 1) / 10631)
                            jumlah = (jumlah - 10631 * siklus + 354)
                            // With jumlah 3803: (10985-3803)/5316 = 1 times 3803*50/17719 = 10,
                            // and the second term is 0 because 3803/5670 = 0, so j = 10.
                            val j: Int = (10985 - jumlah) / 5316 * (jumlah * 50 / 17719) + jumlah / 5670 * (jumlah * 43 / 15238)
                            // sisaHari = 3803 - 1*3543 - 0 + 29 = 289. This gives hijriBulan =
                            // 6936/709 = 9, hijriTanggal = 289 - 6381/24 = 24 and hijriTahun =
                            // 1440 + 10 - 30 = 1420, so the date shows as 24 Ramadhan 1420.
                            val sisaHari: Int = (jumlah - (30 - j) / 15 * (j * 17719 / 50) - j / 16 * (j * 15238 / 43) + 29)
                            val hijriBulan: Int = (24 * sisaHari / 709)
                            val hijriTanggal: Int = (sisaHari - 709 * hijriBulan / 24)
                            val hijriTahun: Int = (30 * siklus + j - 30)
                            val hijriWaktu = findViewById<TextView>(R.id.tampilTanggal_h)
                            hijriWaktu.text = hijriTanggal.toString() + " " + hijri[hijriBulan - 1] + " " + hijriTahun

                            // Tampil Jam
                            val second = Calendar.getInstance().get(Calendar.SECOND)
                            val minute = Calendar.getInstance().get(Calendar.MINUTE)
                            val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
                            val tampilJam = findViewById<TextView>(R.id.tampilJam)
                            // Fields are not zero-padded, so 9:05:03 shows as "9:5:3"; the
                            // schedule lines below show 4:05 as "4 : 5" in the same way.
                            tampilJam.text = "$hour:$minute:$second"

                            //Hitung Waktu Sholat
                            hitungWaktuSholat()

                            // Tampil Jadwal Sholat
                            var jamSholat = findViewById<TextView>(R.id.jadwalimsyak)
                            jamSholat.text = "$dataImsyakJam : $dataImsyakMenit"
                            jamSholat = findViewById<TextView>(R.id.jadwalshubuh)
                            jamSholat.text = "$dataShubuhJam : $dataShubuhMenit"
                            jamSholat = findViewById<TextView>(R.id.jadwalsyuruq)
                            jamSholat.text = "$dataSyuruqJam : $dataSyuruqMenit"
                            jamSholat = findViewById(R.id.jadwaldhuha)
                            jamSholat.text = "$dataDhuhaJam : $dataDhuhaMenit"
                            jamSholat = findViewById(R.id.jadwaldzuhur)
                            jamSholat.text = "$dataDzuhurJam : $dataDzuhurMenit"
                            jamSholat = findViewById(R.id.jadwalashar)
                            jamSholat.text = "$dataAsharJam : $dataAsharMenit"
                            jamSholat = findViewById(R.id.jadwalmaghrib)
                            jamSholat.text = "$dataMaghribJam : $dataMaghribMenit"
                            jamSholat = findViewById<TextView>(R.id.jadwalisya)
                            jamSholat.text = "$dataIsyaJam : $dataIsyaMenit"

                            //Mulai Iqomah

                            val cekDetik = Calendar.getInstance().get(Calendar.SECOND)
                            // Only the tick at second zero can trigger iqomah, so each prayer
                            // minute starts it once. The chain tests hours in the order Shubuh,
                            // Dzuhur, Ashar, Maghrib, Isya; once an hour matches, the later
                            // prayers are not tested on that tick.
                            if (cekDetik == 0) {
                                tandaWaktu = 0
                                if (hour == dataShubuhJam) {
                                    if(minute == dataShubuhMenit) {
                                        tandaWaktu = 1
                                        // This order is required: dataInput names the file,
                                        // loadData fills dataOutput, and iqomah parses dataOutput
                                        // as minutes.
                                        dataInput = fileiShubuh
                                        loadData()
                                        iqomah()
                                    }
                                }else if (hour == dataDzuhurJam) {
                                    if(minute == dataDzuhurMenit) {
                                        tandaWaktu = 2
                                        dataInput = fileiDzuhur
                                        loadData()
                                        iqomah()
                                    }
                                }else if (hour == dataAsharJam ) {
                                    if(minute == dataAsharMenit) {
                                        tandaWaktu = 3
                                        dataInput = fileiAshar
                                        loadData()
                                        iqomah()
                                    }
                                }else if (hour == dataMaghribJam ) {
                                    if(minute == dataMaghribMenit) {
                                        tandaWaktu = 4
                                        dataInput = fileiMaghrib
                                        loadData()
                                        iqomah()
                                    }
                                }else if (hour == dataIsyaJam ) {
                                    if(minute == dataIsyaMenit) {
                                        tandaWaktu = 5
                                        dataInput = fileiIsya
                                        loadData()
                                        iqomah()
                                    }
                                }
                            }
                        }
                    }
                } catch (e: InterruptedException) {
                }
            }
        }
        // Start the Thread
        t.start()
    }

    /**
     * Runs only after the tick has set tandaWaktu. It queues the start alarm, then parses the
     * minutes from dataOutput, where empty or unreadable means 0, and starts a one-second
     * countdown. A 0 gives a zero-length timer whose onFinish still queues the exit alarm.
     */
    fun iqomah() {

        if (tandaWaktu != 0) {
            playAlarmStart()
            countDownTextView = findViewById<TextView>(R.id.countDownTimerTextView)
            val aa :String = dataOutput.toString()
            var bb =0
            if (aa == ""){
                bb = 0
            } else if (aa == "null"){
                bb = 0
            } else if (aa != "") {
                bb = aa.toInt()
            }
            // The product is computed as Int before widening; 10 minutes gives 10*60*1000 = 600000
            // ms.
            val timeinmiliseconds: Long = (bb*60*1000).toLong()
            countDownTimer = object : CountDownTimer(timeinmiliseconds, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    // Minutes, then the leftover seconds: 125000 ms gives 2 minutes and 125 - 120
                    // = 5 seconds, shown as "02:05".
                    countDownTextView!!.text = String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(
                                    TimeUnit.MILLISECONDS
                                            .toMinutes(millisUntilFinished)))
                }

                // CountDownTimer callbacks run on the thread that created it, here the UI thread;
                // the exit alarm sounds on the alarm thread.
                override fun onFinish() {
                    // Clears the countdown display once the iqomah period ends.
                    countDownTextView!!.text = null
                    playAlarmExit()
                }
            }.start()
        }
    }
    /**
     * Seven plays of about 1.5 s each take roughly 10.5 s on the alarm thread before the
     * background turns black.
     */
    private fun playAlarmStart(){
        // The executor has one thread, so this task, and then any exit task queued later, run
        // strictly in order.
        alarm.execute {
            playAlarm()
            playAlarm()
            playAlarm()
            playAlarm()
            playAlarm()
            playAlarm()
            playAlarm()
            // Views may only be changed on the UI thread, so the colour change is posted back; it
            // happens only after all seven plays.
            runOnUiThread {
                val pages: RelativeLayout = findViewById(R.id.pages)
                pages.setBackgroundColor(ContextCompat.getColor(this, R.color.BLACK))
            }
        }
    }

    /**
     * Three plays plus the 10 s sleep take about 14.5 s on the alarm thread before the background
     * is restored.
     */
    fun playAlarmExit(){
        alarm.execute {
            playAlarm()
            playAlarm()
            playAlarm()
            Thread.sleep(10000)
            runOnUiThread {
                val pages: RelativeLayout = findViewById(R.id.pages)
                pages.setBackgroundColor(ContextCompat.getColor(this, R.color.transparants))
            }
        }
    }

    /**
     * Each call makes a new player, plays for 1.2 s, stops, waits 0.2 s, releases it and waits 0.1
     * s, which is about 1.5 s per call. It blocks whichever thread runs it, here the alarm
     * executor.
     */
    private fun playAlarm() {
        mp = MediaPlayer.create(this, R.raw.alarm)
        mp.start();  // no need to call prepare(); create() does that for you
        Thread.sleep(1200)
        mp.stop()
        Thread.sleep(200)
        mp.release()
        Thread.sleep(100)
    }

    /**
     * Looks up today's equation of time and declination, converts them to hours and degrees, and
     * derives each prayer time as decimal hours. Each time is turned into an hour and minute
     * through desimalToWaktu. Morning times subtract the hour angle from hitungJadwal, and
     * afternoon times add it.
     */
    fun hitungWaktuSholat(){
        // Subtracted from the longitude in degrees. waktuLokal picks one entry, and the difference
        // divided by 15 becomes an hour offset.
        val bujur : Array<Int> = arrayOf(105,120,135)
        dataTanggal = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        dataBulan   = Calendar.getInstance().get(Calendar.MONTH) + 1
        // Any month not matched above, which is only 12 since Calendar months plus one run 1 to
        // 12, falls to December.
        when (dataBulan) {
            1 -> {
                dataEquationTime = eJanuari[dataTanggal - 1]
                dataDeklinasi = dJanuari[dataTanggal - 1]
            }
            2 -> {
                dataEquationTime = eFebruari[dataTanggal - 1]
                dataDeklinasi = dFebruari[dataTanggal - 1]
            }
            3 -> {
                dataEquationTime = eMaret[dataTanggal - 1]
                dataDeklinasi = dMaret[dataTanggal - 1]
            }
            4 -> {
                dataEquationTime = eApril[dataTanggal - 1]
                dataDeklinasi = dApril[dataTanggal - 1]
            }
            5 -> {
                dataEquationTime = eMei[dataTanggal - 1]
                dataDeklinasi = dMei[dataTanggal - 1]
            }
            6 -> {
                dataEquationTime = eJuni[dataTanggal - 1]
                dataDeklinasi = dJuni[dataTanggal - 1]
            }
            7 -> {
                dataEquationTime = eJuli[dataTanggal - 1]
                dataDeklinasi = dJuli[dataTanggal - 1]
            }
            8 -> {
                dataEquationTime = eAgustus[dataTanggal - 1]
                dataDeklinasi = dAgustus[dataTanggal - 1]
            }
            9 -> {
                dataEquationTime = eSeptember[dataTanggal - 1]
                dataDeklinasi = dSeptember[dataTanggal - 1]
            }
            10 -> {
                dataEquationTime = eOktober[dataTanggal - 1]
                dataDeklinasi = dOktober[dataTanggal - 1]
            }
            11 -> {
                dataEquationTime = eNovember[dataTanggal - 1]
                dataDeklinasi = dNovember[dataTanggal - 1]
            }
            else -> {
                dataEquationTime = eDesember[dataTanggal - 1]
                dataDeklinasi = dDesember[dataTanggal - 1]
            }
        }
    // Perhitungan Equation Time ( e ), menit.detik ke jam
        val e0 = dataEquationTime
        // toInt truncates toward zero, so the sign stays on both parts. For -3.18, eMenit = -3 and
        // the fraction -0.18 adds -0.005, giving -0.05 - 0.005 = -0.055 h.
        val eMenit = e0.toInt().toFloat()
        dataEquationTime = eMenit / 60 + (e0 - eMenit) * 100 / 3600
    // Perhitungan Taqwim ( w )
        val w = 12 - dataEquationTime
    // Perhitungan zona GMT ( t ), derajat.menit ke derajat
        val bujur0 = dataBujur
        val bujurDerajat = bujur0.toInt().toFloat()
        // For longitude 110.2467: 110 + 0.2467*100/60 = 110.4112, minus 105 gives 5.4112, so t is
        // about 0.3607 h.
        val z = bujurDerajat + (bujur0 - bujurDerajat) * 100 / 60 - bujur[waktuLokal]
        val t = z/15
    // Perhitungan Waktu Subuh ( subuh ), 0.03 = ihtiyat
        sudut = -0.309016994
        hitungJadwal()
        dataDesimal = w-sudut-t+0.03
        desimalToWaktu()
        dataShubuhMenit = menit
        dataShubuhJam = jam
    // Perhitungan Waktu Imsyak
        dataImsyakMenit = dataShubuhMenit
        dataImsyakJam = dataShubuhJam
        for (i in 1..10) {
            if (dataImsyakMenit == 0){
                dataImsyakMenit = 60
                dataImsyakJam--
            }
            dataImsyakMenit--
        }
    // Perhitungan Waktu Syuruq
        sudut = -0.037
        hitungJadwal()
        dataDesimal = w-sudut-t+0.03
        desimalToWaktu()
        dataSyuruqMenit = menit
        dataSyuruqJam = jam
    // Perhitungan Waktu Dhuha
        sudut = 0.078459095
        hitungJadwal()
        dataDesimal = w-sudut-t+0.03
        desimalToWaktu()
        dataDhuhaMenit = menit
        dataDhuhaJam = jam
    // Perhitungan Waktu Dzuhur
        dataDesimal = w-t+0.05
        desimalToWaktu()
        dataDzuhurMenit = menit
        dataDzuhurJam = jam
    // Perhitungan Waktu Ashar
        val lintang0 = dataLintang
        val lintangDerajat = lintang0.toInt().toFloat()
        // For -7.808: -7 + (-0.808)*100/60 is about -8.3467 decimal degrees.
        dataDesimal = (lintangDerajat + (lintang0 - lintangDerajat) * 100 / 60).toDouble()
        dataDesimal = dataDesimal - dataDeklinasi
        // Both branches yield the tangent of the absolute difference. On 1 January, -8.3467 -
        // (-23.0225) = 14.676, whose tangent is about 0.262.
        if (dataDesimal <= 0){
            dataDesimal = (-(tan(dataDesimal*0.017453292500000002)))
        }
        else if (dataDesimal >= 0){
            dataDesimal = (tan(dataDesimal*0.017453292500000002))
        }
        // Adding one gives about 1.262. The arccotangent of 1.262 is about 38.4 degrees; the next
        // two lines convert to degrees and back to radians, leaving the angle unchanged.
        dataDesimal++ // bayangan benda
        sudut = atan((1/dataDesimal)) // arccotg r
        sudut = sudut * 180 / 3.14159265 // konversi dalam derajat
        sudut *= 0.017453292500000002
        // sin of about 38.4 degrees is about 0.621, the value hitungJadwal expects in sudut.
        sudut = sin(sudut)
        hitungJadwal()
        // Afternoon times add the hour angle to the taqwim.
        dataDesimal = w+sudut-t+0.03
        desimalToWaktu()
        dataAsharMenit = menit
        dataAsharJam = jam
    // Perhitungan Waktu Maghrib
        sudut = -0.017452406
        hitungJadwal()
        dataDesimal = w+sudut-t+0.03
        desimalToWaktu()
        dataMaghribMenit = menit
        dataMaghribJam = jam
    // Perhitungan Waktu Isya
        sudut = -0.309016994
        hitungJadwal()
        dataDesimal = w+sudut-t+0.03
        desimalToWaktu()
        dataIsyaMenit = menit
        dataIsyaJam = jam
    }

    // Konversi nilai desimal ke jam
    private fun desimalToWaktu(){
        // Truncates to hours and minutes, and any nonzero second rounds the minute up. For 11.744:
        // jam 11, 0.744*60 = 44.64 gives menit 44, 0.64*60 = 38 gives detik 38, so the result is
        // 11:45.
        jam = (dataDesimal).toInt() // hilangkan koma
        menit = ((dataDesimal - jam)*60).toInt()
        detik = (((dataDesimal - jam)*60 - menit)*60).toInt()
        // A rounded-up minute of 60 carries into the hour; for example 5:59 with leftover seconds
        // becomes 6:00.
        if (detik != 0) {
            detik = 0
            menit++
            if (menit == 60) {
                menit = 0
                jam++
            }
        }
    }

    // perhitungan sudut waktu (jam) dari nilai sudut ketinggian matahari
    private fun hitungJadwal() {
        // 0.017453292500000002 = derajat ke radian, 57.29577957855229 = radian ke derajat
        // Latitude is read as derajat.menit, as in the Ashar step.
        val lintang = dataLintang.toInt() + (dataLintang - dataLintang.toInt()) * 100 / 60
        // The latitude is recomputed from dataLintang on every call. If the cosine expression
        // below falls outside -1..1, acos returns NaN and the later toInt() turns that into 0.
        val Ka0 = -tan(lintang * 0.017453292500000002)
        val Kd = tan(dataDeklinasi * 0.017453292500000002)
        val Kk = cos(lintang * 0.017453292500000002)
        val Kc = cos(dataDeklinasi * 0.017453292500000002)
        // cos t = -tan(lintang) tan(deklinasi) + sin(h) / cos(lintang) / cos(deklinasi)
        sudut = Ka0 * Kd + sudut / Kk / Kc
        sudut = acos(sudut) * 57.29577957855229
        // Dividing by 15 turns the hour angle from degrees into hours, matching the decimal hours
        // used by the callers.
        sudut /= 15
    }
}
