/*
 * Robolectric tests that launch MainActivity with intents pointing at files under
 * src/test/resources, wait for its loading job, then check the map's layers. start builds the
 * intent and idles the main looper until the job completes, so work the load posts to the main
 * thread also runs. kinds checks the layer class order a load should yield. The tests cover an
 * offline map with a theme, files of the wrong kind, an MBTiles file and its reload, and the three
 * online sources.
 */
package com.example.mapnavigation

import android.content.Intent
import android.net.Uri
import android.os.Looper
import java.io.File
import java.lang.reflect.Proxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.model.LatLong
import org.mapsforge.core.model.Tile
import org.mapsforge.map.layer.download.TileDownloadLayer
import org.mapsforge.map.layer.download.tilesource.TileSource
import org.mapsforge.map.layer.overlay.Circle
import org.mapsforge.map.layer.overlay.Marker
import org.mapsforge.map.layer.overlay.Polyline
import org.mapsforge.map.layer.renderer.TileRendererLayer
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapLayerLoaderTest {
    private fun await(job: Job) {
        while (!job.isCompleted) shadowOf(Looper.getMainLooper()).idle()
    }

    private fun start(type: MapType, map: String? = null, theme: String? = null, mbtiles: String? = null): MainActivity {
        fun uri(name: String) = Uri.fromFile(File("src/test/resources/$name"))
        val intent = Intent().setData(map?.let(::uri)).putExtra("mapType", type.name)
            .putExtra("themeUri", theme?.let { uri(it).toString() }).putExtra("mbtilesPath", mbtiles?.let { "src/test/resources/$it" })
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { await(it.loading) }
    }

    private fun layers(activity: MainActivity) = activity.mapView.layerManager.layers.toList()

    /**
     * The expected order is the base layer if any, six polylines, three circles, two more
     * polylines, then the marker.
     */
    private fun kinds(base: Any?, layers: List<Any>) = assertEquals(
        listOfNotNull(base) + List(6) { Polyline::class } + List(3) { Circle::class } + List(2) { Polyline::class } + Marker::class,
        layers.map { it::class }
    )

    @Test
    fun offlineMapWithThemeGoesUnderTheOverlaysAtItsStartPosition() {
        val activity = start(MapType.OFFLINE, "seoul.map", "theme.xml")
        kinds(TileRendererLayer::class, layers(activity))
        assertEquals(LatLong(37.570705, 126.968994), activity.mapView.model.mapViewPosition.center)
        // Reads the parsed theme through the renderer layer, showing theme.xml was applied.
        assertEquals(0xff123456.toInt(), (layers(activity)[0] as TileRendererLayer).renderThemeFuture.get().mapBackground)
    }

    @Test
    fun filesOfTheWrongKindLeaveNoBaseLayer() {
        // Theme XML given as offline map data leaves no layers at all. Given as an MBTiles path,
        // it still gets the overlays but no base.
        assertEquals(listOf<Any>(), layers(start(MapType.OFFLINE, "theme.xml")))
        kinds(null, layers(start(MapType.MBTILES, mbtiles = "theme.xml")))
    }

    @Test
    fun mbtilesMovesToItsCenterDrawsByTmsRowAndReloadReplacesTheBase() {
        val activity = start(MapType.MBTILES, mbtiles = "seoul.mbtiles")
        val first = layers(activity)
        val position = activity.mapView.model.mapViewPosition
        kinds(MbtilesLayer::class, first)
        assertEquals(LatLong(37.565, 126.98), position.center)

        val calls = mutableListOf<Any>()
        // A proxy canvas that records each call's arguments after the fifth, which for drawBitmap
        // is the destination rectangle.
        val canvas = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Canvas::class.java)) { _, _, args -> calls.addAll(args.drop(5)) }
        // Drawing this tile at its own origin should put one full 256-pixel bitmap at 0,0, which
        // needs the file to hold row 16383 - 6344 = 10039.
        val tile = Tile(13971, 6344, 14, 256)
        first[0].draw(tile.boundingBox, 14, canvas as Canvas, tile.origin)
        assertEquals(listOf(0, 0, 256, 256), calls)

        position.setCenter(LatLong(37.562, 126.975))
        position.setZoomLevel(10)
        // Casts a first-load layer back by index, in the order kinds checks: 1 to 6 and 10 to 11
        // are polylines, 7 to 9 circles, and 12 the marker.
        fun <T> o(i: Int) = first[i] as T
        await(CoroutineScope(Dispatchers.IO).launch {
            loadMapLayer(
                activity, activity.mapView, MapType.MBTILES, null, null, "src/test/resources/seoul.mbtiles",
                o(1), o(2), o(3), o(4), o(5), o(6), o(10), o(11), o(12), o(9), o(8), o(7), listOf(), listOf(), listOf(), listOf(), listOf(), listOf()
            )
        })
        val second = layers(activity)
        // Reloading swaps only the base layer. The overlays stay in place although the circles
        // were passed in reverse, the old layer's database is closed, and the set center survives
        // while the zoom ends at 14.
        assertEquals(first.drop(1), second.drop(1))
        assertThrows(IllegalStateException::class.java) { (first[0] as MbtilesLayer).getMinZoom() }
        assertEquals(LatLong(37.562, 126.975), position.center)
        assertEquals(14.toByte(), position.zoomLevel)
    }

    @Test
    fun onlineMapsDownloadFromTheirTemplates() {
        for ((type, url) in listOf(
            MapType.GOOGLE_SATELLITE to "https://mt1.google.com/vt/lyrs=s&x=3&y=5&z=4",
            MapType.VWORLD_STREET to "https://xdworld.vworld.kr/2d/Base/service/4/3/5.png",
            MapType.VWORLD_SATELLITE to "https://xdworld.vworld.kr/2d/Satellite/service/4/3/5.jpeg"
        )) {
            val layers = layers(start(type))
            // Reads a private field of the download layer by reflection.
            fun field(name: String) = TileDownloadLayer::class.java.getDeclaredField(name).apply { isAccessible = true }.get(layers[0])
            assertEquals(true, field("started"))
            assertEquals(url, (field("tileSource") as TileSource).getTileUrl(Tile(3, 5, 4, 256)).toString())
        }
    }
}
