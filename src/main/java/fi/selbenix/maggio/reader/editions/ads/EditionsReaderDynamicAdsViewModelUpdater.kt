/*
 * Inserts a dynamic ad around the spread the reader is on and keeps the published spread list in
 * step as the user moves. Each call to handleNavigation receives an index into the list last
 * published on viewModelSharedFlow. The first call with no ads placed asks the provider for a
 * flight and flanks the current spread with two ad spreads. Later calls drop the unseen partner
 * once one ad spread is viewed. They remove the ad once the user is no longer next to it, or move
 * an unseen pair to sit around the new spread.
 */
package fi.selbenix.maggio.reader.editions.ads

import fi.selbenix.maggio.reader.editions.EditionsAd
import fi.selbenix.maggio.reader.editions.EditionsReaderModel
import fi.selbenix.maggio.reader.editions.EditionsSpreadModel
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

internal class EditionsReaderDynamicAdsViewModelUpdater(
    private val originalViewModel: EditionsReaderModel,
    private val dynamicAdProvider: EditionsDynamicAdProviderInterface,
) {
    /**
     * Holds the latest spread list; every update builds from originalViewModel with only spreads
     * replaced.
     */
    private val viewModelMutableStateFlow: MutableStateFlow<EditionsReaderModel> =
        MutableStateFlow(originalViewModel)

    val viewModelSharedFlow: SharedFlow<EditionsReaderModel> = viewModelMutableStateFlow
        .asSharedFlow()

    /**
     * Left/right ad pairs placed by opportunityToInsertAd; cleared only once a seen ad is left
     * behind.
     */
    private val insertedAds = mutableListOf<InsertedAd>()

    /**
     * Pairs where the user has landed on one side; that pair is then kept as a single ad spread.
     */
    private val adsSawByTheUser = mutableListOf<InsertedAd>()

    private fun adIsContiguous(ad: InsertedAd, leftSpread: EditionsSpreadModel?, rightSpread: EditionsSpreadModel?): Boolean =
        (leftSpread != null && ad.spreadIds.contains(leftSpread.id)) || (rightSpread != null && ad.spreadIds.contains(rightSpread.id))

    private fun adSpreadHasBeenSeen(spread: EditionsSpreadModel): Boolean = adsSawByTheUser.any { it.spreadIds.contains(spread.id) }

    private fun opportunityToInsertAd(currentSpreadIndex: Int) {

        // No ads may follow this spread
        if (originalViewModel.spreads[currentSpreadIndex].noAdsAfter) {
            return
        }

        // A null flight leaves the published model untouched and insertedAds empty, so the next
        // navigation tries again.
        dynamicAdProvider.nextFlight()?.let { ad ->

            var updatedSpreads = originalViewModel.spreads.toMutableList()

            val leftAd = EditionsSpreadModel.Ad(EditionsAd.Dynamic(ad))
            val rightAd = EditionsSpreadModel.Ad(EditionsAd.Dynamic(ad))
            updatedSpreads =
                if (currentSpreadIndex > 0) {
                    updatedSpreads.apply {
                        add(currentSpreadIndex, leftAd)
                    }
                } else {
                    updatedSpreads
                }

            updatedSpreads
                .apply {
                    // Index 0 gets no left ad, so the right slot is one place on. With [A,B,C,D]
                    // at index 1, L goes to 1, giving [A,L,B,C,D]. Then 3 < 4, giving
                    // [A,L,B,R,C,D]. At index 2, the slot is 4, which is not < 4, so only L is
                    // added.
                    if ((if (currentSpreadIndex > 0) currentSpreadIndex + 2 else currentSpreadIndex + 1) < updatedSpreads.size - 1) {
                        add(if (currentSpreadIndex > 0) currentSpreadIndex + 2 else currentSpreadIndex + 1, rightAd)
                    }
                }

            insertedAds.add(InsertedAd(leftAd, rightAd))
            viewModelMutableStateFlow.value = originalViewModel.copy(
                spreads = updatedSpreads,
            )
        }
    }

    /**
     * Neighbours are read from the published list, which already contains any ad spreads.
     */
    private fun spreadToTheRight(currentSpreadIndex: Int): EditionsSpreadModel? = if (currentSpreadIndex < viewModelMutableStateFlow.value.spreads.size - 1) {
        viewModelMutableStateFlow.value.spreads[currentSpreadIndex + 1]
    } else {
        null
    }

    private fun spreadToTheLeft(currentSpreadIndex: Int): EditionsSpreadModel? = if (currentSpreadIndex > 0) {
        viewModelMutableStateFlow.value.spreads[currentSpreadIndex - 1]
    } else {
        null
    }

    fun handleNavigation(currentSpreadIndex: Int) {

        // There is no ads
        if (insertedAds.isEmpty()) {
            opportunityToInsertAd(currentSpreadIndex)
            return
        }

        var updatedSpreads = viewModelMutableStateFlow.value
            .spreads
            .toMutableList()

        val currentSpread = updatedSpreads[currentSpreadIndex]

        // Landing again on a seen ad spread changes nothing.
        if (currentSpread.isAd && adSpreadHasBeenSeen(currentSpread)) {
            return
        }

        if (currentSpread.isAd && !adSpreadHasBeenSeen(currentSpread)) {
            val ad = insertedAds.firstOrNull { it.spreadIds.contains(currentSpread.id) }
                ?: return
            val other = ad.other(currentSpread)

            // The pair becomes seen here, so its partner is not shown to the user.
            updatedSpreads.removeAll { it.id == other.id }
            adsSawByTheUser.add(ad)

            viewModelMutableStateFlow.value = originalViewModel.copy(
                spreads = updatedSpreads,
            )
            return
        }

        // Handle the case when the user navigate to an organic spread and there's ads seen by the user
        if (!currentSpread.isAd && adsSawByTheUser.isNotEmpty()) {
            val ad = adsSawByTheUser.first()

            // Keep the seen ad while it is still next to the current spread
            if (adIsContiguous(ad, spreadToTheLeft(currentSpreadIndex), spreadToTheRight(currentSpreadIndex))) {
                return
            }

            updatedSpreads.removeAll { ad.spreadIds.contains(it.id) }
            adsSawByTheUser.clear()
            insertedAds.clear()

            viewModelMutableStateFlow.value = originalViewModel.copy(
                spreads = updatedSpreads,
            )
            return
        }

        if (!currentSpread.isAd && insertedAds.isNotEmpty()) {

            var currentSpreadIndexCopy = currentSpreadIndex

            // Counts ad spreads before the current one, giving its index once they are removed.
            updatedSpreads
                .forEachIndexed { i, spread ->
                    if (insertedAds.first().spreadIds.contains(spread.id) && i < currentSpreadIndex) {
                        currentSpreadIndexCopy -= 1
                    }
                }

            updatedSpreads.removeAll { insertedAds.first().spreadIds.contains(it.id) }

            // In [A,L,B,R,C,D,E,F] at index 4, the count gives 2. Removal yields [A,B,C,D,E,F]. L
            // goes in at 2, and R at 4 since 4 < 6, giving [A,B,L,C,R,D,E,F].
            currentSpreadIndexCopy =
                if (currentSpreadIndexCopy > 0) {
                    updatedSpreads.apply {
                        add(currentSpreadIndexCopy, insertedAds.first().leftAd)
                    }
                    currentSpreadIndexCopy + 2
                } else {
                    currentSpreadIndexCopy + 1
                }

            updatedSpreads
                .apply {
                    if (currentSpreadIndexCopy < updatedSpreads.size - 1) {
                        add(currentSpreadIndexCopy, insertedAds.first().rightAd)
                    }
                }

            viewModelMutableStateFlow.value = originalViewModel.copy(
                spreads = updatedSpreads,
            )
            return
        }
    }

    /**
     * Pairs the two spreads that show one flight; they stay matched through removal and
     * reinsertion.
     */
    data class InsertedAd(val leftAd: EditionsSpreadModel, val rightAd: EditionsSpreadModel) {
        val spreadIds: List<UUID>
            get() = listOf(leftAd.id, rightAd.id)

        /**
         * Any spread whose id is not leftAd's yields leftAd, including one outside the pair.
         */
        fun other(spread: EditionsSpreadModel): EditionsSpreadModel = if (leftAd.id == spread.id) {
            rightAd
        } else {
            leftAd
        }
    }
}
