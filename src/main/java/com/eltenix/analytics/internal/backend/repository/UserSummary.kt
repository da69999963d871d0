/*
 * Carries a user's eleven optional summary values as a backend result, with value equality over
 * all of them. equals, hashCode and toString each visit the fields in declaration order, so a
 * field added to the constructor must be added to all three to keep equal objects hashing alike
 * and to show up in the text. Every field is a var, so setting one changes hashCode, and an
 * instance used as a map key or set element must not be changed while stored.
 */
package com.eltenix.analytics.internal.backend.repository

internal class UserSummary(
    public var created: Long? = null,
    public var newUser: Boolean? = null,
    public var firstVersion: String? = null,
    public var payingCapacity: Long? = null,
    public var paymentsCount: Long? = null,
    public var paymentsSum: Double? = null,
    public var subscriptionPaymentsCount: Long? = null,
    public var subscriptionPaymentsSum: Double? = null,
    public var subscriptionStatus: Long? = null,
    public var channel: Long? = null,
    public var campaign: Long? = null
) : BackendResult() {

    /**
     * Returns false at the first field that differs, and fields that are null on both sides match.
     */
    public override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UserSummary) return false
        
        if (created != other.created) return false
        if (newUser != other.newUser) return false
        if (firstVersion != other.firstVersion) return false
        if (payingCapacity != other.payingCapacity) return false
        if (paymentsCount != other.paymentsCount) return false
        if (paymentsSum != other.paymentsSum) return false
        if (subscriptionPaymentsCount != other.subscriptionPaymentsCount) return false
        if (subscriptionPaymentsSum != other.subscriptionPaymentsSum) return false
        if (subscriptionStatus != other.subscriptionStatus) return false
        if (channel != other.channel) return false
        if (campaign != other.campaign) return false

        return true
    }

    /**
     * Each null field adds zero to the hash. With only campaign set to 2 the result is 2, since
     * every earlier step multiplies zero.
     */
    public override fun hashCode(): Int {
        var result = created?.hashCode() ?: 0
        result = 31 * result + (newUser?.hashCode() ?: 0)
        result = 31 * result + (firstVersion?.hashCode() ?: 0)
        result = 31 * result + (payingCapacity?.hashCode() ?: 0)
        result = 31 * result + (paymentsCount?.hashCode() ?: 0)
        result = 31 * result + (paymentsSum?.hashCode() ?: 0)
        result = 31 * result + (subscriptionPaymentsCount?.hashCode() ?: 0)
        result = 31 * result + (subscriptionPaymentsSum?.hashCode() ?: 0)
        result = 31 * result + (subscriptionStatus?.hashCode() ?: 0)
        result = 31 * result + (channel?.hashCode() ?: 0)
        result = 31 * result + (campaign?.hashCode() ?: 0)
        return result
    }

    public override fun toString(): String {
        val buffer = StringBuffer()

        if (created != null) buffer.append("\tcreated: $created\n")
        // The label here is isNewUser rather than the property name newUser.
        if (newUser != null) buffer.append("\tisNewUser: $newUser\n")
        if (firstVersion != null) buffer.append("\tfirstVersion: $firstVersion\n")
        if (payingCapacity != null) buffer.append("\tpayingCapacity: $payingCapacity\n")
        if (paymentsCount != null) buffer.append("\tpaymentsCount: $paymentsCount\n")
        if (paymentsSum != null) buffer.append("\tpaymentsSum: $paymentsSum\n")
        if (subscriptionPaymentsCount != null) buffer.append("\tsubscriptionPaymentsCount: $subscriptionPaymentsCount\n")
        if (subscriptionPaymentsSum != null) buffer.append("\tsubscriptionPaymentsSum: $subscriptionPaymentsSum\n")
        if (subscriptionStatus != null) buffer.append("\tsubscriptionStatus: $subscriptionStatus\n")
        if (channel != null) buffer.append("\tchannel: $channel\n")
        if (campaign != null) buffer.append("\tcampaign: $campaign\n")

        // When no field is set the result is Empty failed, not an empty string.
        return buffer.ifEmpty { "Empty failed" }.toString()
    }
}
