/*
 * Implements IDataCompressor by passing the bytes and level straight to zstd-jni's Zstd.compress.
 */
package com.eltenix.analytics.internal.dataCompression

import com.github.luben.zstd.Zstd

internal class ZstdCompressor : IDataCompressor {

    override fun compressData(data: ByteArray, compressionLevel: Int): ByteArray {
        return Zstd.compress(data, compressionLevel)
    }
}
