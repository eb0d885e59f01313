package fi.selbenix.editions.internal.model

import org.json.JSONObject

/**
 * The "product_access" part of an authorization response: per product tag, what to tell a user who
 * may not read that product's issues, and where to send them.
 */
class ProductAccessInformation(rawResponse: String) {

    class Description(
        val message: String?,
        val actionTitle: String?,
        val actionUrl: String?,
    )

    private val descriptions: Map<String, Description>

    init {
        val result = mutableMapOf<String, Description>()
        val array = JSONObject(rawResponse).optJSONArray("product_access")
        if (array != null) {
            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i) ?: continue
                val productTag = item.optString("product_tag", null) ?: continue
                result[productTag] = Description(
                    message = item.optString("message", null),
                    actionTitle = item.optString("action_title", null),
                    actionUrl = item.optString("action_url", null),
                )
            }
        }
        descriptions = result
    }

    fun getDescription(productTag: String?): Description? = productTag?.let { descriptions[it] }
}
