/*
 * Orders users by ascending sessionId; a null id counts as Long.MAX_VALUE, so those users sort
 * last.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.domain.User

internal class SessionIdComparator : Comparator<User> {
    override fun compare(u1: User, u2: User): Int {
        return (u1.sessionId ?: Long.MAX_VALUE).compareTo(
            u2.sessionId ?: Long.MAX_VALUE
        )
    }
}
