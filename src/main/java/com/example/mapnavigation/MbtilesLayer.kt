/*
 * Draws tiles stored in an MBTiles SQLite file as a mapsforge layer. open is the only way to build
 * one: it opens the file read-only and returns null if opening or the constructor's metadata read
 * fails. The metadata queries give the area, center and zoom range. draw looks up each visible
 * tile by column and flipped row, and onDestroy closes the database, after which its queries
 * throw.
 */
package com.example.mapnavigation

import android.database.sqlite.SQLiteDatabase
import java.io.File
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.model.BoundingBox
import org.mapsforge.core.model.LatLong
import org.mapsforge.core.model.Point
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.layer.Layer
import org.mapsforge.map.util.LayerUtil

/**
 * MBTiles 파일의 타일을 그리는 레이어.
 */
class MbtilesLayer private constructor(private val db: SQLiteDatabase) : Layer() {
    /**
     * MBTiles bounds are west,south,east,north, reordered into mapsforge's minLat, minLon, maxLat,
     * maxLon. They are read during construction, so a missing metadata table or a non-numeric
     * value fails inside open.
     */
    val boundingBox = metadata("bounds")?.let { BoundingBox(it[1], it[0], it[3], it[2]) }

    private fun metadata(name: String) = db.rawQuery("SELECT value FROM metadata WHERE name = ?", arrayOf(name)).use { c ->
        if (c.moveToFirst()) c.getString(0).split(',').map { it.trim().toDouble() } else null
    }

    private fun zoom(sql: String) = db.rawQuery(sql, null).use { it.moveToFirst(); it.getInt(0).toByte() }

    /**
     * The center row lists longitude first. Without one, the middle of the bounds is used, and the
     * result is null when neither exists.
     */
    fun getCenterPosition() = metadata("center")?.let { LatLong(it[1], it[0]) } ?: boundingBox?.centerPoint

    fun getMinZoom() = zoom("SELECT MIN(zoom_level) FROM tiles")

    fun getMaxZoom() = zoom("SELECT MAX(zoom_level) FROM tiles")

    override fun draw(boundingBox: BoundingBox, zoomLevel: Byte, canvas: Canvas, topLeftPoint: Point) {
        val size = displayModel.tileSize
        for (position in LayerUtil.getTilePositions(boundingBox, zoomLevel, topLeftPoint, size)) {
            // MBTiles rows count from the south (TMS), mapsforge's tileY from the north.
            val row = (1 shl zoomLevel.toInt()) - 1 - position.tile.tileY
            // At zoom 14, tileY 6344 becomes row 16383 - 6344 = 10039. A tile absent from the file
            // is skipped.
            val data = db.rawQuery(
                "SELECT tile_data FROM tiles WHERE zoom_level = ? AND tile_column = ? AND tile_row = ?",
                arrayOf("$zoomLevel", "${position.tile.tileX}", "$row")
            ).use { if (it.moveToFirst()) it.getBlob(0) else null } ?: continue
            val bitmap = AndroidGraphicFactory.INSTANCE.createTileBitmap(data.inputStream(), size, false)
            val x = position.point.x.toInt()
            val y = position.point.y.toInt()
            canvas.drawBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, x, y, x + size, y + size)
            bitmap.decrementRefCount()
        }
    }

    override fun onDestroy() = db.close()

    companion object {
        fun open(file: File): MbtilesLayer? {
            var db: SQLiteDatabase? = null
            return try {
                // The no-op error handler keeps SQLite from deleting a corrupt file.
                db = SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY) {}
                MbtilesLayer(db)
            } catch (e: Exception) { e.printStackTrace(); db?.close(); null }
        }

        // Integer midpoint: min 10 and max 16 give 13, and 10 and 15 give 12.
        fun preferredZoom(min: Byte, max: Byte) = ((min + max) / 2).toByte()
    }
}
