/*
 * Holds process-wide state for the app: filter bitmaps built from .look assets, location tracking
 * for geotagging photos, and view fade helpers. getLutFilter turns a filter set and a slot into
 * the key filterType*9+slot in lutMap. Whenever fewer than 27 bitmaps are cached, it decodes the
 * active set on the calling thread and the other sets on a background thread. Each asset is read
 * fully, passed through AESCryptor.crypt in DECRYPT mode and decoded by BitmapFactory. When the
 * location preference is on, onCreate registers for location updates, and geoTag later writes the
 * most accurate last known fix into a photo's EXIF GPS tags on its own thread.
 */
package com.renredex.ninecam

import android.Manifest
import android.app.ProgressDialog
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Process
import android.support.multidex.MultiDex
import android.support.v4.app.ActivityCompat
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import com.renredex.ninecam.Utils.NineCamSharedPrefHelper
import com.renredex.ninecam.jni.AESCryptor

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Collections

import uk.co.chrisjenx.calligraphy.CalligraphyConfig

class Application : android.app.Application() {

    var bitmap: Bitmap? = null
    var screenWidth: Int = 0
    var screenHeight: Int = 0

    private var mDlg: ProgressDialog? = null
    var pref: NineCamSharedPrefHelper? = null

    private val fileName_1_0 = arrayOf(
        "9cam-v1-00001.look",
        "9cam-v1-00002.look",
        "9cam-v1-00003.look",
        "9cam-v1-00004.look",
        "9cam-v1-00005.look",
        "9cam-v1-00006.look",
        "9cam-v1-00007.look",
        "9cam-v1-00008.look",
        "9cam-v1-00009.look"
    )
    private val fileName_2_0_back = arrayOf(
        "Look-V2-01-B0902-Black.look",
        "Look-V2-02-Red-1-20170310.look",
        "Look-V2-03-BC-T0-00006-2-20170317.look",
        "Look-V2-04-B0902-LC06-2.look",
        "Look-V2-05-0903-170317.look",
        "Look-V2-06-LR-GY-160312.look",
        "Look-V2-07-B0902-A01-2.look",
        "Look-V2-08-BRet-0902-A01-0.look",
        "Look-V2-09-0902-161206.look"
    )

    private val fileName_2_0_front = arrayOf(
        "Look-V2-01-B0902-Black.look",
        "Look-V2-02-LR-GY-160312.look",
        "Look-V2-03-T2-LC-T8-00009-2.look",
        "Look-V2-04-T1-CD-T3-00008-02-20170320.look",
        "Look-V2-05-BC-T1-00002-2-20170321.look",
        "Look-V2-06-BC-T0-00006-2-20170317.look",
        "Look-V2-07-B0902-LC06-2.look",
        "Look-V2-08-B0902-A01-2.look",
        "Look-V2-09-T1-CD-T3-00004.look"
    )

    /**
     * Index i pairs fileDirectory[i] with fileArray[i]; each inner array holds nine names, which
     * the key formula i*9+j relies on, so keys run from 0 to 26 with no overlap between sets.
     */
    private val fileArray: Array<Array<String>> = arrayOf(fileName_1_0, fileName_2_0_back, fileName_2_0_front)
    private val fileDirectory = arrayOf(
        "9cam_1_0",
        "9cam_2_0_back",
        "9cam_2_0_front"
    )
    /**
     * Selects which of the three sets getLutFilter reads from; onCreate sets it to 0 or 1 from the
     * oldFilter preference.
     */
    var filterType = 0

    // Filled by the decode thread while the UI thread reads it.
    val lutMap: MutableMap<Int, Bitmap> = Collections.synchronizedMap(mutableMapOf())
    /**
     * Ten drawable ids, indexed 0 to 9.
     */
    var shutters = intArrayOf(
        R.drawable.btn_video_0,
        R.drawable.btn_video_1,
        R.drawable.btn_video_2,
        R.drawable.btn_video_3,
        R.drawable.btn_video_4,
        R.drawable.btn_video_5,
        R.drawable.btn_video_6,
        R.drawable.btn_video_7,
        R.drawable.btn_video_8,
        R.drawable.btn_video_9
    )
    private var mLocationManager: LocationManager? = null
    private var location: Location? = null


