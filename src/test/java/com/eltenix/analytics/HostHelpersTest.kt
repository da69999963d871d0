/*
 * Checks three host helpers on the Robolectric application: a string written through
 * MigrationBridge.setPreferenceString is read back from the MyPrefsFile preferences,
 * CellularReceiver given an empty intent leaves AllowCellular at 1 in CellularNetworkPreferences,
 * and GooglePlayGamesWrapper.initialize logs one line under the UE tag.
 */
package com.eltenix.analytics

import android.content.Context
import android.content.Intent
import com.eltenix.analytics.unrealwrapper.MigrationBridge
import com.evrivel.unreal.CellularReceiver
import com.evrivel.unreal.GooglePlayGamesWrapper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * The host's helpers need no SDK start: each works on the context it is given.
 */
@RunWith(RobolectricTestRunner::class)
class HostHelpersTest {

    @Test
    fun helpersStorePreferencesAndStartPlayGames() {
        val app = RuntimeEnvironment.getApplication()
        MigrationBridge.setPreferenceString("migrated", "yes", app)
        assertEquals("yes", app.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).getString("migrated", null))

        CellularReceiver().onReceive(app, Intent())
        assertEquals(1, app.getSharedPreferences("CellularNetworkPreferences", Context.MODE_PRIVATE).getInt("AllowCellular", 0))

        GooglePlayGamesWrapper.initialize(app)
        // Comparing the whole list means any further UE log line fails the test.
        assertEquals(listOf("GooglePlayGamesWrapper: Initializing"), ShadowLog.getLogsForTag("UE").map { it.msg })
    }
}
