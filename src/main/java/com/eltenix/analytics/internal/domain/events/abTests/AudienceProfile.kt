/*
 * A mutable holder of nullable numeric, text and boolean slots plus a people event. Every field
 * starts null, and nothing here fills or reads them.
 */
package com.eltenix.analytics.internal.domain.events.abTests

import com.eltenix.analytics.internal.domain.events.people.PeopleEvent

internal class AudienceProfile() {
    var firstLongValue: Long?=null
    var secondLongValue: Long?=null
    var thirdLongValue: Long?=null
    var fourthLongValue: Long?=null
    var fifthLongValue: Long?=null
    var sixthLongValue: Long?=null
    var seventhLongValue: Long?=null
    var eighthLongValue: Long?=null
    var stringValue: String?=null
    var secondStringValue: String?=null
    var thirdStringValue: String?=null
    var doubleValue: Double?=null
    var secondDoubleValue: Double?=null
    var thirdDoubleValue: Double?=null
    var integerValue: Int?=null
    var booleanValue: Boolean?=null
    var textValue: String?=null
    var peopleProperties: PeopleEvent?=null
    /**
     * flag is the one non-nullable field and starts false.
     */
    var flag: Boolean=false
}
