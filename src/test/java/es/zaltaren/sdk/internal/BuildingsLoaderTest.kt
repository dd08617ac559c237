/*
 * Runs the prefetch chain against the local API server, checking the requested paths, the single
 * end signal, the reuse of kept answers and that a failed step does not stop the chain.
 */
package es.zaltaren.sdk.internal

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BuildingsLoaderTest {
    private val server = startApi()
    private val recorder = Recorder<String>()

    @After
    fun tearDown() = server.stop()

    @Test
    fun prefetchReachesItsEndOnceAndASecondOneIsServedFromTheCache() {
        BuildingsLoader(recorder).loadBuildings(listOf("1", "2"), NetworkConfig())
        waitFor { recorder.results.isNotEmpty() }
        // One request per step, with ids in their given order.
        assertEquals(listOf("/buildings", "/geofences", "/buildings/1", "/buildings/2"), server.paths)
        // Within five minutes the kept answers are served, so the second run requests no new path.
        BuildingsLoader(recorder).loadBuildings(listOf("1", "2"), NetworkConfig())
        waitFor { recorder.results.size == 2 }
        assertEquals(4, server.paths.size)
        assertEquals(emptyList<Any>(), recorder.errors)
    }

    @Test
    fun failedStepIsReportedAndTheChainGoesOn() {
        BuildingsLoader(recorder).loadBuildings(listOf("99", "1"), NetworkConfig())
        waitFor { recorder.results.isNotEmpty() }
        // Id 99 is not in the fixture data; its info request fails with 8001, yet id 1 is still
        // fetched.
        assertEquals(listOf("/buildings", "/geofences", "/buildings/99", "/buildings/1"), server.paths)
        assertEquals(listOf(8001), recorder.errors.map { it.code })
        assertEquals(1, recorder.results.size)
    }
}
