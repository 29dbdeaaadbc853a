/*
 * Runs a textbook repeat-after session on top of StudyActivity, filling in its hooks.
 * requestRepeatText loads the text, and loadAudio prepares the shared audio player. createItemView
 * builds a SpeakableController for each item. The pending action moves from starting the speaker
 * to SpeakableCallback when playback completes, to SpeakablePlayAction on selection, and to
 * SpeakableSelectAction after an item is played. Every refresh and result view gets a flag for
 * whether the account is subscribed to the schoolbook's subject.
 */
package com.ll100.leaf.ui.student_study

import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import com.ll100.leaf.client.RepeatTextRequest
import com.ll100.leaf.model.StudyItem
import com.ll100.leaf.ui.common.speakable.Speakable
import com.ll100.leaf.ui.common.speakable.SpeakableCallback
import com.ll100.leaf.ui.common.speakable.SpeakableController
import com.ll100.leaf.ui.common.speakable.SpeakablePlayAction
import com.ll100.leaf.ui.common.speakable.SpeakableSelectAction
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

class RepeatTextActivity : StudyActivity() {
   override fun initContent(state: Bundle?) {
      super.initContent(state)
      setNavigationTitle("课本跟读")
   }

   /**
    * Errors on ready events go to handleError and playback errors go to alertError. Completion of
    * playback queues SpeakableCallback as the next pending action.
    */
   override fun createItemView(position: Int): Speakable {
      val activity = this
      val item = items()[position] as StudyItem

      val speaker = SpeakableController(item, audioPlayer())
      speaker.readyEvents().subscribe(NoopBooleanConsumer, Consumer { activity.handleError(it) })
      speaker.playbackEvents().subscribe(NoopIntegerConsumer, Consumer { activity.alertError(it) }, Action {
         activity.setPendingAction(SpeakableCallback(activity))
      })
      // The speaker's start is queued as the pending action, and the item is first drawn
      // unselected.
      setPendingAction { speaker.start() }
      refreshItem(position, false, account().subscribed(schoolbook().subject))

      return speaker
   }

   override fun onItemSelected() {
      refreshItem(currentIndex(), true, account().subscribed(schoolbook().subject))
      setPendingAction(SpeakablePlayAction(this))
   }

   override fun resetSession() {
      // Empty results are shown before the base class resets the session.
      showResults(hashMapOf(), arrayListOf(), account().subscribed(schoolbook().subject))
      super.resetSession()
   }

   override fun requestRepeatText(): Observable<String> {
      // The standard is applied when this method is called, before the request is subscribed.
      applyStandard((courseware()).standard)

      val request = RepeatTextRequest()
      request.prepare()
      request.withCourseware(courseware())

      return invokeRequestBackground(request)
         .map { repeatText ->
            applyRepeatText(repeatText)
            "OK"
         }
   }

   override fun loadAudio(): Observable<Boolean> {
      super.loadAudio()

      // Keeps the screen on while the audio session runs.
      window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

      // Throws if no speech engine exists; the engine is reset before the audio is prepared.
      val speechEngine = speechEngine()!!
      speechEngine.reset()

      // Emits exactly one value and then completes: true after onAudioPrepared, or false after the
      // alert. A failed prepare is therefore never passed on as an error.
      return Observable.create<Boolean> { subscriber ->
         audioPlayer()
            .prepare(
               speakableText()
                  .mediaUrl
                  ?.let { Uri.parse(it) }
            )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
               onAudioPrepared()
               subscriber.onNext(true)
               subscriber.onComplete()
            },
               {
                  alertError(it)
                  subscriber.onNext(false)
                  subscriber.onComplete()
               })
      }
   }

   override fun onItemPlayed(index: Int, hasPlayed: Boolean) {
      // An item that has played seeks the audio to its start time before being selected.
      if (hasPlayed) {
         val item = items().get(index) as StudyItem
         audioPlayer().seekTo(item.time)
      }

      selectItem(index)
      setPendingAction(SpeakableSelectAction(this))
   }


   /**
    * Values from these streams are ignored; only their errors and completion are acted on.
    */
   private object NoopBooleanConsumer : Consumer<Boolean> {
      override fun accept(value: Boolean) {}
   }
   private object NoopIntegerConsumer : Consumer<Int> {
      override fun accept(value: Int) {}
   }
}