    override fun onCreate() {
        super.onCreate()
        CalligraphyConfig.initDefault(CalligraphyConfig.Builder()
            .setDefaultFontPath("fonts/NotoSans-Regular.ttf")
            .setFontAttrId(R.attr.fontPath)
            .build()
        )

        // Starts with no decoded bitmaps; getLutFilter fills the map on first use.
        lutMap.clear()

        pref = NineCamSharedPrefHelper.getInstance(applicationContext)

        // Location updates are requested only when the location preference is on; geoTag checks
        // the same flag.
        if(pref!!.location) {
            requestLocation()
        }

        // With oldFilter the keys used are 0 to 8 (9cam_1_0), otherwise 9 to 17 (9cam_2_0_back).
        if(pref!!.oldFilter) {
            filterType = 0
        }else{
            filterType = 1
        }
    }

    override fun onTerminate() {
        super.onTerminate()
        removeLocation()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    protected override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // Runs after super.attachBaseContext because MultiDex needs the base context attached
        // before it can install the secondary dex files.
        MultiDex.install(this)
    }

    /**
     * Sets the view transparent and visible, then posts a zero-delay Runnable that restores full
     * alpha, starts the fadeout or fadein animation and marks the view INVISIBLE. A ViewGroup
     * still draws a child whose animation is running, so the fade plays, and the view stays hidden
     * once it ends. Handler() binds to the calling thread's Looper, so this must be called from a
     * thread that has one.
     */
    fun timerFadeAnimation(tv: View, isfadeOut: Boolean, listner: Animation.AnimationListener?) {
        tv.alpha = 0f
        tv.visibility = View.VISIBLE
        val animationFade: Animation
        if (isfadeOut) {
            animationFade = AnimationUtils.loadAnimation(this, R.anim.fadeout)

        } else {
            animationFade = AnimationUtils.loadAnimation(this, R.anim.fadein)
        }
        animationFade.setAnimationListener(listner)

        val mhandler = Handler()
        mhandler.postDelayed({
            tv.alpha = 1.0f
            tv.startAnimation(animationFade)
            tv.visibility = View.INVISIBLE
        }, 0)

    }

    /**
     * Works like timerFadeAnimation but uses the timerout/timerin animations and leaves the view
     * GONE afterwards, so it also stops taking layout space.
     */
    fun fadeAnimation(tv: View, isfadeOut: Boolean, listner: Animation.AnimationListener?) {
        tv.alpha = 0f
        tv.visibility = View.VISIBLE
        val animationFade: Animation
        if (isfadeOut) {
            animationFade = AnimationUtils.loadAnimation(this, R.anim.timerout)

        } else {
            animationFade = AnimationUtils.loadAnimation(this, R.anim.timerin)
        }
        animationFade.setAnimationListener(listner)

        val mhandler = Handler()
        mhandler.postDelayed({
            tv.alpha = 1.0f
            tv.startAnimation(animationFade)
            tv.visibility = View.GONE
        }, 0)
    }

    /**
     * Returns the bitmap for slot type of the active set. Example: filterType 1 and type 4 give
     * index 13. Fewer than 27 entries (3 sets of 9) triggers decodeLutFilter, which fills the
     * active set before returning. If that asset failed to decode, getValue throws
     * NoSuchElementException for the missing key.
     */
    fun getLutFilter(type: Int) : Bitmap {
        if(lutMap.size < 27) {
            decodeLutFilter();
        }

        var index : Int = (filterType * 9) + type;
        Log.d(TAG, "Filter Index : " + index);
        return lutMap.getValue(index);
    }

