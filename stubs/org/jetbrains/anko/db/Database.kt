// Stand-in for Anko SQLite (not served): the helper, table and query builders the app calls,
// written on the Android framework. Named placeholders such as {bucket} are bound as query
// parameters.
package org.jetbrains.anko.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

abstract class ManagedSQLiteOpenHelper(ctx: Context, name: String?, factory: SQLiteDatabase.CursorFactory? = null, version: Int = 1) :
  SQLiteOpenHelper(ctx, name, factory, version) {

  @Synchronized
  fun <T> use(f: SQLiteDatabase.() -> T): T {
    // The database stays open after the block; Anko counts open uses and closes the database when
    // the last one ends.
    return writableDatabase.f()
  }
}

class SqlType(val name: String)

val TEXT = SqlType("TEXT")
val BLOB = SqlType("BLOB")

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean = false, vararg columns: Pair<String, SqlType>) {
  val escapedTableName = tableName.replace("`", "``")
  val ifNotExistsText = if (ifNotExists) "IF NOT EXISTS" else ""
  execSQL(columns.joinToString(", ", "CREATE TABLE $ifNotExistsText `$escapedTableName`(", ");") { "${it.first} ${it.second.name}" })
}

fun SQLiteDatabase.dropTable(tableName: String, ifExists: Boolean = false) {
  val escapedTableName = tableName.replace("`", "``")
  val ifExistsText = if (ifExists) "IF EXISTS" else ""
  execSQL("DROP TABLE $ifExistsText `$escapedTableName`;")
}

fun SQLiteDatabase.createIndex(indexName: String, tableName: String, unique: Boolean = false, ifNotExists: Boolean = false, vararg columns: String) {
  val escapedIndexName = indexName.replace("`", "``")
  val escapedTableName = tableName.replace("`", "``")
  val ifNotExistsText = if (ifNotExists) "IF NOT EXISTS" else ""
  val uniqueText = if (unique) "UNIQUE" else ""
  execSQL(columns.joinToString(",", "CREATE $uniqueText INDEX $ifNotExistsText `$escapedIndexName` ON `$escapedTableName`(", ");"))
}

/**
 * Turns "a = {a}" with ("a" to 1) into "a = ?" and its argument list.
 */
internal fun bindArguments(whereClause: String, args: Array<out Pair<String, Any>>): Pair<String, Array<String>> {
  val values = args.toMap()
  val bound = ArrayList<String>()
  // Values are bound as ? parameters here; Anko writes them into the SQL text as literals, quoting
  // and escaping strings.
  val sql = Regex("\\{([^}]+)}").replace(whereClause) { match ->
    val name = match.groupValues[1]
    val value = values[name] ?: throw IllegalStateException("Can't find a value for key $name")
    bound.add(value.toString())
    "?"
  }
  return sql to bound.toTypedArray()
}

private fun contentValuesOf(values: Array<out Pair<String, Any?>>): ContentValues {
  val contentValues = ContentValues()
  for ((key, value) in values) {
    // Float, Short and Byte values throw here; Anko's content values accept them too.
    when (value) {
      null -> contentValues.putNull(key)
      is Boolean -> contentValues.put(key, value)
      is Int -> contentValues.put(key, value)
      is Long -> contentValues.put(key, value)
      is Double -> contentValues.put(key, value)
      is String -> contentValues.put(key, value)
      is ByteArray -> contentValues.put(key, value)
      else -> throw IllegalArgumentException("Unsupported value type: ${value.javaClass.name}")
    }
  }
  return contentValues
}

fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long {
  return insert(tableName, null, contentValuesOf(values))
}

fun SQLiteDatabase.delete(tableName: String, whereClause: String = "", vararg args: Pair<String, Any>): Int {
  val (sql, bound) = bindArguments(whereClause, args)
  return delete(tableName, if (sql.isEmpty()) null else sql, bound)
}

fun SQLiteDatabase.select(tableName: String): SelectQueryBuilder = SelectQueryBuilder(this, tableName)

fun SQLiteDatabase.update(tableName: String, vararg values: Pair<String, Any?>): UpdateQueryBuilder =
  UpdateQueryBuilder(this, tableName, values)

class SelectQueryBuilder(private val db: SQLiteDatabase, private val tableName: String) {
  private val columns = ArrayList<String>()
  private var selection: String? = null
  private var selectionArgs: Array<String>? = null
  private var limit: String? = null

  fun columns(vararg names: String): SelectQueryBuilder {
    columns.addAll(names)
    return this
  }

  fun whereArgs(select: String, vararg args: Pair<String, Any>): SelectQueryBuilder {
    val (sql, bound) = bindArguments(select, args)
    selection = sql
    selectionArgs = bound
    return this
  }

  fun limit(count: Int): SelectQueryBuilder {
    limit = count.toString()
    return this
  }

  fun <T> exec(f: Cursor.() -> T): T {
    val cursor = db.query(false, tableName, if (columns.isEmpty()) null else columns.toTypedArray(), selection, selectionArgs, null, null, null, limit)
    return cursor.use { it.f() }
  }
}

class UpdateQueryBuilder(private val db: SQLiteDatabase, private val tableName: String, private val values: Array<out Pair<String, Any?>>) {
  private var selection: String? = null
  private var selectionArgs: Array<String>? = null

  fun whereArgs(select: String, vararg args: Pair<String, Any>): UpdateQueryBuilder {
    val (sql, bound) = bindArguments(select, args)
    selection = sql
    selectionArgs = bound
    return this
  }

  fun exec(): Int = db.update(tableName, contentValuesOf(values), selection, selectionArgs)
}

interface RowParser<out T> {
  fun parseRow(columns: Array<Any?>): T
}

val IntParser: RowParser<Int> = object : RowParser<Int> {
  override fun parseRow(columns: Array<Any?>): Int = (columns[0] as Number).toInt()
}

val BlobParser: RowParser<ByteArray> = object : RowParser<ByteArray> {
  override fun parseRow(columns: Array<Any?>): ByteArray = columns[0] as ByteArray
}

private fun Cursor.readRow(): Array<Any?> = Array(columnCount) { index ->
  when (getType(index)) {
    Cursor.FIELD_TYPE_NULL -> null
    Cursor.FIELD_TYPE_INTEGER -> getLong(index)
    Cursor.FIELD_TYPE_FLOAT -> getDouble(index)
    Cursor.FIELD_TYPE_BLOB -> getBlob(index)
    else -> getString(index)
  }
}

fun <T : Any> SelectQueryBuilder.parseSingle(parser: RowParser<T>): T = exec {
  if (count != 1) throw SQLiteException("parseSingle accepts only cursors with a single entry")
  moveToFirst()
  parser.parseRow(readRow())
}
