/*
 * Shared mutable slot for the anti-cheat service, which starts out null.
 */
package com.eltenix.analytics.internal.modues.anticheat

import com.eltenix.analytics.internal.services.IAntiCheatService

internal class AntiCheatHolder {
    var service: IAntiCheatService? = null
}
