/*
 * Shows a mapsforge MapView as the whole screen. onCreate starts loading its base layer on an IO
 * coroutine, choosing the layer kind from the intent's mapType extra. It also hands over the
 * intent's data URI, theme URI, MBTiles path and fresh overlay objects. The Job is kept in loading
 * so callers can wait for it, and onDestroy tears the view down.
 */
package com.example.mapnavigation

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.android.view.MapView
import org.mapsforge.map.layer.overlay.Circle
import org.mapsforge.map.layer.overlay.Marker
import org.mapsforge.map.layer.overlay.Polyline

/**
 * 인텐트가 고른 지도를 띄우는 시작 화면.
 */
class MainActivity : Activity() {
    lateinit var mapView: MapView
    lateinit var loading: Job

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before the MapView and the paint below are built, since both use the graphic
        // factory.
        AndroidGraphicFactory.createInstance(application)
        mapView = MapView(this).apply { setZoomLevel(16) }
        setContentView(mapView)
        val paint = AndroidGraphicFactory.INSTANCE.createPaint()
        fun line() = Polyline(paint, AndroidGraphicFactory.INSTANCE)
        fun circle() = Circle(null, 1f, null, paint)
        // A missing extra falls back to OFFLINE, and an unknown name throws here, before any load
        // starts.
        val mapType = MapType.valueOf(intent.getStringExtra("mapType") ?: "OFFLINE")
        // async keeps a failed load in loading, not ending the app.
        loading = CoroutineScope(Dispatchers.IO).async {
            loadMapLayer(
                this@MainActivity, mapView, mapType, intent.data, intent.getStringExtra("themeUri")?.let(Uri::parse),
                intent.getStringExtra("mbtilesPath"), line(), line(), line(), line(), line(), line(), line(), line(),
                Marker(null, null, 0, 0), circle(), circle(), circle(), listOf(), listOf(), listOf(), listOf(), listOf(), listOf()
            )
        }
    }

    override fun onDestroy() {
        mapView.destroyAll()
        super.onDestroy()
    }
}
