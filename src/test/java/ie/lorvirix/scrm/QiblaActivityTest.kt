/*
 * Robolectric tests of the Qibla screen. With location permission and both sensors present, a
 * simulated fix in Dublin plus one reading from each sensor must animate the needle and show the
 * bearing to the Kaaba. Tearing the activity down must leave no location listener. Without
 * permission, the activity asks for ACCESS_FINE_LOCATION and finishes when refused.
 */
package ie.lorvirix.scrm

import android.Manifest.permission
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import ie.lorvirix.scrm.activity.QiblaActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class QiblaActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun showsTheBearingFromTheFixToTheKaaba() {
        shadowOf(context).grantPermissions(permission.ACCESS_FINE_LOCATION)
        val sensors = shadowOf(context.getSystemService(SensorManager::class.java))
        // Sensors are added before setup, which runs the activity through onResume, so they
        // already exist when it looks for them.
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also(sensors::addSensor)
        val magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD).also(sensors::addSensor)
        val controller = Robolectric.buildActivity(QiblaActivity::class.java).setup()
        val activity = controller.get()

        val dublin = Location(LocationManager.GPS_PROVIDER).apply { latitude = 53.35; longitude = -6.26 }
        // The fix goes through LocationManager, the route FusedLocationProviderClient hands
        // requests to; idling the looper delivers it.
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(dublin)
        shadowOf(Looper.getMainLooper()).idle()
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(0f, 0f, 9.81f)).build())
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, floatArrayOf(0f, 20f, -40f)).build())

        val kaaba = Location("").apply { latitude = 21.422487; longitude = 39.826206 }
        // bearingTo gives the initial great-circle bearing, which from Dublin lies between 110 and
        // 118 degrees; the screen must show it truncated to an int.
        val bearing = dublin.bearingTo(kaaba).toInt()
        assertTrue(bearing in 110..118)
        assertNotNull(activity.findViewById<ImageView>(R.id.ivNeedle).animation)
        assertEquals("The Qibla Angle is $bearing° at your Location", activity.findViewById<TextView>(R.id.tvDirection).text.toString())

        controller.pause().stop().destroy()
        // Tearing down must remove the activity's location updates, leaving no listener
        // registered.
        assertTrue(shadowOf(context.getSystemService(LocationManager::class.java)).locationUpdateListeners.isEmpty())
    }

    @Test
    fun asksForLocationAndClosesWhenRefused() {
        val activity = Robolectric.buildActivity(QiblaActivity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(permission.ACCESS_FINE_LOCATION in request.requestedPermissions)

        val denied = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
        // Denying every requested permission must make the activity finish.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied)
        assertTrue(activity.isFinishing)
    }
}
