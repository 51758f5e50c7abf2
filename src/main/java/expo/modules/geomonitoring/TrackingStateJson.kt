package expo.modules.geomonitoring

import org.json.JSONObject

// Keeps only numeric (as Double), boolean and string values.
fun JSONObject.toTrackingState(): Map<String, Any> {
  // Nested objects, arrays and JSONObject.NULL are dropped; an integer 3 becomes 3.0.
  return keys().asSequence().mapNotNull { key ->
    when (val value = get(key)) {
      is Number -> key to value.toDouble()
      is Boolean, is String -> key to value
      else -> null
    }
  }.toMap()
}
