/*
 * Takes a pasted video link, runs it through an optional interstitial ad and a chain of permission
 * checks, asks an HTTP bridge service for a direct file address, and hands that address to the
 * system DownloadManager. The click handler stores the link in pendingUrl, then either shows a
 * loaded interstitial, whose dismiss or show-failure callback continues the flow, or goes straight
 * to the notification-permission check. Notification (API 33+) and storage (API 28 and below)
 * checks run in that order, and onRequestPermissionsResult resumes the chain after each dialog, so
 * granted paths reach startBridgeFlow. The bridge request runs on a worker thread, UI work goes
 * back through runOnUiThread, and each outcome of a started request re-enables the button through
 * resetButtonOnUi. Banner ads are created once in onCreate and destroyed in onDestroy.
 */
package com.example.socidownloader

import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private var editTextUrl: EditText? = null
    private var btnDownload: Button? = null
    /**
     * The two request codes tell onRequestPermissionsResult which dialog has returned, so it knows
     * which step of the chain to resume.
     */
    private val STORAGE_PERMISSION_CODE = 1001
    private val NOTIFICATION_PERMISSION_CODE = 1002
    /**
     * Non-null only while a loaded interstitial is ready; the click handler uses this to decide
     * whether to show an ad before downloading.
     */
    private var mInterstitialAd: InterstitialAd? = null
    /**
     * Holds the link across the asynchronous ad and permission steps, whose callbacks carry no
     * URL; it is cleared only after a successful enqueue or on destroy, so a failed attempt keeps
     * it.
     */
    private var pendingUrl: String? = null
    private var topAdView: AdView? = null
    private var bottomAdView: AdView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // AdMob SDK'sını başlat ve Banner Reklamları kur
        try {
            // Ad setup sits in a try block so an exception from the ad SDK is only logged and the
            // URL field and button below are still wired up.
            MobileAds.initialize(this) {}
            
            // Both banners share one adaptive size computed from the current window width.
            val adSize = getAdaptiveAdSize()

            // Üst Banner
            topAdView = AdView(this)
            topAdView?.adUnitId = "YOUR_TOP_BANNER_AD_UNIT_ID"
            topAdView?.setAdSize(adSize)
            val topContainer = findViewById<LinearLayout>(R.id.top_ad_layout)
            // Emptying the container first leaves it holding only the newly created banner.
            topContainer.removeAllViews()
            topContainer.addView(topAdView)
            topAdView?.loadAd(AdRequest.Builder().build())

            // Alt Banner
            bottomAdView = AdView(this)
            bottomAdView?.adUnitId = "YOUR_BOTTOM_BANNER_AD_UNIT_ID"
            bottomAdView?.setAdSize(adSize)
            val bottomContainer = findViewById<LinearLayout>(R.id.bottom_ad_layout)
            bottomContainer.removeAllViews()
            bottomContainer.addView(bottomAdView)
            bottomAdView?.loadAd(AdRequest.Builder().build())

            // Tam ekran reklamı yükle
            loadInterstitialAd()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Arayüz elemanlarını tanımlıyoruz
        editTextUrl = findViewById(R.id.et_url)
        btnDownload = findViewById(R.id.btn_download)

        // Butona tıklama işlevini atarıyoruz
        btnDownload?.setOnClickListener {
            // Trimming makes a field holding only spaces count as empty.
            val url = editTextUrl?.text.toString().trim()

            if (url.isEmpty()) {
                showToastOnUi(getString(R.string.error_link))
            } else {
                // Linki hafızaya al
                pendingUrl = url

                // Eğer reklam varsa önce reklamı göster, yoksa doğrudan indirmeye/bildirime izne geç
                if (mInterstitialAd != null) {
                    // The download does not start here; the ad's full-screen callback continues
                    // the flow once the ad closes or fails to show.
                    mInterstitialAd?.show(this)
                } else {
                    checkNotificationPermissionAndDownload()
                }
            }
        }

        // X (Temizle) butonuna basıldığında metin kutusunu temizle
        editTextUrl?.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                val urlField = editTextUrl ?: return@setOnTouchListener false
                // compoundDrawables is ordered start, top, end, bottom, so index 2 is the clear
                // icon at the end of the field.
                val drawableEnd = 2
                val drawable = urlField.compoundDrawables[drawableEnd]
                if (drawable != null) {
                    val boundsWidth = drawable.bounds.width()
                    val rightBound = urlField.right - urlField.paddingRight
                    // A touch within the icon's width of the field's inner right edge counts as a
                    // tap on the icon; with a right bound of 1000 and a 60-wide icon, x of 940 or
                    // more clears the text and the event is consumed.
                    if (event.rawX >= (rightBound - boundsWidth)) {
                        urlField.text?.clear()
                        v.performClick()
                        return@setOnTouchListener true
                    }
                }
            }
            // Any other touch returns false so normal editing and cursor placement still happen.
            false
        }
    }

    /**
     * Posts to the main thread, so the bridge worker thread can call it directly.
     */
    fun showToastOnUi(message: String) {
        runOnUiThread {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Each successful load installs callbacks that resume the download flow after the ad and then
     * load the next interstitial, so a shown ad is followed by a reload.
     */
    private fun loadInterstitialAd() {
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(this, "YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                // Leaving the field null makes the next click skip the ad and download directly.
                mInterstitialAd = null
            }

            override fun onAdLoaded(ad: InterstitialAd) {
                mInterstitialAd = ad
                mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        // Reklam kapandı, İndirme/Bildirim izni akışına dön
                        checkNotificationPermissionAndDownload()
                        loadInterstitialAd() // Bir sonraki indirme için reklamı yeniden yükle
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        // Reklam gösterilemedi, İndirme/Bildirim izni akışına dön
                        checkNotificationPermissionAndDownload()
                        // The failed ad cannot be shown again, so a fresh one is loaded.
                        mInterstitialAd = null
                        loadInterstitialAd()
                    }
                }
            }
        })
    }

    /**
     * Converts the window width from pixels to density-independent units for the adaptive banner
     * API; 1080 px at density 2.75 gives 392. API 30+ reads the current window bounds, while older
     * versions fall back to the deprecated display metrics.
     */
    private fun getAdaptiveAdSize(): AdSize {
        val adWidth: Int
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val metrics = windowManager.currentWindowMetrics
            val bounds = metrics.bounds
            val density = resources.displayMetrics.density
            adWidth = (bounds.width().toFloat() / density).toInt()
        } else {
            @Suppress("DEPRECATION")
            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            display.getMetrics(outMetrics)
            val density = outMetrics.density
            adWidth = (outMetrics.widthPixels.toFloat() / density).toInt()
        }
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    /**
     * When a dialog is shown, the flow pauses here and continues in onRequestPermissionsResult,
     * which goes on to the storage check whatever the answer.
     */
    private fun checkNotificationPermissionAndDownload() {
        // POST_NOTIFICATIONS exists only from API 33. Without it, the completion notification is
        // not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13+
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
                    NOTIFICATION_PERMISSION_CODE
                )
            } else {
                checkStoragePermissionAndDownload()
            }
        } else {
            checkStoragePermissionAndDownload()
        }
    }

    private fun checkStoragePermissionAndDownload() {
        // Up to API 28, writing into the public Downloads folder needs WRITE_EXTERNAL_STORAGE;
        // newer versions go straight to the bridge request.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) { // Android 9 ve altı
            if (ContextCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    STORAGE_PERMISSION_CODE
                )
            } else {
                startBridgeFlow()
            }
        } else {
            startBridgeFlow()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == NOTIFICATION_PERMISSION_CODE) {
            // Bildirim izni sorulduktan sonra indirme akışını başlat (izin verilseye de verilmese de indirmeye devam edilsin)
            checkStoragePermissionAndDownload()
        } else if (requestCode == STORAGE_PERMISSION_CODE) {
            // An empty result array, as when the dialog is cancelled, is treated as denial, and
            // the link stays pending for the next click.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startBridgeFlow()
            } else {
                showToastOnUi("Depolama izni reddedildi.")
            }
        }
    }

    private fun startBridgeFlow() {
        // Returns silently when no link is pending, for example if a permission result arrives
        // after a successful download cleared it.
        val url = pendingUrl ?: return
        
        // Butonu devre dışı bırak ve indirme animasyonunu/metni göster
        btnDownload?.isEnabled = false
        btnDownload?.text = "..."

        downloadVideoFromBridge(url)
    }

    private fun downloadVideoFromBridge(tiktokUrl: String) {
        thread {
            var connection: HttpURLConnection? = null
            try {
                // Encoding keeps characters such as ? and & in the pasted link from splitting the
                // bridge's query string.
                val encodedUrl = URLEncoder.encode(tiktokUrl, "UTF-8")
                // The base address comes from the bridge.url system property, with a built-in
                // fallback, and the encoded link is appended as the one query parameter.
                val apiUrl = "${System.getProperty("bridge.url", "https://video-bridge.example/")}?tiktok_url=$encodedUrl"

                val url = URL(apiUrl)
                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                // Fifteen seconds each for opening the connection and for every read.
                connection.connectTimeout = 15000
                connection.readTimeout = 15000

                val responseCode = connection.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // use closes the reader once the whole body has been read into one string.
                    val responseText = BufferedReader(InputStreamReader(connection.inputStream)).use { reader ->
                        reader.readText()
                    }

                    val jsonResponse = JSONObject(responseText)
                    // Prefers download_url and falls back to url; with neither present the result
                    // is empty and treated as failure, while a body of {"url":"x"} yields x.
                    val videoUrl = jsonResponse.optString("download_url", jsonResponse.optString("url", ""))

                    if (videoUrl.isNotEmpty()) {
                        // A returned address containing this marker is handled as an error
                        // response rather than being downloaded.
                        if (videoUrl.contains("error.com")) {
                            showToastOnUi(getString(R.string.error_link))
                            resetButtonOnUi(false)
                        } else {
                            // Direkt Android sistem İndirme Yöneticisi'ne (DownloadManager) ver
                            // Bu sayede uygulamayı kapatsan bile indirme tamamlanıp bildirim çıkar!
                            runOnUiThread {
                                // The enqueue runs on the main thread; the helpers it calls post
                                // their own UI work as well.
                                downloadWithDownloadManager(videoUrl)
                            }
                        }
                    } else {
                        showToastOnUi(getString(R.string.error_link))
                        resetButtonOnUi(false)
                    }
                } else {
                    showToastOnUi(getString(R.string.error_link))
                    resetButtonOnUi(false)
                }
            } catch (e: Exception) {
                // Malformed JSON, network errors and any other exception all end in the same error
                // toast and button reset, and finally disconnects in every case.
                e.printStackTrace()
                showToastOnUi(getString(R.string.error_link))
                resetButtonOnUi(false)
            } finally {
                connection?.disconnect()
            }
        }
    }

    fun downloadWithDownloadManager(videoUrl: String) {
        try {
            // The millisecond timestamp gives each download its own file name in the public
            // Downloads folder.
            val fileName = "SociDown_${System.currentTimeMillis()}.mp4"
            val request = DownloadManager.Request(Uri.parse(videoUrl))
            request.setTitle("SociDown Video İndiriliyor")
            request.setDescription(fileName)
            // The system notification stays visible during the transfer and remains after it
            // completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            request.setAllowedOverMetered(true)
            request.setAllowedOverRoaming(true)

            val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            downloadManager.enqueue(request)

            // Success here means only that the request was queued; the transfer itself carries on
            // in the system download service.
            showToastOnUi(getString(R.string.success_msg))
            // Clearing the link makes later permission callbacks do nothing until a new link is
            // submitted.
            pendingUrl = null

            // Başarı! Butonu eski haline getir
            resetButtonOnUi(true)
        } catch (e: Exception) {
            e.printStackTrace()
            showToastOnUi(getString(R.string.error_link))
            resetButtonOnUi(false)
        }
    }

    /**
     * On success the label gets a green check mark appended; on failure the plain label is
     * restored, and both paths set black text and re-enable the button.
     */
    private fun resetButtonOnUi(isSuccess: Boolean) {
        runOnUiThread {
            btnDownload?.isEnabled = true
            val originalText = getString(R.string.button_text)
            if (isSuccess) {
                val checkMark = "  ✓"
                val fullText = originalText + checkMark
                val spannable = SpannableString(fullText)
                val greenColor = Color.parseColor("#4CAF50") // Canlı ve zarif bir yeşil
                // The span starts at the check mark, so the two spaces before it stay uncoloured;
                // for an 8-character label the mark sits at index 10 and the span covers 10 to 11.
                val startIndex = fullText.indexOf("✓")
                if (startIndex != -1) {
                    spannable.setSpan(
                        ForegroundColorSpan(greenColor),
                        startIndex,
                        fullText.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
                btnDownload?.setTextColor(Color.BLACK)
                btnDownload?.text = spannable
            } else {
                btnDownload?.text = originalText
                btnDownload?.setTextColor(Color.BLACK)
            }
        }
    }

    override fun onDestroy() {
        try {
            // Removing the callback stops a late dismiss or show failure from resuming the
            // download flow on this destroyed activity.
            mInterstitialAd?.fullScreenContentCallback = null
            topAdView?.destroy()
            bottomAdView?.destroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The pending link is dropped so nothing from this activity instance carries over.
        pendingUrl = null
        super.onDestroy()
    }
}
