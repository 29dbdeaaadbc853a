/*
 * Named-object store for one bucket and optional layer that keeps entries in memory and writes
 * them through BlobDatabase only when saveAll runs. clear drops both the memory copy and the
 * stored rows.
 */
package com.ll100.leaf.base

import com.ll100.leaf.model2.BaseModel
import java.io.Serializable

open class StoreBase(val database: BlobDatabase, val bucketId: String, val layerId: String?) {
  private val entries = HashMap<String, Serializable>()

  fun putEntity(name: String, entity: BaseModel) {
    put(name, entity)
  }

  fun put(name: String, obj: Any) {
    // A value that is not Serializable fails here with ClassCastException.
    entries[name] = obj as Serializable
  }

  open fun clear() {
    entries.clear()
    database.deleteObjects(bucketId, layerId)
  }

  fun <T> get(name: String): T {
    return load(name)
  }

  // Falls back to the database when the entry is not held in memory
  fun <T> load(name: String): T {
    val o = entries[name]
    if (o == null) {
      return database.readEntity(bucketId, layerId, name)
    } else {
      return o as T
    }
  }

  fun saveAll() {
    for ((name, entity) in entries) {
      database.writeEntity(bucketId, layerId, name, entity)
    }
  }
}
