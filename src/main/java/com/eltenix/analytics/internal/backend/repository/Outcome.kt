/*
 * Two-state sealed result, where success and error are singleton objects compared by identity.
 */
package com.eltenix.analytics.internal.backend.repository

internal sealed class Outcome {
    object OutcomeOk : Outcome()
    object OutcomeError : Outcome()
}
