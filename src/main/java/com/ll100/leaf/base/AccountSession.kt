/*
 * Holds the signed-in user's state: the current account, server data caches, UI selections and
 * check dates. It notifies registered AccountListener objects on login, logout and account
 * changes. Storage is layered: preferenceStore wraps SharedPreferences, cacheStore wraps it with
 * the "cache." prefix, and cacheManager sits over that, while simpleStore is a MemoryStorage and
 * memoryStore a NoOpStorage. Each ObservableCache given a defaultAction loads its data through
 * leafClient. AccountRefreshInterceptor reads accountStore for the revision header and calls
 * updateAccount after refetching.
 */
package com.ll100.leaf.base

import android.content.SharedPreferences
import com.google.gson.reflect.TypeToken
import com.ll100.leaf.UnitPosition
import com.ll100.leaf.model.Teaching
import com.ll100.leaf.model.User
import com.ll100.leaf.request.TeachershipInfoRequest
import com.ll100.leaf.client.ApiClient
import com.ll100.leaf.client.ClazzesGetRequest
import com.ll100.leaf.client.GradeSubjectsRequest
import com.ll100.leaf.client.GradesRequest
import com.ll100.leaf.client.SubjectsRequest
import com.ll100.leaf.client.TokenHolder
import com.ll100.leaf.model2.Clazz
import com.ll100.leaf.model2.Grade2
import com.ll100.leaf.model2.Subject
import com.ll100.leaf.model2.Textbook3
import com.ll100.leaf.utils.GsonConverter
import com.ll100.leaf.utils.ObservableCache
import com.ll100.leaf.utils.ParameterizedTypeImpl
import app.storage.LayeredStorage
import app.storage.MemoryStorage
import app.storage.NoOpStorage
import app.storage.Preference
import app.storage.PrefixedStorage
import app.storage.SharedPreferencesStorage
import org.greenrobot.eventbus.EventBus
import timber.log.Timber
import java.util.Date

class AccountSession(private val leafClient: ApiClient, sharedPreferences: SharedPreferences, val tokenHolder: TokenHolder) {
  private val preferenceStore = SharedPreferencesStorage(sharedPreferences)
  private val simpleStore = MemoryStorage()
  private val memoryStore = NoOpStorage()
  private val cacheStore = PrefixedStorage(preferenceStore, "cache.")
  private val cacheManager = LayeredStorage(cacheStore)

  /**
   * Current user, held in cacheManager; login and updateAccount write it, and the subjects loader
   * and AccountRefreshInterceptor read it.
   */
  val accountStore: Preference<User> = cacheManager.preference("account", GsonConverter(User::class.java))

  /**
   * Listeners are notified in registration order; addLifecycle keeps duplicates, so a listener
   * added twice is notified twice.
   */
  private val lifecycles = ArrayList<AccountListener>()

  val subjects: ObservableCache<ArrayList<Subject>> = ObservableCache<ArrayList<Subject>>(cacheStore, "subjects", ParameterizedTypeImpl(ArrayList::class.java, Subject::class.java), cacheDays = 1).apply {
    // Requires a stored account: the !! throws if this loader runs with none.
    defaultAction = {
      val account = accountStore.get()!!
      if (account.isStudent) {
        // The grade falls back in order: the student's primary class grade, then the account's
        // primary grade, then Grade2.defaultGradeCode(). studentExtra itself must be non-null for
        // students.
        val gradeCode = account.studentExtra!!.primaryClazz?.gradeCode ?: account.primaryGrade?.code ?: Grade2.defaultGradeCode()

        val request = GradeSubjectsRequest().apply {
          setPath()
          withGrade(gradeCode)
        }
        leafClient.sendRequest(request)
      } else {
        // Non-students get the full subject list instead of one grade's subjects.
        val request = SubjectsRequest().apply { setPath() }
        leafClient.sendRequest(request)
      }
    }
  }

  /**
   * grades, clazzs and teachershipInfos sit on memoryStore with cacheDays of 7, 3 and 3, while
   * subjects uses cacheStore with 1 day.
   */
  val grades = ObservableCache<ArrayList<Grade2>>(
    memoryStore, "grades",
    ParameterizedTypeImpl(ArrayList::class.java, Grade2::class.java),
    cacheDays = 7
  ).apply {
    defaultAction = {
      val request = GradesRequest().apply { useGradesPath() }
      leafClient.sendRequest(request)
    }
  }

