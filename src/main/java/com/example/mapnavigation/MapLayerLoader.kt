/*
 * Builds the base map layer for the chosen map type and then rebuilds the map view's layer stack
 * on the main thread. The base layer can be rendered from a local map file with a render theme,
 * read from an MBTiles file, or downloaded from an online tile server. loadMapLayer does the file
 * copying and layer building on the caller's dispatcher, then hands the result to applyMapLayers.
 * applyMapLayers swaps out the old base layer, re-adds the caller's overlay objects above it, and
 * may move the view to a start position and zoom.
 */
package com.example.mapnavigation

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.mapsforge.core.model.LatLong
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.android.util.AndroidUtil
import org.mapsforge.map.android.view.MapView
import org.mapsforge.map.datastore.MultiMapDataStore
import org.mapsforge.map.layer.Layer
import org.mapsforge.map.layer.download.TileDownloadLayer
import org.mapsforge.map.layer.overlay.Circle
import org.mapsforge.map.layer.overlay.Marker
import org.mapsforge.map.layer.overlay.Polygon
import org.mapsforge.map.layer.overlay.Polyline
import org.mapsforge.map.layer.renderer.TileRendererLayer
import org.mapsforge.map.reader.MapFile
import org.mapsforge.map.rendertheme.ExternalRenderTheme
import org.mapsforge.map.rendertheme.InternalRenderTheme
import org.mapsforge.map.rendertheme.XmlRenderTheme

/**
 * 선택한 지도 종류에 맞는 기본 레이어를 만들고,
 * 메인 스레드에서 오버레이와 함께 지도에 적용한다.
 */
suspend fun loadMapLayer(
    context: Context,
    mapView: MapView,
    mapType: MapType,
    mapUri: Uri?,
    themeUri: Uri?,
    mbtilesPath: String?,
    previousTrackPolyline: Polyline,
    recordingTrackPolyline: Polyline,
    drawingPolyline: Polyline,
    drawingGuidanceLine: Polyline,
    drawingPolygonGuidanceLineStart: Polyline,
    guidanceLine: Polyline,
    precisionCrosshairH: Polyline,
    precisionCrosshairV: Polyline,
    fixedZoomCursorMarker: Marker,
    circle10cm: Circle,
    circle50cm: Circle,
    circle1m: Circle,
    poiMarkers: List<Marker>,
    dxfLinePolylines: List<Polyline>,
    dxfPolygonPolygons: List<Polygon>,
    referenceLinePolylines: List<Polyline>,
    referencePolygonPolygons: List<Polygon>,
    userPolygonPolygons: List<Polygon>
) {
    try {
        // A new tile cache named "mapcache" is created on every load, sized to the display tile
        // size. Only the rendered and downloaded layers use it.
        val tileCache = AndroidUtil.createTileCache(context, "mapcache", mapView.model.displayModel.tileSize, 1f, 1.0)
        // All three stay null when a file input is missing or cannot be opened. applyMapLayers
        // then shows only the overlays and leaves the position and zoom unchanged.
        var baseLayer: Layer? = null
        var offlineStartPos: LatLong? = null
        var offlineStartZoom: Byte? = null
        when (mapType) {
            MapType.OFFLINE -> {
                if (mapUri != null) {
                    // MapFile needs a real file, so the content Uri is copied to a fixed name in
                    // cacheDir. Each load overwrites the previous copy. If the resolver returns no
                    // stream, the copy is skipped.
                    val mapFile = File(context.cacheDir, "current.map")
                    context.contentResolver.openInputStream(mapUri)?.use { ins -> FileOutputStream(mapFile).use { out -> ins.copyTo(out) } }
                    val mapDataStore = MapFile(mapFile)
                    // The start position stored in the map file is used to recentre the view after
                    // the layers are applied.
                    offlineStartPos = mapDataStore.startPosition()
                    val themeFile = themeUri?.let { u ->
                        File(context.cacheDir, "current.xml").also { f ->
                            context.contentResolver.openInputStream(u)?.use { ins -> FileOutputStream(f).use { out -> ins.copyTo(out) } }
                        }
                    }
                    // Without a theme Uri, the built-in default theme is used.
                    val xmlRenderTheme: XmlRenderTheme = themeFile?.let { ExternalRenderTheme(it) } ?: InternalRenderTheme.DEFAULT
                    // This takes the first declared DataPolicy constant. RETURN_ALL is used only
                    // if the enum has no constants.
                    val multiMapDataStore = MultiMapDataStore(MultiMapDataStore.DataPolicy.values().firstOrNull() ?: MultiMapDataStore.DataPolicy.RETURN_ALL)
                    // The two false flags stop the store's start zoom and start position from
                    // being used; the start position is applied instead through offlineStartPos.
                    multiMapDataStore.addMapDataStore(mapDataStore, false, false)
                    baseLayer = TileRendererLayer(tileCache, multiMapDataStore, mapView.model.mapViewPosition, AndroidGraphicFactory.INSTANCE)
                    baseLayer.setXmlRenderTheme(xmlRenderTheme)
                }
            }
            MapType.MBTILES -> {
                if (mbtilesPath != null) {
                    // When open returns null, baseLayer becomes null and no base layer is shown.
                    val layer = MbtilesLayer.open(File(mbtilesPath))
                    if (layer != null) {
                        val bb = layer.boundingBox
                        // If reading the current centre throws, it is treated as unknown and the
                        // layer centre is used.
                        val pos = try { mapView.model.mapViewPosition.center } catch (_: Exception) { null }
                        // The view stays where it is only when both values exist and the centre
                        // lies inside the bounds. For example, a null bounding box gives false, so
                        // the view jumps to the layer centre.
                        val coverageOk = if (bb == null || pos == null) false else (bb.contains(pos))
                        if (!coverageOk) offlineStartPos = layer.getCenterPosition()
                        // The zoom is set whenever the layer opens, even if the current position
                        // is kept.
                        offlineStartZoom = MbtilesLayer.preferredZoom(layer.getMinZoom(), layer.getMaxZoom())
                    }
                    baseLayer = layer
                }
            }
            // The online types leave the start position and zoom null, so the view keeps its
            // current place.
            MapType.GOOGLE_SATELLITE -> {
                val tileSource = OnlineMapSource("GoogleSat", "https://mt1.google.com/vt/lyrs=s&x={x}&y={y}&z={z}", 0, 20)
                baseLayer = TileDownloadLayer(tileCache, mapView.model.mapViewPosition, tileSource, AndroidGraphicFactory.INSTANCE)
            }
            MapType.VWORLD_STREET -> {
                val tileSource = OnlineMapSource("VworldStreet", "https://xdworld.vworld.kr/2d/Base/service/{z}/{x}/{y}.png", 0, 19)
                baseLayer = TileDownloadLayer(tileCache, mapView.model.mapViewPosition, tileSource, AndroidGraphicFactory.INSTANCE)
            }
            MapType.VWORLD_SATELLITE -> {
                val tileSource = OnlineMapSource("VworldSat", "https://xdworld.vworld.kr/2d/Satellite/service/{z}/{x}/{y}.jpeg", 0, 19)
                baseLayer = TileDownloadLayer(tileCache, mapView.model.mapViewPosition, tileSource, AndroidGraphicFactory.INSTANCE)
            }
        }
        // Layer-list and view changes are made on the main thread. Everything above runs on the
        // caller's dispatcher.
        withContext(Dispatchers.Main) {
            applyMapLayers(
                baseLayer = baseLayer,
                mapView = mapView,
                offlineStartPos = offlineStartPos,
                offlineStartZoom = offlineStartZoom,
                previousTrackPolyline = previousTrackPolyline,
                recordingTrackPolyline = recordingTrackPolyline,
                drawingPolyline = drawingPolyline,
                drawingGuidanceLine = drawingGuidanceLine,
                drawingPolygonGuidanceLineStart = drawingPolygonGuidanceLineStart,
                guidanceLine = guidanceLine,
                precisionCrosshairH = precisionCrosshairH,
                precisionCrosshairV = precisionCrosshairV,
                fixedZoomCursorMarker = fixedZoomCursorMarker,
                circle10cm = circle10cm,
                circle50cm = circle50cm,
                circle1m = circle1m,
                poiMarkers = poiMarkers,
                dxfLinePolylines = dxfLinePolylines,
                dxfPolygonPolygons = dxfPolygonPolygons,
                referenceLinePolylines = referenceLinePolylines,
                referencePolygonPolygons = referencePolygonPolygons,
                userPolygonPolygons = userPolygonPolygons
            )
        }
    } catch (e: Exception) {
        // Any failure, including a bad file or theme, is logged and rethrown. If it happens before the
        // switch to the main thread, no layer is applied.
        e.printStackTrace()
        // The exception is rethrown so the caller can report the failed load.
        throw e
    }
}

