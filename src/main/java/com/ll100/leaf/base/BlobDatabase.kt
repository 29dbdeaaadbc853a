/*
 * Persists Java-serializable objects as blobs in a bus_objects table keyed by bucket, layer and
 * name, through Anko's ManagedSQLiteOpenHelper. writeEntity serializes and then inserts or updates
 * depending on whether a matching row exists. readEntity fetches one blob and deserializes it.
 * deleteObjects removes rows for one bucket and layer, and clearAll removes every row. A null
 * layer is written as the literal NONE, so reads, writes and deletes agree on that key.
 */
package com.ll100.leaf.base

import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.BlobParser
import org.jetbrains.anko.db.IntParser
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

class BlobDatabase(private val connection: ManagedSQLiteOpenHelper) {
  fun deleteObjects(bucketId: String, layerId: String?) {
    connection.use {
      if (layerId != null) {
        delete("bus_objects", "bucket = {bucket} AND layer = {layer}", "bucket" to bucketId, "layer" to layerId)
      } else {
        // With no layer, both NONE rows and SQL NULL layers are deleted; rows that belong to the
        // bucket's named layers stay.
        delete("bus_objects", "bucket = {bucket} AND (layer IS NULL OR layer = {layer})", "bucket" to bucketId, "layer" to "NONE")
      }
    }
  }

  fun <T> deserialize(bytes: ByteArray): T {
    val input = ObjectInputStream(ByteArrayInputStream(bytes))
    val o = input.readObject()
    input.close()
    // The cast is unchecked, so a wrong T surfaces later as ClassCastException where the value is
    // used.
    return o as T
  }

  // A missing layer is stored as "NONE"
  fun <T> readEntity(bucketId: String, layerId: String?, name: String): T {
    return connection.use {
      val bytes = select("bus_objects")
        .whereArgs("bucket = {bucket} AND name = {name} AND layer = {layer}", "bucket" to bucketId, "name" to name, "layer" to (layerId ?: "NONE"))
        .columns("blob")
        .limit(1)
        .parseSingle(BlobParser)
      deserialize<T>(bytes)
    }
  }

  fun writeEntity(bucketId: String, layerId: String?, name: String, entity: Any) {
    val bs = serialize(entity)
    connection.use {
      val count = select("bus_objects")
        .columns("COUNT(1)")
        .whereArgs("bucket = {bucket} AND name = {name} AND layer = {layer}", "bucket" to bucketId, "name" to name, "layer" to (layerId ?: "NONE"))
        .parseSingle(IntParser)
      // Insert only when no row matches, so each bucket, layer and name triple written here keeps
      // one row.
      if (count == 0) {
        insert("bus_objects", "bucket" to bucketId, "layer" to (layerId ?: "NONE"), "name" to name, "blob" to bs)
      } else {
        update("bus_objects", "blob" to bs)
          .whereArgs("bucket = {bucket} AND name = {name} AND layer = {layer}", "bucket" to bucketId, "name" to name, "layer" to (layerId ?: "NONE"))
          .exec()
      }
    }
  }

  fun clearAll() {
    connection.use(ClearAllAction())
  }

  fun <T> serialize(o: T): ByteArray {
    val byteStream = ByteArrayOutputStream()
    val objectStream = ObjectOutputStream(byteStream)
    objectStream.writeObject(o)
    objectStream.close()
    return byteStream.toByteArray()
  }

  private class ClearAllAction: Function1<SQLiteDatabase, Int> {
    override fun invoke(db: SQLiteDatabase): Int {
      return db.delete("bus_objects")
    }
  }
}
