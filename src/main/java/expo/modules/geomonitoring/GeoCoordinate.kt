package expo.modules.geomonitoring

/**
 * GeoCoordinate — ponto (longitude, latitude) em graus.
 *
 * O campo `longitude` representa a longitude em graus e `latitude` a latitude em graus.
 */
data class GeoCoordinate(val longitude: Double, val latitude: Double)
