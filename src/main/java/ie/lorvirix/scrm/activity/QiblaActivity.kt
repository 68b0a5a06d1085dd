/*
 * Shows a compass dial and a needle that points toward the Kaaba. Location updates start in
 * onCreate once either location permission is held or granted, and they only store the newest fix
 * in lastLocation. Accelerometer and magnetometer events, registered in onResume and removed in
 * onPause, drive everything on screen. Each event recomputes the device heading and animates the
 * dial to it. Once a location is known, the same event also animates the needle to the Qibla
 * bearing relative to that heading and updates the text. Until the first fix arrives, only the
 * dial turns.
 */
package ie.lorvirix.scrm.activity

import android.Manifest.permission
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.os.Bundle
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

import ie.lorvirix.scrm.R

class QiblaActivity : AppCompatActivity(), SensorEventListener {

    private lateinit var sensorManager: SensorManager
    private lateinit var ivCompass: ImageView
    private lateinit var ivNeedle: ImageView
    private lateinit var tvDirection: TextView

    /**
     * Each sensor event overwrites only its own array, so the heading is always computed with
     * whatever the other sensor last reported.
     */
    private val accelerometerReading = FloatArray(3)
    private val magnetometerReading = FloatArray(3)

    /**
     * These buffers are reused on every event. Of the orientation values, only index 0, the
     * azimuth in radians, is used.
     */
    private val rotationMatrix = FloatArray(9)
    private val orientation = FloatArray(3)
    /**
     * This is the previous heading in degrees, from 0 to 360. It is kept so each dial animation
     * starts where the last one ended.
     */
    private var compassAngle = 0.0

    /**
     * This is the needle rotation set by the previous event. It is the start point of the next
     * needle animation.
     */
    private var needleAngle = 0f

    private val qiblaLocation = Location("static_provider").apply {
        latitude = 21.422487 // Kaaba's latitude
        longitude = 39.826206 // Kaaba's longitude
    }
    /**
     * This is null until the first fix arrives, and while it is null onSensorChanged leaves the
     * needle and text untouched.
     */
    private var lastLocation: Location? = null

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationRequest: LocationRequest
    private lateinit var locationCallback: LocationCallback

    companion object {
        /**
         * This code pairs the request made in onCreate with its answer in
         * onRequestPermissionsResult.
         */
        private const val LOCATION_PERMISSION_REQUEST_CODE = 101
    }

    @SuppressLint("MissingPermission", "SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_qibla)

        val mToolbar = findViewById<Toolbar>(R.id.toolbar)
        this.setSupportActionBar(mToolbar)

        this.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        tvDirection = findViewById(R.id.tvDirection)
        ivCompass = findViewById(R.id.ivCompass)
        ivNeedle = findViewById(R.id.ivNeedle)


        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager

        // Initialize the location client
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // Location request setup
        locationRequest = LocationRequest.Builder(
            10 * 1000L // Update every 10 seconds
        )
            .setIntervalMillis(10 * 1000L)
            .setWaitForAccurateLocation(false)
            .build()

        // Location callback to receive updates

        locationCallback = object : LocationCallback() {

            @SuppressLint("SetTextI18n")
            override fun onLocationResult(locationResult: LocationResult) {
                // Only the newest fix is kept, and a result with no location leaves the previous
                // fix in place.
                locationResult.lastLocation?.let {
                    lastLocation = it
                }
            }
        }

        // Either permission is enough here. Without one, updates start only after the user grants
        // one in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(this, permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        ) {
            startLocationUpdates()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(permission.ACCESS_COARSE_LOCATION, permission.ACCESS_FINE_LOCATION), LOCATION_PERMISSION_REQUEST_CODE)
        }

    }

    override fun onPause() {
        super.onPause()
        // Sensor events stop while the screen is hidden, and onResume registers them again.
        sensorManager.unregisterListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Updates run from onCreate to here, so the callback does not outlive the screen.
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }



    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            // Results follow the requested order, coarse then fine, so either granted entry starts
            // updates. An empty array, as when the request is cancelled, closes the screen.
            if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) ||
                (grantResults.size > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                startLocationUpdates()
            } else {
                finish()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Listeners are registered only when the device has both sensors. If either is missing, no
        // events arrive and nothing on screen moves.
        sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.also { accelerometer ->
            sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)?.also { magneticField ->
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI)
                sensorManager.registerListener(this, magneticField, SensorManager.SENSOR_DELAY_UI)
            }
        }
    }


    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, accelerometerReading, 0, event.values.size)
        } else if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, magnetometerReading, 0, event.values.size)
        }

        SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerReading, magnetometerReading)
        SensorManager.getOrientation(rotationMatrix, orientation)

        // Get the current compass angle
        val currentCompassAngle = (Math.toDegrees(orientation[0].toDouble()) + 360) % 360

        // The angles are negated so the dial turns opposite to the device's rotation, starting
        // from the previous heading.
        val compassRotation = RotateAnimation(
            -compassAngle.toFloat(),
            -currentCompassAngle.toFloat(),
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        ).apply {
            // Each sensor event starts a new 1.5 s animation, which replaces any animation still
            // running on the view.
            duration = 1500
        }

        ivCompass.startAnimation(compassRotation)

        compassAngle = currentCompassAngle // update current compass angle

        // Rotate the needle to point towards Qibla
        lastLocation?.let {
            // Get the initial angle to Qibla
            var qiblaAngle = it.bearingTo(qiblaLocation)

            // Adjust qiblaAngle to be within 0-360 degrees
            if (qiblaAngle < 0) {
                // bearingTo gives degrees east of true north from -180 to 180, so a bearing of -30
                // becomes 330.
                qiblaAngle += 360f
            }


            // Calculate the needle rotation based on the compass angle
            var needleRotation = qiblaAngle - compassAngle.toFloat()

            // Ensure needleRotation is within 0-360 degrees for appropriate rotation
            if (needleRotation < 0) {
                // Both angles lie in 0 to 360, so the difference lies between -360 and 360. For
                // example, a Qibla bearing of 120 with a heading of 300 gives -180, which becomes
                // 180.
                needleRotation += 360f
            }

            val needleRotate = RotateAnimation(
                needleAngle,
                needleRotation,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f
            ).apply {
                duration = 1500
            }

            ivNeedle.startAnimation(needleRotate)

            // Keeping this value lets the next animation continue from where this one ends.
            needleAngle = needleRotation // update the needle angle

            // Update the text view
            tvDirection.text = "The Qibla Angle is ${qiblaAngle.toInt()}°" +
                    " at your Location"
        }
    }


    private fun startLocationUpdates() {
        // With a null looper, callbacks arrive on the calling thread's looper. Both callers run on
        // the main thread.
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null)
    }


    /**
     * Accuracy changes are ignored, and readings are used whatever accuracy they report.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }
}
