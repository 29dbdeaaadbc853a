/*
 * Vivo push provider that keeps a local list of topics and applies differences through a queue
 * drained against a two-second interval. initialize must run before syncTopics or clearTopics,
 * because the subject keeps no items sent before it is subscribed.
 */
package com.ll100.small_coin

import android.content.Context
import com.vivo.push.PushClient
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import io.reactivex.subjects.PublishSubject
import java.util.ArrayList
import java.util.concurrent.TimeUnit

class VivoPushChannel(
        context: Context,
        val pushClient: PushClient
) : PushProvider {
  override val code: String = "vivo"
  private var topics: List<String> = ArrayList()

  private val subject: PublishSubject<Pair<Boolean, String>> = PublishSubject.create<Pair<Boolean, String>>()

  override fun initialize() {
    pushClient.initialize()
    pushClient.turnOnPush(null)

    // Starts from the topics the push client already holds.
    topics = pushClient.topics
    // queued topic changes are applied on the push client: true sets a topic, false removes it
    subject.zipWith(Observable.interval(2L, TimeUnit.SECONDS), BiFunction<Pair<Boolean, String>, Long, Pair<Boolean, String>> { item, _ ->
      item
    }).retry(100L).subscribe {
      if (it.first) {
        pushClient.setTopic(it.second, null)
      } else {
        pushClient.delTopic(it.second, null)
      }
    }
  }

  /**
   * Example: topics [a, b] and newTopics [b, c] queue removal of a, then addition of c; the local
   * list is replaced at once, before the client has applied the changes.
   */
  override fun syncTopics(newTopics: List<String>) {
    for (topic in topics - newTopics) {
      subject.onNext(Pair(false, topic))
    }
    for (topic in newTopics - topics) {
      subject.onNext(Pair(true, topic))
    }
    topics = newTopics
  }

  override fun clearTopics() {
    for (topic in topics) {
      subject.onNext(Pair(false, topic))
    }
    topics = ArrayList()
  }
}
