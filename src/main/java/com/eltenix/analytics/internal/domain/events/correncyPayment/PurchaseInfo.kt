/*
 * Pairs a product id with a JSON array of its transaction ids. Equality uses both fields, and
 * hashCode is 31 times the product id's hash plus the array's hash.
 */
package com.eltenix.analytics.internal.domain.events.correncyPayment

import org.json.JSONArray

class PurchaseInfo (
    var productID: String,
    var transactionIds: JSONArray
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if(other is PurchaseInfo){
            if (productID != other.productID) return false
            if (transactionIds != other.transactionIds) return false

            return true
        } else
            return false
    }

    override fun hashCode(): Int {
        return productID.hashCode() * 31 + transactionIds.hashCode()
    }

    override fun toString(): String {
        return "Transaction(productID=$productID, transactionIds=$transactionIds)"
    }
}
