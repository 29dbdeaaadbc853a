/*
 * Collects user input states per question input id and uploads them in batches through the
 * supplied action, with one batch in flight at a time. enqueue keeps the newest revision per id.
 * doProcessing swaps the pending map into processing and uploads it. On success it discards
 * revisions through the presenter and starts the next batch. On failure it re-queues or chains
 * items. Every state change is pushed to stateSubject.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.AnswerRecord
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.ReplaySubject
import java.util.Date
import java.util.concurrent.Semaphore

class UploadQueue(val presenter: AnswerInputManager, private val uploadAction: (List<AnswerRecord>) -> Observable<String>) {
  private var subscriptions = CompositeDisposable()

  enum class UploadState {
    pending,
    uploading,
    failed;
  }

  /**
   * Replays only the latest state, so a late subscriber such as whenIdle sees the current state at
   * once.
   */
  val stateSubject: ReplaySubject<UploadState> = ReplaySubject.create<UploadState>(1)
  var state: UploadState = UploadState.pending
    set(value) {
      field = value
      stateSubject.onNext(field)
    }

  var pendingItems = LinkedHashMap<Long, UserInputState>()
    private set

  var processing = LinkedHashMap<Long, UserInputState>()
    private set

  val uploadedItems = mutableListOf<UserInputState>()

  init {
    // Kotlin does not run the setter for the initial value, so pending is emitted here.
    stateSubject.onNext(state)
  }

  fun enqueue(item: UserInputState) {
    val oldItem = pendingItems[item.questionInputId]
    // A missing entry counts as revision -1, so any revision from 0 up is stored, while an equal
    // or lower one is ignored; revision 3 does not replace a pending revision 3.
    if ((oldItem?.revision ?: -1) < item.revision) {
      pendingItems[item.questionInputId] = item
    }
  }

  val lock = Semaphore(1)

  fun doProcessing() {
    if (pendingItems.isEmpty()) {
      return
    }

    // A call during an upload leaves its items pending for the completion handler's recursive
    // call.
    if (state == UploadState.uploading) {
      return
    }
    lock.acquire()
    // The whole map becomes the batch and a fresh map collects later inputs, so enqueue during the
    // upload cannot change the items being sent.
    processing = pendingItems
    pendingItems = LinkedHashMap()
    val items = this.processing.values
    for (item in items) {
      item.status = UserInputState.UploadStatus.uploaded
    }
    state = UploadState.uploading
    lock.release()

    val userInputsToUpload = items.map { it.userInput }
    val disposable = uploadAction(userInputsToUpload)
      .subscribe({}, {
        lock.acquire()
        for (item in items) {
          item.recordUploadTime(Date())
          item.status = UserInputState.UploadStatus.failed
          item.recordError(it)
          // A newer revision already waiting is chained to the failed item instead of re-queuing it
          val retryItem = pendingItems[item.questionInputId]
          if (retryItem == null) {
            enqueue(item)
          } else {
            item.status = UserInputState.UploadStatus.retry
            item.next = retryItem
          }
        }
        state = UploadState.failed
        lock.release()

        processing.clear()
      }, {
        for (item in items) {
          item.recordUploadTime(Date())
          item.status = UserInputState.UploadStatus.uploaded
          presenter.discardRevision(item.questionInputId, item.revision)
          uploadedItems.add(item)
        }
        processing.clear()
        state = UploadState.pending
        // Sends anything enqueued while this batch was uploading.
        doProcessing()
      })
    disposable.addToComposite(subscriptions)
  }

  fun whenIdle(): Observable<String> {
    lock.acquire()
    // Waiting inputs are dropped, so only the batch in flight can delay idleness.
    pendingItems.clear()
    lock.release()

    return Observable.create { observer ->
      stateSubject.subscribe({
        // Completes on the replayed current state if it is pending or failed, otherwise on the
        // next such state.
        if (state == UploadState.pending || state == UploadState.failed) {
          observer.onNext("OK")
          observer.onComplete()
        }
      }, { observer.onError(it) })
    }
  }

  fun refresh() {
    val savedUserInputs = presenter.userInputs
    if (savedUserInputs.isEmpty()) return

    lock.acquire()
    for (entry in savedUserInputs) {
      val item = entry.key
      val userInput = entry.value
      val existItem = processing[item]
      // An input is skipped unless its revision is newer than the copy currently being uploaded.
      if ((existItem?.revision ?: -1) < userInput.revision) {
        enqueue(UserInputState(userInput))
      }
    }
    lock.release()

    doProcessing()
  }
}
