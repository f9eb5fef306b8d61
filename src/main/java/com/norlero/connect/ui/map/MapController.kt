/*
 * Shows one wearer on a Google map: the latest reported position as a marker, plus safe and unsafe
 * zones as tinted polygons with text labels. MapPresenter loads the wearer, the zones and, while
 * the app is in the foreground, polls the last location every 30 seconds. Each result becomes a
 * copy of one MapViewState pushed through a BehaviorProcessor. Once the map is ready, the
 * controller compares each state with the previous one and redraws only the parts that changed. It
 * also forwards its own lifecycle callbacks to the embedded MapView.
 */
package com.norlero.connect.ui.map

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.support.v4.graphics.ColorUtils
import android.support.v7.widget.Toolbar
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.norlero.connect.R
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.common.util.AppState
import com.norlero.connect.common.util.scanWithPrevious
import com.norlero.connect.features.analytic.Analytics
import com.norlero.connect.features.analytic.Event
import com.norlero.connect.features.api.Harrier
import com.norlero.connect.features.api.endpoints.GetZonesResponse
import com.norlero.connect.features.wearer.Wearer
import com.norlero.connect.features.wearer.WearerManager
import com.norlero.connect.ui.base.BaseController
import com.norlero.connect.util.formatter
import com.norlero.connect.widget.SFProTextView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.rxkotlin.addTo

