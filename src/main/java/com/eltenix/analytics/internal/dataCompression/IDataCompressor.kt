package com.eltenix.analytics.internal.dataCompression

/**
 * Compresses a request body. A throw makes JsonRequestContent send the plain JSON instead.
 */
internal interface IDataCompressor {
    fun compressData(data: ByteArray, compressionLevel: Int): ByteArray
}
