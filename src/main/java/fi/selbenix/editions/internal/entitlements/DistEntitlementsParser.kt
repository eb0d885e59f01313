/*
 * Turns the entitlements JSON object of an authorization response into IssueAccessEntitlements. A
 * null object yields null, an "everything": true flag yields full access, and otherwise the
 * "guids" and "products" arrays are parsed separately and passed to
 * IssueAccessEntitlements.access. Malformed entries are logged through Log.warn and dropped one at
 * a time instead of failing the whole parse, so the result can hold fewer items than the JSON.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.DateFormatProvider
import fi.selbenix.common.Log
import fi.selbenix.common.Log.LogMessage
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

object DistEntitlementsParser {

    /**
     * Returns null only when the object itself is null; an empty object still yields access with
     * null guids and products, since optBoolean defaults to false here and optJSONArray gives null
     * for a missing key.
     */
    fun parseEntitlements(entitlementsJson: JSONObject?): IssueAccessEntitlements? {
        return if (entitlementsJson == null) {
            Log.warn(MissingEntitlementsMessage)

            null
        } else {
            val everything = entitlementsJson.optBoolean("everything", false)
            if (everything) {
                // Every key besides "everything" is ignored in this branch, so {"everything":
                // true, "guids": [...]} logs a warning and still grants full access.
                if (entitlementsJson.length() > 1) {
                    Log.warn(object : LogMessage {
                        override fun message(): String {
                            return "Unexpected amount of entitlements values when 'everything: true': $entitlementsJson"
                        }
                    })
                }

                IssueAccessEntitlements.accessToEverything()
            } else {
                // A missing or non-array "guids" or "products" key gives null rather than an empty
                // list, while an empty array gives an empty list.
                val guids = parseGuids(entitlementsJson.optJSONArray("guids"))
                val products = parseProducts(entitlementsJson.optJSONArray("products"))

                IssueAccessEntitlements.access(guids, products)
            }
        }
    }

    /**
     * Copies the array's strings into a list in index order, and returns null only for a null
     * array.
     */
    private fun parseGuids(array: JSONArray?): List<String>? {
        return if (array == null) {
            null
        } else {
            val guids = mutableListOf<String>()
            for (index in 0 until array.length()) {
                val guid = array.optString(index)
                if (guid == null) {
                    Log.warn(object : LogMessage {
                        override fun message(): String {
                            return "Invalid guid at index $index"
                        }
                    })
                } else {
                    guids.add(guid)
                }
            }

            guids
        }
    }

    /**
     * Builds one IssueProductAccessEntitlement per object in the array; non-object entries are
     * logged and skipped, and a product with any bad range is dropped entirely instead of being
     * kept with partial ranges.
     */
    private fun parseProducts(array: JSONArray?): List<IssueProductAccessEntitlement>? {
        return if (array == null) {
            null
        } else {
            val products = mutableListOf<IssueProductAccessEntitlement>()
            for (index in 0 until array.length()) {
                val dict = array.optJSONObject(index)
                if (dict == null) {
                    Log.warn(object : LogMessage {
                        override fun message(): String {
                            return "Invalid product json at index $index"
                        }
                    })
                } else {
                    // The tag is read with optString, so a missing "product_tag" comes through as
                    // an empty string and does not reject the product.
                    val productTag = dict.optString("product_tag")
                    val ranges = dict.optJSONArray("ranges")

                    // parsedRanges is null both when "ranges" is absent and when it is an empty
                    // array, because rangesList is only created on the first good range; for
                    // example, [] gives null and one valid range gives a one-element list.
                    val parsedRanges: List<List<Date>>?
                    var isValid = true
                    if (ranges != null) {
                        // Stays null until the first valid range is found
                        var rangesList: MutableList<List<Date>>? = null

                        // The first bad range stops the loop and marks the whole product invalid,
                        // so ranges [good, bad, good] leave the product out altogether.
                        for (rangeIndex in 0 until ranges.length()) {
                            val range = ranges.optJSONObject(rangeIndex)
                            if (range == null) {
                                Log.warn(object : LogMessage {
                                    override fun message(): String {
                                        return "Invalid range json at index $rangeIndex"
                                    }
                                })
                                isValid = false
                                break
                            }

                            val from = range.optString("from")
                            val to = range.optString("to")
                            if (from == null || to == null) {
                                Log.warn(object : LogMessage {
                                    override fun message(): String {
                                        return "Missing from and/or to fields: $range"
                                    }
                                })
                                isValid = false
                                break
                            }

                            // Both ends must parse, and each range is stored as a two-element list
                            // [from, to], with no check that from comes before to.
                            val date1 = DateFormatProvider.parseWithoutTimeZone(from)
                            val date2 = DateFormatProvider.parseWithoutTimeZone(to)
                            if (date1 != null && date2 != null) {
                                if (rangesList == null) {
                                    rangesList = arrayListOf()
                                }
                                rangesList.add(listOf(date1, date2))
                            } else {
                                Log.warn(object : LogMessage {
                                    override fun message(): String {
                                        return "Could not parse dates: $range"
                                    }
                                })
                                isValid = false
                                break
                            }
                        }

                        parsedRanges = rangesList
                    } else {
                        parsedRanges = null
                    }

                    // An invalid product is logged with its full JSON and left out, while the
                    // other products in the array are still returned.
                    if (!isValid) {
                        Log.warn(object : LogMessage {
                            override fun message(): String {
                                return "Invalid dict range: $dict"
                            }
                        })
                    } else {
                        products.add(IssueProductAccessEntitlement(productTag, parsedRanges))
                    }
                }
            }

            products
        }
    }

}