import java.util.Date
import java.util.concurrent.TimeUnit

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class MapController(bundle: Bundle? = null) : BaseController(bundle), OnMapReadyCallback {

    private companion object {
        const val WEARER_ID_KEY = "wearer_id"
    }

    /**
     * Convenience constructor; the wearer id travels in the args bundle, so the controller can be
     * rebuilt from its bundle alone.
     */
    constructor(wearerId: Long) : this(
        Bundle().apply {
            putLong(WEARER_ID_KEY, wearerId)
        }
    )

    data class Location(val latLng: LatLng, val date: Date, val address: String?)

    data class Zone(val points: List<LatLng>, val name: String, val type: GetZonesResponse.ZoneType)

    data class MapViewState(
        val location: Location? = null,
        val zones: List<Zone>? = null,
        val wearerInfo: Wearer? = null
    )

    class MapPresenter(wearerId: Long) : KoinComponent {

        // Uses only the first wearer the repository emits; if getWearer returns null, the
        // safe-call chain subscribes to nothing and wearerInfo stays null.
        @SuppressLint("CheckResult")
        private fun loadWearerInfo(wearerId: Long) {
            repository.getWearer(wearerId)?.
            take(1)
                ?.singleOrError()
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe { wearer -> state = state.copy(wearerInfo = wearer) }?.addTo(
                disposables
            )
        }

        // Starts two independent streams: a one-shot zones request and a foreground-gated location
        // poll, both disposed through disposables.
        @SuppressLint("CheckResult")
        private fun loadLastLocation(wearerId: Long) {
            val phoneNumber = Persistency.profilePhone

            // A null zone name or type throws inside map, and onErrorComplete turns any failure
            // into silent completion, so zones stays null and nothing is drawn.
            Harrier.getWearerZones(phoneNumber, wearerId)
                .map {
                    val zones = it.result.zones
                    zones.map { zone ->
                        Zone(zone.locations.map { LatLng(it.first, it.second) }, zone.name!!, zone.type!!)
                    }
                }
                .toMaybe()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess { state = state.copy(zones = it) }
                .onErrorComplete()
                .subscribe()
                .addTo(disposables)

            // Ticks immediately and then every 30 seconds. Each tick asks for one location; an
            // empty list makes first() throw, and onErrorComplete drops just that tick without
            // ending the poll.
            val source = Flowable.interval(0, 30, TimeUnit.SECONDS)
                .flatMapMaybe {
                    Harrier.getWearerLastLocations(phoneNumber, wearerId, 1)
                        .map {
                            val locations = it.result.locations
                            locations.first()
                        }
                        .map { location -> Location(LatLng(location.latitude, location.longitude), location.date, null) }
                        .toMaybe()
                        .onErrorComplete()
                }

            // Poll the last location only while the app is in the foreground
            AppState.foregroundRelay.switchMap {
                if (it) {
                    source
                } else {
                    // switchMap disposes the running interval when the app goes to the background,
                    // and each return to the foreground starts a fresh one that fetches at once.
                    return@switchMap Flowable.empty<Location>()
                }
            }
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { state = state.copy(location = it) }
                .subscribe()
                .addTo(disposables)
        }

        private val context: Context by inject()
        private val repository: WearerManager by inject()

        // Every write happens on the main thread because each stream observes there before copying
        // the state. The initializer assigns the backing field directly, so stateRelay is not
        // touched before it exists.
        var state = MapViewState()
            set(value) {
                field = value
                stateRelay.offer(value)
            }

        // Replays the latest state to each new subscriber, so a map recreated after view
        // destruction receives the current data immediately.
        val stateRelay: BehaviorProcessor<MapViewState> = BehaviorProcessor.createDefault(state)

        fun destroy() {
            disposables.dispose()
        }

        // Must be initialized before the init block below, because the load methods add to it;
        // property initializers and init blocks run in textual order.
        private val disposables: CompositeDisposable = CompositeDisposable()

        init {
            loadWearerInfo(wearerId)
            loadLastLocation(wearerId)
        }


    }

    private val wearerId = args.getLong(WEARER_ID_KEY)

    /**
     * Created on first access, normally the first onMapReady, so the loads start only once a map
     * can show them.
     */
    private val presenter: MapPresenter by lazy {
        MapPresenter(wearerId)
    }

    private var googleMap: GoogleMap? = null
    private var lastMarker: Marker? = null
    private var lastPolygons: List<Polygon>? = null
    private var lastZoneMarkers: List<Marker>? = null
    /**
     * Holds the bundle from onCreateView until onViewCreated hands it to MapView.onCreate.
     */
    private var savedState: Bundle? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedState: Bundle?): View {
        this.savedState = savedState
        return inflater.inflate(R.layout.map_controller, container, false)
    }

    /**
     * MapView requires onCreate before getMapAsync, which later calls onMapReady on this
     * controller.
     */
    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        containerView.findViewById<MapView>(R.id.mapview).onCreate(savedState)
        containerView.findViewById<MapView>(R.id.mapview).getMapAsync(this)
        containerView.findViewById<Toolbar>(R.id.map_toolbar).apply {
            setNavigationOnClickListener {
                router.popController(this@MapController)
            }
        }
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        containerView.findViewById<MapView>(R.id.mapview).onResume()
        Analytics.logEvent(Event.Screens.connectionMap)
    }

    override fun onDetach(view: View) {
        containerView.findViewById<MapView>(R.id.mapview).onPause()
        super.onDetach(view)
    }

    /**
     * Removes the stale marker and polygon references and clears googleMap, so a render arriving
     * after the view is gone is skipped by googleMap?.let.
     */
    override fun onDestroyView(view: View) {
        lastMarker = null
        lastPolygons = null
        lastZoneMarkers = null
        containerView.findViewById<MapView>(R.id.mapview).onDestroy()
        googleMap = null
        super.onDestroyView(view)
    }

    override fun onDestroy() {
        presenter.destroy()
        super.onDestroy()
    }

    override fun onSaveViewState(view: View, outState: Bundle) {
        containerView.findViewById<MapView>(R.id.mapview).onSaveInstanceState(outState)
        super.onSaveViewState(view, outState)
    }

    override fun onMapReady(map: GoogleMap) {
        googleMap = map
        // Pairs each state with the one before it. On the first emission the previous state is
        // null, so every non-null part is drawn.
        presenter.stateRelay.scanWithPrevious().subscribeWithView { (state, lastState) ->
            val location = state.location
            if (location != null && location != lastState?.location) {
                renderLocation(location)
            }
            val zones = state.zones
            if (zones != null && zones != lastState?.zones) {
                renderZones(zones)
            }
            if (state.wearerInfo != null && state.wearerInfo != lastState?.wearerInfo) {
                setTitle(state.wearerInfo.name)
            }
        }

    }

    private fun setTitle(name: String?) {
        containerView.findViewById<TextView>(R.id.map_toolbar_text).apply {
            text = name
        }
    }

    /**
     * Removes the previous marker first, so at most one location marker is shown. The camera then
     * animates to zoom level 15 centred on the new position.
     */
    private fun renderLocation(location: Location) {
        view?.context?.let { context ->
            googleMap?.let { map ->
                containerView.findViewById<SFProTextView>(R.id.map_controller_last_location_time).text =
                    location.date.formatter(context).withDate().withHour().format()
                val markerOptions = MarkerOptions().position(location.latLng)
                location.address?.let {
                    markerOptions.title(it)
                }
                lastMarker?.remove()
                lastMarker = map.addMarker(markerOptions)
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(location.latLng, 15f))
            }
        }
    }

    /**
     * Removes every old polygon and label before drawing, so the map always matches the latest
     * zone list rather than accumulating zones.
     */
    private fun renderZones(zones: List<Zone>) {
        view?.context?.let { context ->
            googleMap?.let { map ->
                lastPolygons?.forEach {
                    it.remove()
                }
                val newPolygons = arrayListOf<Polygon>()
                lastZoneMarkers?.forEach {
                    it.remove()
                }
                val newMarkers = arrayListOf<Marker>()
                zones.forEach { zone ->
                    val centroid = calculateCentroid(zone.points)
                    val color = when (zone.type) {
                        // Fill alpha 0x1a is 26/255, about 10% opacity; stroke alpha 0xcc is
                        // 204/255, 80%.
                        GetZonesResponse.ZoneType.Safe -> Color.BLUE
                        GetZonesResponse.ZoneType.Unsafe -> Color.RED
                    }
                    val polygon = map.addPolygon(
                        PolygonOptions().addAll(zone.points)
                            .fillColor(ColorUtils.setAlphaComponent(color, 0x1a))
                            .strokeColor(ColorUtils.setAlphaComponent(color, 0xcc))
                            .strokeWidth(5F)
                    )
                    newPolygons.add(polygon)

                    val marker = addText(context, map, centroid, color, zone.name)
                    newMarkers.add(marker)
                }
                lastPolygons = newPolygons
                lastZoneMarkers = newMarkers
            }
        }
    }

    /**
     * Returns the plain mean of the vertices, not the area centroid. For example,
     * (0,0),(0,2),(2,2),(2,0) gives (1,1). An empty list divides 0.0 by 0.0 and yields NaN for
     * both coordinates.
     */
    fun calculateCentroid(points: List<LatLng>): LatLng {
        var cx = 0.0
        var cy = 0.0
        points.forEach { point ->
            cx += point.latitude
            cy += point.longitude
        }
        cx /= points.size.toDouble()
        cy /= points.size.toDouble()
        return LatLng(cx, cy)
    }

    /**
     * Renders the zone name into a bitmap and places it as a marker icon, since map markers cannot
     * draw styled text directly.
     */
    fun addText(context: Context, map: GoogleMap, location: LatLng, color: Int, text: String): Marker {
        val scale = context.resources.displayMetrics.scaledDensity
        // 16 sp in pixels; with scaledDensity 2 the text is 32 px and the outline stroke below is
        // 4 px.
        val spTextSize = 16 * scale
        // White outline drawn beneath the colored fill text
        val textPaint = TextPaint().apply {
            isAntiAlias = true
            this.color = color
            this.color = Color.WHITE
            textAlign = Paint.Align.CENTER
            textSize = spTextSize
            style = Paint.Style.STROKE
            strokeWidth = scale * 2
        }
        val textPaintFill = TextPaint().apply {
            isAntiAlias = true
            this.color = ColorUtils.setAlphaComponent(color, 0xcc)
            textAlign = Paint.Align.CENTER
            textSize = spTextSize
        }
        // Fixed 300 px layout width; longer names wrap onto more lines, and the bitmap height
        // follows the layout height.
        val width = 300
        val staticLayoutWhite = StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 1f, true)
        val staticLayoutFill = StaticLayout(text, textPaintFill, width, Layout.Alignment.ALIGN_NORMAL, 1f, 1f, true)
        val bitmap = Bitmap.createBitmap(width, staticLayoutWhite.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Centre-aligned text is drawn around x = 0, so shifting by half the width (150) centres
        // it. dy works out to 0 because the bitmap is exactly the layout height.
        val dx = canvas.width / 2f
        val dy = canvas.height / 2f - staticLayoutWhite.height/2f
        val state = canvas.save()
        canvas.translate(dx, dy)
        try {
            // The outline layout is drawn before the fill layout, so the coloured text sits on top
            // of its white border.
            staticLayoutWhite.draw(canvas)
            staticLayoutFill.draw(canvas)
        } finally {
            // Restores the canvas translation even if drawing throws.
            canvas.restoreToCount(state)
        }
        // Anchor (0.5, 1) pins the bottom centre of the bitmap to the centroid, so the label
        // appears just above the zone's centre.
        return map.addMarker(
            MarkerOptions().position(location)
                .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                .anchor(0.5f, 1f)
        )
    }
}