    /**
     * Registers mLocationListener with the network and GPS providers, notifying at most every 1000
     * ms or 1 m of movement. When neither location permission is granted nothing is requested and
     * no error is raised. Without an explicit Looper the callbacks arrive on the calling thread's
     * Looper, which is the main thread when called from onCreate.
     */
    fun requestLocation(){
        if(mLocationManager == null) {
            mLocationManager = applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

        }else{


            mLocationManager!!.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                1000, /* 통지사이의 최소 시간간격 (miliSecond) */
                1f, /* 통지사이의 최소 변경거리 (m) */
                mLocationListener
            )
            mLocationManager!!.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                1000, /* 통지사이의 최소 시간간격 (miliSecond) */
                1f, /* 통지사이의 최소 변경거리 (m) */
                mLocationListener
            )


        }
    }

    /**
     * Only unregisters when a location permission is held; if requestLocation never created
     * mLocationManager, the safe call makes this a no-op.
     */
    fun removeLocation(){
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

        }else{
            if (mLocationListener != null) {
                mLocationManager?.removeUpdates(mLocationListener)
            }
        }
    }

    /**
     * Every callback is empty; positions are read later through getLastKnownLocation instead of
     * being stored here.
     */
    private val mLocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {

        }

        override fun onProviderDisabled(provider: String) {

        }

        override fun onProviderEnabled(provider: String) {

        }

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {

        }
    }

    /**
     * Formats coordinates in the rational DMS strings that ExifInterface expects for GPS tags.
     */
    object GPS {
        /**
         * Shared buffer reused by convert, which is why convert is synchronized on this object
         * when several geoTag threads run at once.
         */
        private val sb = StringBuilder(20)

        /**
         * returns ref for latitude which is S or N.
         * @param latitude
         * @return S or N
         */
        fun latitudeRef(latitude: Double): String {
            return if (latitude < 0.0) "S" else "N"
        }

        /**
         * returns ref for longitude which is W or E.
         * @param longitude
         * @return W or E
         */
        fun longitudeRef(longitude: Double): String {
            return if (longitude < 0.0) "W" else "E"
        }

        /**
         * convert latitude into DMS (degree minute second) format. For instance<br></br>
         * -79.948862 becomes<br></br>
         * 79/1,56/1,55903/1000,<br></br>
         * It works for latitude and longitude<br></br>
         * @param latitude could be longitude.
         * @return the DMS string
         */
        @Synchronized
        fun convert(latitude: Double): String {
            // Example: 37.5 gives degree 37, then 37.5*60-37*60 = 30 for minute, then 30*60-30*60
            // = 0, so the result is "37/1,30/1,0/1000,". The sign is dropped here and carried by
            // the Ref tags instead.
            var latitude = latitude
            latitude = Math.abs(latitude)
            val degree = latitude.toInt()
            latitude *= 60.0
            latitude -= degree * 60.0
            val minute = latitude.toInt()
            latitude *= 60.0
            latitude -= minute * 60.0
            // Seconds are kept to thousandths and truncated, not rounded, to match the /1000
            // denominator.
            val second = (latitude * 1000.0).toInt()

            sb.setLength(0)
            sb.append(degree)
            sb.append("/1,")
            sb.append(minute)
            sb.append("/1,")
            sb.append(second)
            sb.append("/1000,")
            return sb.toString()
        }
    }

    /**
     * Starts a new thread for each call, and only when the location preference is on. Without a
     * location permission, or when no provider has a last known fix, the file is left unchanged.
     * Otherwise latitude and longitude are written as DMS values plus S/N and W/E refs;
     * saveAttributes rewrites the file, and an IOException is only printed.
     */
    fun geoTag(mCtx : Context, filePath: String) {
        if(pref!!.location) {
            val geoTagThread = Thread(object : Runnable {
                override fun run() {
                    if (ActivityCompat.checkSelfPermission(
                            mCtx,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                            mCtx,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                    } else {
                        // Stores the fix in the shared location field, which each geoTag thread
                        // overwrites.
                        location = getLastKnownLocation()
                        location?.let { location ->
                            val longitude = location.longitude
                            val latitude = location.latitude
                            try {
                                val exif = ExifInterface(filePath)
                                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, GPS.convert(latitude))
                                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, GPS.latitudeRef(latitude))
                                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, GPS.convert(longitude))
                                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, GPS.longitudeRef(longitude))
                                exif.saveAttributes()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            })
            geoTagThread.start()
        }
    }

    /**
     * Returns the fix with the smallest accuracy radius among enabled providers, or null when no
     * permission is held or none has a fix. Example: a network fix at 30 m and a GPS fix at 8 m
     * give the GPS fix.
     */
    private fun getLastKnownLocation(): Location? {
        var bestLocation: Location? = null
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {

        } else {

            if (mLocationManager == null) {
                mLocationManager = applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            }

            val providers = mLocationManager!!.getProviders(true)
            for (provider in providers) {
                val l = mLocationManager!!.getLastKnownLocation(provider) ?: continue
                if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                    bestLocation = l
                }
            }
        }
        return bestLocation
    }

    fun getPathFromUri(uri: Uri): String {
        var path = ""
        // use closes the cursor even if reading the column throws.
        contentResolver.query(uri, null, null, null, null)!!.use { cursor ->
            // Reads the "_data" column of the first row of the query result; with no row or no
            // such column the path stays empty.
            val column = cursor.getColumnIndex("_data")
            if (cursor.moveToNext() && column >= 0) path = cursor.getString(column)
        }
        return path
    }

    // Decodes the current filter set right away, then the remaining sets on a background thread.
    fun decodeLutFilter() {

            // First pass runs on the calling thread, so the active set is in lutMap before
            // getLutFilter reads it; keys already present are skipped.
            for(j in 0..fileArray[filterType].size - 1) {
                var lutKey = (filterType * 9) + j

                if(!lutMap.containsKey(lutKey)){
                    val subPath = fileDirectory[filterType] + "/" + fileArray[filterType][j]
                    Log.d(TAG, "Path : "+ subPath)
                    try {
                        val am = resources.assets
                        val inputStream = am.open(subPath)
                        var lutByte = inputStreamToByteArray(inputStream)
                        inputStream.close()
                        lutByte = AESCryptor.crypt(lutByte!!, System.currentTimeMillis(), AESCryptor.DECRYPT)
                        val bitmap = BitmapFactory.decodeByteArray(lutByte, 0, lutByte.size)
                        // A failed asset leaves its key absent, so the map stays below 27 entries
                        // and later getLutFilter calls try decoding again.
                        lutMap[lutKey] = bitmap;
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                }
            }

        // Second pass walks all three sets and fills any key still missing; each call to
        // decodeLutFilter starts another such thread.
        Thread(object : Runnable {
            override fun run() {
                for(i in 0..fileDirectory.size - 1) {
                    for(j in 0..fileArray[i].size - 1) {
                        var lutKey = (i * 9) + j
                        if(!lutMap.containsKey(lutKey)){
                            val subPath = fileDirectory[i] + "/" + fileArray[i][j]
                            Log.d(TAG, "Path : "+ subPath)
                            try {
                                val am = resources.assets
                                val inputStream = am.open(subPath)
                                var lutByte = inputStreamToByteArray(inputStream)
                                inputStream.close()
                                lutByte = AESCryptor.crypt(lutByte!!, System.currentTimeMillis(), AESCryptor.DECRYPT)
                                val bitmap = BitmapFactory.decodeByteArray(lutByte, 0, lutByte.size)
                                lutMap[lutKey] = bitmap;
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }

                        }
                    }
                }
            }
        }).start()

    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1. On an IOException the bytes
     * read so far are discarded and null is returned.
     */
    fun inputStreamToByteArray(inputStream: InputStream): ByteArray? {
        var resBytes: ByteArray? = null
        val bos = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        var len: Int = 0
        try {
            while (inputStream.read(buffer).also({ len = it }) != -1) {
                bos.write(buffer, 0, len)
            }
            resBytes = bos.toByteArray()
            bos.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return resBytes
    }

    /**
     * Static access to the single Application instance and the main thread's handler, thread and
     * thread id, all set in the init block.
     */
    companion object {
        private var mApplicationContext: Application? = null
        private var mMainThread: Thread? = null
        private var mMainThreadsHandler: Handler? = null
        private var mMainThreadId: Int = 0

        val application: Application?
            get() = mApplicationContext

        val mainThreadHandler: Handler?
            get() = mMainThreadsHandler


        val mainThread: Thread?
            get() = mMainThread

        val mainThreadId: Int
            get() = mMainThreadId

        val TAG: String = Application::class.java.name


    }



    /**
     * Runs after every property initializer, during construction, on the main thread where Android
     * creates the Application. This loads the native library before any member uses it and gives
     * Handler() the main Looper.
     */
    init {
        System.loadLibrary("native-lib")
        mApplicationContext = this
        mMainThreadsHandler = Handler()
        mMainThread = Thread.currentThread()
        mMainThreadId = Process.myTid()
    }

}
