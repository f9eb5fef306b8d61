package com.norlero.connect.features.tracking

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.location.Criteria
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.common.util.hasPermission
import org.koin.standalone.KoinComponent
import timber.log.Timber
import java.util.concurrent.TimeUnit

class Location(private val context: Context) : LocationListener, KoinComponent {

    private val manager: LocationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private var mode = Mode.Disabled

    var lastLocation: android.location.Location? = null

    @SuppressLint("MissingPermission")
    fun setLowPower() {
        // The mode checks make repeated calls no-ops, so listeners are never registered twice.
        if (mode == Mode.LowPower) return
        // If these checks fail, the mode stays unchanged, so a later call tries again.
        if (!Persistency.isWearerProfile) return
        if (!hasLocationPermission()) return

        // Drop the previous registration before requesting new parameters. When disabled, nothing
        // is registered, so there is nothing to remove.
        if (mode != Mode.Disabled) {
            manager.removeUpdates(this)
        }

        mode = Mode.LowPower
        Timber.d("Monitoring updates in low power mode")

        val updateMinimumTime = TimeUnit.MINUTES.toMillis(10)
        // A minimum distance of 0 leaves the 10-minute interval as the only throttle, applied to
        // both GPS and network providers.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, updateMinimumTime, 0F, this)
        manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, updateMinimumTime, 0F, this)
    }

    @SuppressLint("MissingPermission")
    fun setHighPrecision() {
        if (mode == Mode.HighPrecision) return
        if (!Persistency.isWearerProfile) return
        if (!hasLocationPermission()) return

        if (mode != Mode.Disabled) {
            manager.removeUpdates(this)
        }

        mode = Mode.HighPrecision
        Timber.d("Monitoring updates in high precision mode")

        val criteria = Criteria()
        criteria.powerRequirement = Criteria.POWER_MEDIUM
        criteria.accuracy = Criteria.ACCURACY_FINE
        val updateMinimumTime = TimeUnit.SECONDS.toMillis(30)
        // A null looper delivers callbacks on the calling thread's looper.
        manager.requestLocationUpdates(updateMinimumTime, 0f, criteria, this, null)
    }

    fun disable() {
        if (mode == Mode.Disabled) return
        manager.removeUpdates(this)
        mode = Mode.Disabled
        Timber.d("Stopped monitoring location updates")
    }

    enum class Mode {
        Disabled, LowPower, HighPrecision
    }

    private fun hasLocationPermission(): Boolean {
        val hasPermission = context.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        if (!hasPermission) {
            Timber.w("Location permission is disabled. Aborting...")
        }
        return hasPermission
    }

    /***** LocationListener  *****/
    override fun onLocationChanged(location: android.location.Location) {
        // Every provider writes here, so the newest fix wins whatever its source or accuracy.
        lastLocation = location
        Timber.d("New location: $location")
    }

    override fun onStatusChanged(provider: String, status: Int, extras: Bundle?) {
        Timber.d("Status changed")
    }

    override fun onProviderEnabled(provider: String) {
        Timber.d("Provider $provider enabled")
    }

    override fun onProviderDisabled(provider: String) {
        Timber.d("Provider $provider disabled")
    }
}
