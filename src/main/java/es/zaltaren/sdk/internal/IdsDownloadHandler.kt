/*
 * Continues loading by identifier after a preceding download. On success it calls
 * fetchBuildingsByIds on the owner; on failure it reports the error first and then makes the same
 * call.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.utils.Handler

internal class IdsDownloadHandler(
    private val owner: BuildingsLoader,
    private val buildingIds: List<String>,
    private val options: NetworkSettings,
    private val errorHandler: Handler<String>
) : Handler<List<*>> {
    override fun onSuccess(result: List<*>) {
        owner.fetchBuildingsByIds(buildingIds, options, errorHandler)
    }

    override fun onFailure(error: Error) {
        owner.reportError(error)
        owner.fetchBuildingsByIds(buildingIds, options, errorHandler)
    }
}
