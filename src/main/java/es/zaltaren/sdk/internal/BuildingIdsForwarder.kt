/*
 * Resumes building loading after a preceding step. Success and failure both end by calling
 * fetchBuildings on the owner with the same stored arguments, so loading goes on either way.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.utils.Handler

internal class BuildingIdsForwarder(
    private val owner: BuildingsLoader,
    private val buildings: List<Building2>,
    private val buildingIds: List<String>,
    private val options: NetworkSettings,
    private val errorHandler: Handler<String>,
) : Handler<List<String?>> {
    override fun onSuccess(result: List<String?>) {
        owner.fetchBuildings(buildings, buildingIds, options, errorHandler)
    }

    override fun onFailure(error: Error) {
        // The error is reported to the owner first, and then loading proceeds unchanged.
        owner.reportError(error)
        owner.fetchBuildings(buildings, buildingIds, options, errorHandler)
    }
}
