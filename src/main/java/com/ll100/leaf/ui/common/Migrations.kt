/*
 * Runs one-time upgrade steps over the "com.ll100.leaf" preferences, the cache directory and the
 * stored account. Steps live in versions in insertion order, keyed by strings that are compared
 * lexicographically with the stored migration_version value. migrate emits the output of each step
 * whose key is newer than that value and records the key as the step emits. markLegacyVersion
 * seeds the stored value for installs that have none, and needsMigration compares that value with
 * the newest key.
 */
package com.ll100.leaf.ui.common

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings

import androidx.core.content.edit
import com.ll100.leaf.client.ApiClient
import com.ll100.leaf.base.AccountSession
import com.ll100.leaf.request.AccountRequest

import io.reactivex.Observable

import org.json.JSONObject

class Migrations(private val leafClient: ApiClient, val session: AccountSession) {

    private val versionKey = "migration_version"
    /**
     * Insertion order is relied on: entries.last() is treated as the newest key, so new steps must
     * be added last with a larger key.
     */
    private val versions = LinkedHashMap<String, (Context) -> Observable<String>>()

    init {
        versions["20161125-1"] = { context -> migrateUserCache(context) }
        versions["20170512-1"] = { context -> clearAudioCache(context) }
        versions["20190815-1"] = { context -> clearSubjectsCache(context) }
        versions["20191203-1"] = { context -> ensureUuid(context) }
        versions["20200601-1"] = { migrateAccount() }
    }

    fun clearSubjectsCache(context: Context): Observable<String> {
        val sharedPreferences = context.getSharedPreferences("com.ll100.leaf", Context.MODE_PRIVATE)
        sharedPreferences.edit {
            remove("cache.subjects")
        }
        return Observable.just("OK")
    }

    fun storedVersion(preferences: SharedPreferences): String? {
        return preferences.getString(versionKey, null)
    }

    fun needsMigration(context: Context) : Boolean {
        val preferences = context.getSharedPreferences("com.ll100.leaf", Context.MODE_PRIVATE)
        val version = storedVersion(preferences) ?: return false
        // Plain string comparison, e.g. "20190815-1" < "20200601-1"; with no stored value the
        // answer is false.
        return version < versions.entries.last().key
    }

    // runs every migration newer than the stored version, recording each one as it completes
    fun migrate(context: Context): Observable<String> {
        val preferences = context.getSharedPreferences("com.ll100.leaf", Context.MODE_PRIVATE)
        val version = storedVersion(preferences)

        // Example: stored "20190815-1" keeps "20191203-1" and "20200601-1". flatMap subscribes to
        // every kept step, so the saved value follows the order in which the steps emit.
        return Observable.fromIterable(versions.entries)
            .filter { it.key > version!! }
            .flatMap { e -> e.value.invoke(context).doOnNext { saveVersion(e.key, preferences) } }
    }

    fun migrateUserCache(context: Context): Observable<String> {
        val sharedPreferences = context.getSharedPreferences("com.ll100.leaf", Context.MODE_PRIVATE)
        // Only a leftover "cache.user" entry is converted; without one nothing is written.
        val oldUserJson = sharedPreferences.getString("cache.user", null)
        if (oldUserJson != null) {
            val userJson = JSONObject(oldUserJson)
            if (userJson.getString("client_token").isNullOrBlank().not()) {
                userJson.put("usercode", userJson.getString("client_token"))
            }

            // The account object starts as a full copy of the old user JSON, with the adjusted
            // user nested under "user".
            val accountJson = JSONObject(oldUserJson)
            accountJson.put("user", userJson)

            // Student records also get student_extra; member_expired is set to false only when
            // member_expired_on is non-blank.
            if (userJson.get("type") == "Student") {
                val studentExtraJson = JSONObject()
                studentExtraJson.put("unfinished_homeworks_count", userJson.getInt("unfinished_homeworks_count"))
                val memberExpiredOnJson = userJson.getString("member_expired_on")
                studentExtraJson.put("member_expired_on", memberExpiredOnJson)
                if (memberExpiredOnJson.isNullOrBlank().not()) {
                    studentExtraJson.put("member_expired", false)
                }
                accountJson.put("student_extra", studentExtraJson)
            }

            // The new account is written and the old user entry is removed in the same edit.
            sharedPreferences.edit {
                putString("cache.account", accountJson.toString())
                remove("cache.user")
            }
            return Observable.just("OK")
        }

        return Observable.just("OK")
    }

    /**
     * Only for installs with no stored value: "cache.user" sets a key older than every step so all
     * of them run, "cache.account" leaves the last two steps, and neither marks the newest key so
     * nothing runs.
     */
    fun markLegacyVersion(context: Context) {
        val sharedPreferences = context.getSharedPreferences("com.ll100.leaf", Context.MODE_PRIVATE)
        if (sharedPreferences.contains(versionKey)) {
            return
        }

        if (sharedPreferences.contains("cache.user")) {
            saveVersion("20161001-1", sharedPreferences)
        } else if (sharedPreferences.contains("cache.account")) {
            saveVersion("20190815-1", sharedPreferences)
        } else {
            val version = versions.entries.last().key
            saveVersion(version, sharedPreferences)
        }
    }

    fun migrateAccount(): Observable<String> {
        // With no stored account there is nothing to refresh.
        if (session.accountStore.get() == null) {
            return Observable.just("OK")
        }

        val request = AccountRequest()
        request.setAccountPath()
        // The server's account replaces the stored one; a failed request ends the stream with an
        // error and its key is not saved.
        return leafClient.sendRequest(request).map {
            session.accountStore.set(it)
            "OK"
        }
    }

    fun clearAudioCache(context: Context): Observable<String> {
        for (file in context.applicationContext.cacheDir.listFiles()) {
            // Matches by name suffix only, e.g. "a.mp3" or "b.pcm".
            if (file.name.endsWith("mp3") || file.name.endsWith("pcm") || file.name.endsWith("m4a")) {
                file.delete()
            }
        }
        return Observable.just("OK")
    }

    fun saveVersion(lastMigrationKey: String, preferences: SharedPreferences) {
        // The ktx edit block applies asynchronously unless commit is requested.
        preferences.edit {
            putString(versionKey, lastMigrationKey)
        }
    }

    fun ensureUuid(context: Context): Observable<String> {
        val sharedPreferences = context.getSharedPreferences("com.ll100.leaf", Context.MODE_PRIVATE)
        // An existing uuid is never replaced.
        if (sharedPreferences.getString("uuid", null) != null) {
            return Observable.just("OK")
        }

        val androidId = Settings.System.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // The id is stored as uuid only when it is non-blank and not that one excluded value;
        // otherwise uuid stays unset and the step still reports "OK".
        if (androidId.isBlank() == false && androidId != "9774d56d682e549c") {
            sharedPreferences.edit {
                putString("uuid", androidId)
            }
        }
        return Observable.just("OK")
    }

}
