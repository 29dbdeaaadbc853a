/*
 * Bucket-level store that also caches child LayerStores that share its database and bucket id.
 * createLayer names a new layer with a random UUID.
 */
package com.ll100.leaf.base

import java.util.UUID

class BucketStore(database: BlobDatabase, bucketId: String): StoreBase(database, bucketId, null) {
  private val layers = HashMap<String, LayerStore>()

  override fun clear() {
    // Layers are only dropped from the map here; their database rows remain unless each is passed
    // to removeLayer.
    layers.clear()
    super.clear()
  }

  fun removeLayer(layer: LayerStore) {
    layers.remove(layer.layerId)
    layer.clear()
  }

  fun getLayer(layerId: String): LayerStore {
    var layer = layers[layerId]
    if (layer == null) {
      layer = LayerStore(database, bucketId, layerId)
    }
    layers[layerId] = layer
    return layer
  }

  fun createLayer(): LayerStore {
    val layerId = UUID.randomUUID().toString()
    val layer = LayerStore(database, bucketId, layerId)
    layers[layerId] = layer
    return layer
  }

  fun getKeyPairs(): Array<Pair<String, String>> {
    return arrayOf(BucketManager.bucketKey to bucketId)
  }
}
