// Stand-in for the SDK's cloud API, for the tests and the example only: a small HTTP server on
// 127.0.0.1 (a free port) that serves the buildings, geofences and building info it is given.
package es.zaltaren.sdk.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import org.json.JSONArray

/**
 * GET /buildings: every building. GET /buildings/{id}: that building's info, 404 if unknown.
 * GET /geofences?building_ids=1,2: the geofences of those buildings. [paths] lists the requests.
 */
class ApiStubServer(private val buildings: JSONArray, private val geofences: JSONArray) {
    val paths: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:" + server.address.port

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            paths.add(path)
            val body = when {
                path == "/buildings" -> buildings.toString()
                path.startsWith("/buildings/") -> objects(buildings)
                    .firstOrNull { it.getString("id") == path.removePrefix("/buildings/") }?.toString()
                path == "/geofences" -> {
                    val ids = exchange.requestURI.query.orEmpty().substringAfter("building_ids=").split(",")
                    JSONArray(objects(geofences).filter { it.getString("building_id") in ids }).toString()
                }
                else -> null
            }
            val bytes = body.orEmpty().toByteArray()
            exchange.sendResponseHeaders(if (body == null) 404 else 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    private fun objects(array: JSONArray) = List(array.length()) { array.getJSONObject(it) }

    fun stop() = server.stop(0)
}
