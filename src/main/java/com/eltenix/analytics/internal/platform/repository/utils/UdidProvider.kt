package com.eltenix.analytics.internal.platform.repository.utils

/**
 * Held by DeviceRepository as elteNixUdid. Nothing reads an id from it: the device id lives in
 * the deviceIdentifiers table.
 */
internal class UdidProvider
