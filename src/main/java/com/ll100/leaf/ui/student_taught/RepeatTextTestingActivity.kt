/*
 * Runs the repeat-reading test on one shared audio player. It loads the texts, prepares that
 * player from the text's media URL, and wraps it in an AudioSpeakablePlayer for each item. For an
 * item, createItemPlayer marks it unrecorded and wires its streams, and updateItemStatus seeks to
 * the note time and shows the plain panel. When progress completes, the record panel appears, and
 * refreshView then marks the current item recorded and shows the score panel. The account's
 * subscription to ticketCode is passed to every mark and page notification.
 */
package com.ll100.leaf.ui.student_taught

import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.request.StudentRepeatTextsRequest
import com.ll100.leaf.model2.MediaNote
import com.ll100.leaf.ui.common.speakable.AudioSpeakablePlayer
import com.ll100.leaf.ui.common.speakable.PlainEvaluatorView
import com.ll100.leaf.ui.common.speakable.RecordEvaluatorView
import com.ll100.leaf.ui.common.speakable.ScoreReadView
import com.ll100.leaf.ui.common.speakable.SpeakablePlayer
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import java.util.ArrayList
import java.util.HashMap

class RepeatTextTestingActivity : StudySpeakableTextActivity() {

	@Throws(AccountInvalidException::class)
	override fun onSessionReady(savedInstanceState: Bundle?) {
		super.onSessionReady(savedInstanceState)

		setToolbarTitle("课本跟读")
	}

	override fun refreshView() {
		// Marks the item at playingIndex as recorded, so playingIndex must already point at the
		// item just evaluated.
		markRecorded(playingIndex, true, account.subscribed(courseware.ticketCode))
		showPanel(ScoreReadView(this))
	}

	override fun updateItemStatus(i: Int, playing: Boolean) {
		if (playing) {
			// Items must be MediaNote, or this cast throws. Seeking happens only when the item
			// starts playing.
			val item = speakableItems[i] as MediaNote
			audioPlayer.seekTo(item.time)
		}

		playingIndex = i
		showPanel(PlainEvaluatorView(this))
	}

	override fun resetSpeakable() {
		// The empty map and list clear the page state before the superclass reset runs.
		notifyPageChanged(HashMap(), ArrayList(), account.subscribed(courseware.ticketCode))
		super.resetSpeakable()
	}

	override fun createLoadObservable(): Observable<String> {
		scoreType = courseware.standard
		return request(StudentRepeatTextsRequest().apply {
			prepare()
			setToken(courseware.token)
		})
			.map {
				speakableText = it
				"OK"
			}
	}

	override fun observeTesting(): Observable<Boolean> {
		super.observeTesting()

		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
		// resultStore must be non-null here, and reset drops results from an earlier attempt.
		resultStore!!.reset()

		// Emits exactly one value and then completes, and never errors: true once the player is
		// prepared, false after the error is shown. A null mediaUrl passes a null Uri to prepare.
		return Observable.create<Boolean> { subscriber ->
			audioPlayer.prepare(this, speakableText.mediaUrl?.let { Uri.parse(it) })
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe({
					subscriber.onNext(true)
					subscriber.onComplete()
				}) {
					this@RepeatTextTestingActivity.showError(it)
					subscriber.onNext(false)
					subscriber.onComplete()
				}
		}
	}

	override fun createItemPlayer(i: Int): SpeakablePlayer {
		val item = speakableItems[i] as MediaNote

		val player = AudioSpeakablePlayer(item, audioPlayer)
		// A playback error finishes the activity, while a progress error is only shown.
		player.playingStream().subscribe({}) {
			showErrorAndFinish(it)
		}
		player.progressStream().subscribe({}, Consumer { showError(it) }, {
			// The record panel appears when this item's progress stream completes.
			showPanel(RecordEvaluatorView(this))
		})
		setCancelAction { player.pause() }

		// false marks the item as not yet recorded until refreshView marks it again.
		markRecorded(i, false, account.subscribed(courseware.ticketCode))

		return player
	}
}
