package fi.selbenix.editions.internal.provider

import fi.selbenix.editions.internal.io.DistributionServiceHelper

/** Builds the helpers for requests to the content server and to the distribution service. */
interface IDistributionServiceProvider {
    fun newContentService(): DistributionServiceHelper
    fun newPublicService(etag: String?): DistributionServiceHelper
}
