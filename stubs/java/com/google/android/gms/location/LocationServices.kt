// Stand-in for Google Play services location, which needs the Play services app on the device:
// the fused client hands each request on to the platform's LocationManager at the requested
// interval, passes every fix to the callback as a LocationResult and removes it on request.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class FusedLocationProviderClient(context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = HashMap<LocationCallback, LocationListener>()

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?) {
        val listener = listeners.getOrPut(callback) { LocationListener { callback.onLocationResult(LocationResult(listOf(it))) } }
        for (provider in locationManager.getProviders(true)) {
            if (provider == LocationManager.PASSIVE_PROVIDER) continue
            locationManager.requestLocationUpdates(provider, request.intervalMillis, 0f, listener, looper ?: Looper.myLooper())
        }
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        listeners.remove(callback)?.let(locationManager::removeUpdates)
    }
}

class LocationRequest private constructor(val intervalMillis: Long) {
    class Builder(private var intervalMillis: Long) {
        fun setIntervalMillis(intervalMillis: Long) = apply { this.intervalMillis = intervalMillis }

        /** The platform's LocationManager has no such wait: every fix is handed on. */
        fun setWaitForAccurateLocation(wait: Boolean) = this

        fun build() = LocationRequest(intervalMillis)
    }
}

abstract class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult) {}
}

class LocationResult(val locations: List<Location>) {
    val lastLocation: Location?
        get() = locations.lastOrNull()
}