/**
 * 이전 레이어를 걷어내고 기본 레이어와 오버레이를 아래부터 올린다.
 */
fun applyMapLayers(
    baseLayer: Layer?,
    mapView: MapView,
    offlineStartPos: LatLong?,
    offlineStartZoom: Byte?,
    previousTrackPolyline: Polyline,
    recordingTrackPolyline: Polyline,
    drawingPolyline: Polyline,
    drawingGuidanceLine: Polyline,
    drawingPolygonGuidanceLineStart: Polyline,
    guidanceLine: Polyline,
    precisionCrosshairH: Polyline,
    precisionCrosshairV: Polyline,
    fixedZoomCursorMarker: Marker,
    circle10cm: Circle,
    circle50cm: Circle,
    circle1m: Circle,
    poiMarkers: List<Marker>,
    dxfLinePolylines: List<Polyline>,
    dxfPolygonPolygons: List<Polygon>,
    referenceLinePolylines: List<Polyline>,
    referencePolygonPolygons: List<Polygon>,
    userPolygonPolygons: List<Polygon>
) {
    // List order is drawing order, from bottom to top: polygons, then lines, then tracks and guide
    // lines, then POI markers. The circles go from 1m down to 10cm so smaller rings draw above
    // larger ones. The crosshair and cursor marker end up topmost.
    val overlays: List<Layer> = userPolygonPolygons + referencePolygonPolygons + dxfPolygonPolygons +
        referenceLinePolylines + dxfLinePolylines +
        listOf(previousTrackPolyline, recordingTrackPolyline, drawingPolyline, drawingGuidanceLine, drawingPolygonGuidanceLineStart, guidanceLine) +
        poiMarkers + listOf(circle1m, circle50cm, circle10cm, precisionCrosshairH, precisionCrosshairV, fixedZoomCursorMarker)
    val layers = mapView.layerManager.layers
    // Overlays are reused across loads; only the old base layer is destroyed.
    val oldBaseLayers = layers.filter { it !in overlays }
    // The list is cleared before onDestroy, so the view no longer holds a layer that is being torn
    // down.
    layers.clear()
    oldBaseLayers.forEach { it.onDestroy() }
    // A download layer must be resumed to start fetching tiles. The other base layers are added as
    // they are.
    baseLayer?.let { layers.add(it); (it as? TileDownloadLayer)?.onResume() }
    // Overlays are added after the base layer so they draw above it.
    layers.addAll(overlays)
    // The centre is set before the zoom, and each is applied only when loadMapLayer supplied it.
    offlineStartPos?.let { mapView.setCenter(it) }
    offlineStartZoom?.let { mapView.setZoomLevel(it) }
}
