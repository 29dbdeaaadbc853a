/*
 * Handles an update broadcast by deciding whether to open an update dialog. onReceive first looks
 * for a forced-upgrade release list cached for the installed version name and, if one exists,
 * shows it in force mode. Otherwise it asks the small-coin manager for new releases, unless a
 * check already ran today. handleReleases records the check date, and for a must-upgrade pack it
 * caches the releases before showing the force dialog. The preference-backed members read
 * application, so onReceive must set it first.
 */
package com.ll100.leaf

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.gson.reflect.TypeToken
import com.ll100.leaf.ui.common.other.UpdateDialogActivity
import com.ll100.leaf.utils.GsonHelper
import com.ll100.small_coin.model.ReleaseInfo as AppRelease
import com.ll100.small_coin.model.AppReleasePack
import org.jetbrains.anko.intentFor
import org.joda.time.LocalDate
import java.text.DateFormat

class VersionBroadcastReceiver : BroadcastReceiver() {
    lateinit var application: MainApplication
    // Kept in the preferences: Android makes a new receiver for each broadcast, and a later run
    // of the app on the same day checks no more than the first.
    private var lastCheckDate: LocalDate?
        get() = application.sharedPreferences.getString(PREF_LAST_CHECK_DATE, null)?.let { LocalDate.parse(it) }
        set(value) = application.sharedPreferences.edit().putString(PREF_LAST_CHECK_DATE, value?.toString()).apply()

    companion object {
        val UPDATE_ACTION = "com.ll100.leaf.UPDATE"
        val MODE_NORMAL = 0
        val MODE_FORCE = 1

        val EXTRA_MESSAGE = "message"
        val EXTRA_URL = "url"
        val EXTRA_VERSION = "version"
        val EXTRA_MODE = "mode"

        private val PREF_EXPIRED_VERSION = "expired_version"
        private val PREF_LATEST_CONTENT = "latest_version_content"
        private val PREF_LAST_CHECK_DATE = "last_release_check_date"
    }

    /**
     * Formats one release as the version line, publishedOn in the locale's default date format, a
     * blank line and the changelogs, ending in a newline, so joining releases with "\n" leaves a
     * blank line between them.
     */
    private object ReleaseDescriptionFormatter : (AppRelease) -> String {
        override fun invoke(it: AppRelease): String {
            return """
            |版本: ${it.version}
            |发布日期: ${DateFormat.getDateInstance().format(it.publishedOn)}
            |
            |${it.changelogs}
            |
            """.trimMargin()
        }
    }

    /**
     * The callback's own context shadows the parameter, and that context is what handleReleases
     * uses to start the dialog.
     */
    private fun requestReleaseInfo(context: Context) {
        (context.applicationContext as MainApplication).smallCoinManager.checkNewReleases({ context, appReleasePack ->
            handleReleases(context, appReleasePack)
         })
    }

    private fun handleReleases(context: Context, appReleasePack: AppReleasePack) {
        // The date is stored before the empty check, so a check that finds nothing still blocks
        // requests for the rest of the day.
        lastCheckDate = LocalDate.now()

        val newReleases = appReleasePack.newReleases
        if (newReleases.isEmpty()) {
            return
        }

        // Only forced packs are cached, so a normal update is shown once and fetched again on a
        // later day.
        if (appReleasePack.mustUpgrade) {
            cacheReleases(newReleases)
            showUpdateDialog(context, newReleases, MODE_FORCE)
        } else {
            showUpdateDialog(context, newReleases, MODE_NORMAL)
        }
    }

    /**
     * The cache counts only while the stored version name equals the installed one, so once the
     * app runs as another version the cached list is ignored.
     */
    private fun loadCachedReleases(): List<AppRelease>? {
        val pref = application.sharedPreferences
        when(application.packageInfo.versionName) {
            pref.getString(PREF_EXPIRED_VERSION, "") -> {
                val content = pref.getString(PREF_LATEST_CONTENT, "")
                if (content.isNullOrEmpty()) return null

                // TypeToken keeps the generic list type that Gson needs to build List<AppRelease>.
                val type = object : TypeToken<List<AppRelease>>() {}.type
                return GsonHelper.instance.fromJson2<List<AppRelease>>(content, type)
            }
        }
        return null
    }

    private fun showUpdateDialog(context: Context, list: List<AppRelease>, mode: Int) {
        if (mode == MODE_FORCE) {
            application.settings.mustUpgrade = true
        }

        val message = list.joinToString("\n", transform = ReleaseDescriptionFormatter)
        // first() throws on an empty list, which handleReleases screens out before calling.
        val params = arrayOf(
                EXTRA_MESSAGE to message,
                EXTRA_URL to list.first().downloadUrl,
                EXTRA_MODE to mode,
                EXTRA_VERSION to list.first().version)
        // A receiver's context is not an Activity, so the new-task flag is needed to start an
        // activity from it.
        context.startActivity(context.intentFor<UpdateDialogActivity>(*params).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    }

    /**
     * The JSON list and the installed version name are written in one apply, and this pair is what
     * loadCachedReleases matches.
     */
    fun cacheReleases(newVersionInfos: List<AppRelease>) {
        val editor = application.sharedPreferences.edit()
        editor.putString(PREF_LATEST_CONTENT, GsonHelper.instance.toJson2(newVersionInfos))
        editor.putString(PREF_EXPIRED_VERSION, application.packageInfo.versionName)
        editor.apply()
    }

    override fun onReceive(context: Context, intent: Intent) {
        // This must be assigned before loadCachedReleases or lastCheckDate read preferences.
        application = context.applicationContext as MainApplication
        // a cached forced upgrade for the installed version is shown again without checking
        val cached = loadCachedReleases()
        cached?.let {
            showUpdateDialog(context, cached, MODE_FORCE)
            return
        }

        // check for new releases at most once a day
        if (LocalDate.now() == lastCheckDate) return

       requestReleaseInfo(context)
    }
}
