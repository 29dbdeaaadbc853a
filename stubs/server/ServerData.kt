package server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File

/**
 * The server stand-in's data: each JSON file of the data folder is a collection (an array of
 * records with an "id"; name.json and any name.part.json), settings.json holds the server's own settings. Changes stay in memory.
 */
class ServerData(private val dir: File) {
  private val collections = HashMap<String, JsonArray>()
  private var settings: JsonObject? = null

  fun settings(): JsonObject {
    return settings ?: (JsonParser.parseString(File(dir, "settings.json").readText()).asJsonObject).also { settings = it }
  }

  fun all(name: String): JsonArray {
    return collections.getOrPut(name) {
      val file = File(dir, "$name.json")
      val records = if (file.exists()) JsonParser.parseString(file.readText()).asJsonArray else JsonArray()
      // A collection may go on in files named "name.part.json", each kept with one domain's routes.
      dir.listFiles { f -> f.name.startsWith("$name.") && f.name.endsWith(".json") && f.name != "$name.json" }?.sortedBy { it.name }
        ?.forEach { records.addAll(JsonParser.parseString(it.readText()).asJsonArray) }
      records
    }
  }

  fun records(name: String): List<JsonObject> = all(name).map { it.asJsonObject }

  fun find(name: String, id: Long): JsonObject? = records(name).firstOrNull { it.get("id").asLong == id }

  fun where(name: String, field: String, value: Long): List<JsonObject> =
    records(name).filter { it.has(field) && !it.get(field).isJsonNull && it.get(field).asLong == value }

  fun insert(name: String, record: JsonObject): JsonObject {
    if (!record.has("id")) {
      record.addProperty("id", (records(name).maxOfOrNull { it.get("id").asLong } ?: 0) + 1)
    }
    all(name).add(record)
    return record
  }

  fun delete(name: String, id: Long): Boolean {
    val collection = all(name)
    val index = collection.indexOfFirst { it.asJsonObject.get("id").asLong == id }
    if (index < 0) return false
    collection.remove(index)
    return true
  }

  /**
   * A copy of the record without the fields only the server reads (those starting with "_").
   */
  fun public(record: JsonObject): JsonObject {
    val copy = JsonObject()
    for ((key, value) in record.entrySet()) {
      if (!key.startsWith("_")) copy.add(key, value.deepCopy())
    }
    return copy
  }
}