  val clazzs = ObservableCache<ArrayList<Clazz>>(
    memoryStore,
    "clazzs",
    ParameterizedTypeImpl(ArrayList::class.java, Clazz::class.java),
    cacheDays = 3
  ).apply {
    defaultAction = {
      val request = ClazzesGetRequest().apply { withClazzes() }
      leafClient.sendRequest(request)
    }
  }

  val teachershipInfos = ObservableCache<ArrayList<Teaching>>(
    memoryStore,
    "teachershipInfos",
    ParameterizedTypeImpl(ArrayList::class.java, Teaching::class.java),
    cacheDays = 3
  ).apply {
    defaultAction = {
      val request = TeachershipInfoRequest().apply { setTeachershipInfosPath() }
      leafClient.sendRequest(request)
    }
  }

  /**
   * Has no defaultAction, so it holds only what is written to it; clearCaches resets it.
   */
  private val lastSearchSchoolbooks: ObservableCache<ArrayList<Textbook3>> = ObservableCache(
    memoryStore,
    "last_search_schoolbooks",
    ParameterizedTypeImpl(ArrayList::class.java, Textbook3::class.java),
    cacheDays = 3
  )

  /**
   * Selection indexes live in simpleStore, the MemoryStorage that clearCaches empties.
   */
  val selectGradeIndex = simpleStore.preference("selectGradeIndex", GsonConverter(Int::class.java))

  val selectSemesterIndex = simpleStore.preference("selectSemesterIndex", GsonConverter(Int::class.java))

  val selectedSchoolbookIds: ObservableCache<Long> = ObservableCache(
    memoryStore, "selectedSchoolbookIds",
    ParameterizedTypeImpl(Long::class.java),
    cacheDays = 3
  )

  /**
   * Kept directly in preferenceStore instead of under the "cache." prefix that cacheStore adds.
   */
  val acceptPrivacyRevision = preferenceStore.preference("acceptPrivacyRevision", GsonConverter(Int::class.java))

  val selectedCartQuestionIds: Preference<ArrayList<Long>> = cacheManager.preference("selectedCartQuestionIds", GsonConverter(object : TypeToken<List<Long>>() {}.type))

  val unitPagesMapping = ObservableCache<Int>(
    cacheStore, "unitPagesMapping", object : TypeToken<Int>() {}, cacheDays = 30
  )

  init {
    // The returned preference is discarded; no field refers to it.
    cacheManager.preference("member_reminder_date", GsonConverter(Date::class.java))
  }

  val homeworkUnitSelection = ObservableCache<UnitPosition>(
    cacheStore, "homeworkUnitSelection", object : TypeToken<UnitPosition>() {}, cacheDays = 30
  )

  val wechatCheckDate = cacheManager.preference("wechat_check_date", GsonConverter(Date::class.java))

  val bindPhoneCheckDate = cacheManager.preference("bind_phone_check_date", GsonConverter(Date::class.java))

  fun login(account: User) {
    Timber.d("Try login user: %s", account.usercode)
    // The account is stored before listeners run, so onAccountLoaded handlers can read it from
    // accountStore.
    accountStore.set(account)
    for (lifecycle in lifecycles) {
      lifecycle.onAccountLoaded(account)
    }
  }

  fun logout() {
    // Listeners get onRefresh before clearCaches runs.
    for (lifecycle in lifecycles) {
      lifecycle.onRefresh()
    }
    clearCaches()
  }

  fun updateAccount(newAccount: User) {
    // The previous account is read before being overwritten so listeners receive both; it is null
    // when none was stored.
    val oldAccount = accountStore.get()
    accountStore.set(newAccount)

    // The new User is also posted to the default EventBus before the listeners run.
    EventBus.getDefault().post(newAccount)
    for (lifecycle in lifecycles) {
      lifecycle.onAccountSwitched(newAccount, oldAccount)
    }
  }

  fun addLifecycle(lifecycle: AccountListener) {
    lifecycles.add(lifecycle)
  }

  fun clearCaches() {
    // cacheManager and simpleStore are cleared as whole stores, then each listed ObservableCache
    // is cleared itself. unitPagesMapping and homeworkUnitSelection are not in this list.
    cacheManager.clear()
    simpleStore.clear()
    subjects.clear()
    grades.clear()
    clazzs.clear()
    teachershipInfos.clear()
    lastSearchSchoolbooks.clear()
    selectedSchoolbookIds.clear()
  }
}
