/*
 * Store scoped to one layer of a bucket, whose key pairs name both the bucket and the layer.
 */
package com.ll100.leaf.base

class LayerStore(database: BlobDatabase, bucketId: String, layerId: String): StoreBase(database, bucketId, layerId) {
  fun getLayerKeyPairs(): Array<Pair<String, String>> {
    return arrayOf(BucketManager.bucketKey to bucketId, BucketManager.layerKey to layerId!!)
  }
}
