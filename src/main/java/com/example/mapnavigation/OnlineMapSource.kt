/*
 * Builds tile URLs by putting a tile's x, y and zoom into a template, so .../{z}/{x}/{y}.png for
 * tile 3, 5 at zoom 4 gives .../4/3/5.png. The server host is taken from the template, on port
 * 443.
 */
package com.example.mapnavigation

import java.net.URL
import org.mapsforge.core.model.Tile
import org.mapsforge.map.layer.download.tilesource.AbstractTileSource

/**
 * URL 템플릿으로 타일을 받는 온라인 타일 소스.
 */
class OnlineMapSource(val name: String, private val urlTemplate: String, private val minZoom: Int, private val maxZoom: Int) :
    AbstractTileSource(arrayOf(URL(urlTemplate).host), 443) {
    override fun getParallelRequestsLimit() = 4

    override fun getTileUrl(tile: Tile) =
        URL(urlTemplate.replace("{x}", "${tile.tileX}").replace("{y}", "${tile.tileY}").replace("{z}", "${tile.zoomLevel}"))

    override fun getZoomLevelMin() = minZoom.toByte()

    override fun getZoomLevelMax() = maxZoom.toByte()

    override fun hasAlpha() = false
}
