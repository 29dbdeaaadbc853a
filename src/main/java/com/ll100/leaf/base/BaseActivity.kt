/*
 * Base activity that links each screen to the AppContainer and to a BucketStore taken from its
 * launching intent. onCreate must run before bucket or mixpanel is read, since both are lateinit.
 * onSaveInstanceState writes the bucket's in-memory entries to the database, and onDestroy
 * disposes any subscriptions added to disposables.
 */
package com.ll100.leaf.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.ll100.leaf.client.ApiClient
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.route.MixpanelTracker
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

open class BaseActivity: AppCompatActivity() {
  companion object {
    init {
      // Runs once, when the class is first loaded and before any instance exists.
      AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
    }
  }

  lateinit var mixpanel: MixpanelTracker
  val mainApp: AppContainer
    get() {
      // Throws ClassCastException if the Application does not implement AppContainer.
      return application as AppContainer
    }
  val bucketRegistry: BucketManager
    get() {
      return mainApp.bundleBus
    }
  val apiClient: ApiClient
    get() {
      return mainApp.leafClient
    }

  lateinit var bucket: BucketStore
  val disposables = CompositeDisposable()

  override fun finish() {
    // The bucket is removed only on finish, so an activity destroyed by the system keeps its
    // bucket.
    bucketRegistry.removeBucket(bucket)
    super.finish()
  }

  fun <T> request(request: ParsedRequest<T>): Observable<T> {
    return apiClient.sendRequest(request)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    mixpanel = mainApp.mixpanel
    bucket = bucketRegistry.getBucketFromIntent(intent)
  }

  override fun onDestroy() {
    disposables.dispose()
    super.onDestroy()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    bucket.saveAll()
    super.onSaveInstanceState(outState)
  }
}
