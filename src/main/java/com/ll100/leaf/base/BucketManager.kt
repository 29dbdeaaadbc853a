/*
 * Keeps an in-memory map from bucket id to BucketStore, all backed by one BlobDatabase. Ids travel
 * in Intent extras or Bundle arguments under the Keys names. A missing id is created as a random
 * UUID and written back into the same Intent or Bundle, so a later lookup with that object finds
 * the same bucket and layer.
 */
package com.ll100.leaf.base

import android.content.Intent
import android.os.Bundle
import java.util.UUID

class BucketManager(private val database: BlobDatabase) {
    companion object Keys {
        val bucketKey = "bucketKey"
        val layerKey = "layerKey"
    }

    private val buckets = HashMap<String, BucketStore>()

    fun removeBucket(bucket: BucketStore) {
        // Removed from the map first, then its stored contents are cleared.
        buckets.remove(bucket.bucketId)
        return bucket.clear()
    }

    fun saveLayer(layer: LayerStore) {
        // Writes the layer's entries, so a fragment recreated with the same arguments reads them back.
        layer.saveAll()
    }

    fun getBucketFromIntent(intent: Intent): BucketStore {
        var bucketId: String? = intent.getStringExtra(bucketKey)
        if (bucketId == null) {
            bucketId = UUID.randomUUID().toString()
            intent.putExtra(bucketKey, bucketId)
        }
        // Writing the new id into the intent means a recreated activity given the same intent
        // resolves the same bucket.
        return getBucket(bucketId)
    }

    fun getBucket(bucketId: String): BucketStore {
        // getBucket creates and caches a bucket on first use, so it never returns null and never
        // fails on an unknown id.
        var bucket = buckets[bucketId]
        if (bucket == null) {
            bucket = BucketStore(database, bucketId)
        }
        buckets[bucketId] = bucket
        return bucket
    }

    fun getLayerFromArguments(arguments: Bundle): LayerStore {
        var bucketId: String? = arguments.getString(bucketKey)
        if (bucketId == null) {
            bucketId = UUID.randomUUID().toString()
            arguments.putString(bucketKey, bucketId)
        }
        val bucket = getBucket(bucketId)

        var layerId: String? = arguments.getString(layerKey)
        if (layerId == null) {
            layerId = UUID.randomUUID().toString()
            arguments.putString(layerKey, layerId)
        }

        // The bucket id is fixed before the layer id, so both keys are present in the arguments
        // afterwards.
        return bucket.getLayer(layerId)
    }

    fun createBucket(): BucketStore {
        val bucketId = UUID.randomUUID().toString()
        val bucket = BucketStore(database, bucketId)
        buckets[bucketId] = bucket
        return bucket
    }


    fun getLayer(bucketId: String): LayerStore {
        // Takes a bucket id, not a layer id, and returns the result of createLayer instead of
        // looking up an existing layer.
        return this.getBucket(bucketId).createLayer()
    }

    /**
     * Only the database is cleared, while the map keeps its existing BucketStore objects.
     */
    fun clear() = database.clearAll()
}
