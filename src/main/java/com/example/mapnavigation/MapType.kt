package com.example.mapnavigation

/**
 * 지도에 깔 기본 레이어의 종류.
 */
enum class MapType { OFFLINE, MBTILES, GOOGLE_SATELLITE, VWORLD_STREET, VWORLD_SATELLITE }
