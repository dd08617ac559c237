/*
 * Turns a batch of position samples into one JSON string, or returns null when the batch is empty.
 * Each sample becomes an object with shared fields, then indoor or outdoor fields depending on
 * whether it has an indoor position. Optional found_items and volatile sections follow, the latter
 * built from the shared volatileData map and any POI found. Indoor and outdoor objects are
 * collected separately and placed under indoor_position and outdoor_position, each present only
 * when non-empty.
 */
package es.zaltaren.sdk.internal

import org.json.JSONArray
import org.json.JSONObject

internal class PositionJsonBuilder(
    val sessionTimestamp: Long,
    val volatileData: MutableMap<String, String?>
) {

    internal fun toJson(positionSamples: MutableList<PositionSample>): String? {
        val json = JSONObject()

        // An empty list returns null rather than an empty object.
        if (positionSamples.isEmpty()) {
            return null
        }

        val indoorPositions: MutableList<JSONObject> = ArrayList()
        val outdoorPositions: MutableList<JSONObject> = ArrayList()
        for (positionSample in positionSamples) {

            val value = JSONObject()
            value.put("timestamp", positionSample.data.timestamp)
            value.put("device_id", positionSample.data.deviceId)
            // Coordinates use 7 decimals, and x and y use 15.
            value.put("lat", SdkUtils.round(7, positionSample.data.latitude))
            value.put("lng", SdkUtils.round(7, positionSample.data.longitude))
            value.put("accuracy", SdkUtils.round(2, positionSample.data.accuracy)) //1cm
            // Every object carries the session timestamp given at construction.
            value.put("timestamp_session", sessionTimestamp)

            val locationPosition = positionSample.data.indoorPosition


            // A sample without an indoor position must have an outdoor position, or the !! below
            // throws NullPointerException.
            if (locationPosition != null) {

                value.put("yaw", SdkUtils.round(2, locationPosition.yaw))
                value.put("x", SdkUtils.round(15, locationPosition.x))
                value.put("y", SdkUtils.round(15, locationPosition.y))
                value.put("building_id", locationPosition.buildingId)
                value.put("level_id", locationPosition.levelId)
                // The object is added to its list now and filled in further below. The list holds
                // the same object, so volatile and found_items still appear in the output.
                indoorPositions.add(value)
            } else {
                val outdoorPos = positionSample.data.outdoorPosition!!
                // Outdoor yaw comes from the sample data, while indoor yaw comes from the indoor
                // position.
                value.put("yaw", SdkUtils.round(2, positionSample.data.yaw))
                value.put("snr", outdoorPos.snr)
                // A non-empty building id is parsed to Int and sent as a one-element array, so
                // "42" gives [42]; an empty id gives []. A non-numeric id throws
                // NumberFormatException.
                if (!outdoorPos.buildingId.isEmpty()) {
                    val buildings: MutableList<Int> = ArrayList()
                    buildings.add(outdoorPos.buildingId.toInt())
                    value.put("building_ids", JSONArray(buildings))
                } else value.put("building_ids", JSONArray())
                outdoorPositions.add(value)
            }

            //Add found items
            val foundItems = JSONArray()
            // POI items go to the volatile section, not to found_items. If several exist, the last
            // one's id is kept.
            var poiId: String? = null
            for (foundItem in positionSample.foundItems) {
                if (foundItem.type.equals("poi", ignoreCase = true)) poiId = foundItem.id
                else { //Build the foundItems section of the JSON
                    val itemJSONObject = JSONObject()
                    itemJSONObject.put("type", foundItem.type)
                    itemJSONObject.put("id", foundItem.id)
                    itemJSONObject.put("lat", SdkUtils.round(7, foundItem.latitude))
                    itemJSONObject.put("lng", SdkUtils.round(7, foundItem.longitude))
                    val x = foundItem.x
                    // x and y are written only when present.
                    if (x != null) {
                        itemJSONObject.put("x", SdkUtils.round(15, x))
                    }
                    val y = foundItem.y
                    if (y != null) {
                        itemJSONObject.put("y", SdkUtils.round(15, y))
                    }
                    foundItems.put(itemJSONObject)
                }
            }

            // Map entries whose value is null are left out, since JSONObject.put with null removes
            // the key. poi_id is put after the map entries, so it replaces a map key of the same
            // name.
            if (!volatileData.isEmpty() || poiId != null) { //Build the "volatile" section of the JSON
                val volatileJSONObject = JSONObject()
                for (entry in volatileData.entries) {
                    volatileJSONObject.put(entry.key, entry.value)
                }
                if (poiId != null) {
                    volatileJSONObject.put("poi_id", poiId)
                }
                value.put("volatile", volatileJSONObject)
            }


            // found_items is omitted when empty rather than sent as [].
            if (foundItems.length() > 0) {
                value.put("found_items", foundItems)
            }
        }


        if (!outdoorPositions.isEmpty()) {
            json.put("outdoor_position", JSONArray(outdoorPositions))
        }

        if (!indoorPositions.isEmpty()) {
            json.put("indoor_position", JSONArray(indoorPositions))
        }

        return json.toString()
    }

}
