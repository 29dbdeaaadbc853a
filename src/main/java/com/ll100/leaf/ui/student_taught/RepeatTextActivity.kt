/*
 * Entry screen for a textbook repeat-reading courseware. It sets the title and the estimate, and
 * it launches RepeatTextTestingActivity for result, with request code 0, passing the courseware
 * and schoolbook. Redo is gated on the account's subscription to ticketCode and shows a parent
 * reminder dialog instead when that check fails. Loading stores the repeat texts in speakableText,
 * and the testing observable emits true at once.
 */
package com.ll100.leaf.ui.student_taught

import android.os.Bundle
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.dialog.ParentReminderDialog
import com.ll100.leaf.request.StudentRepeatTextsRequest
import com.ll100.leaf.ui.common.speakable.SpeakablePlayer
import io.reactivex.Observable
import org.jetbrains.anko.intentFor

class RepeatTextActivity : StudySpeakableBaseActivity() {
	@Throws(AccountInvalidException::class)
	override fun onSessionReady(savedInstanceState: Bundle?) {
		super.onSessionReady(savedInstanceState)

		// listOfNotNull drops a null subhead, so the title is either "课本跟读" alone or "课本跟读 - "
		// followed by the subhead.
		coursewareTypeTitle.text = listOfNotNull("课本跟读", courseware.subhead).joinToString(" - ")

		startSection.showCoursewareEstimate(courseware)
		startSection.startButton.setOnClickListener {
			startTestingActivity()
		}
		redoSection.redoButton.setOnClickListener {
			if (!account.subscribed(courseware.ticketCode)) {
				ParentReminderDialog(this@RepeatTextActivity, currentUser, account, courseware.ticketCode).show()
			} else {
				startTestingActivity()
			}
		}
	}

	override fun refreshView() {}

	/**
	 * scoreType is set before the request is issued. The stream maps to "OK" only after
	 * speakableText has been stored.
	 */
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
		return Observable.just(true)
	}

	/**
	 * Throws on every call, so no per-item playback may be requested from this screen.
	 */
	override fun createItemPlayer(i: Int): SpeakablePlayer {
		throw NotImplementedError("should never invoke!")
	}

	override fun updateItemStatus(i: Int, playing: Boolean) {
		playingIndex = i
	}

	private fun startTestingActivity() {
		startActivityForResult(intentFor<RepeatTextTestingActivity>("courseware" to courseware, "schoolbook" to schoolbook), 0)
	}
}
