package expo.modules.geomonitoring

/**
 * GeoMonitoringConfig - Configuração de monitorização com os polígonos a vigiar.
 */
data class GeoMonitoringConfig(val polygons: List<GeoPolygonZone>)
