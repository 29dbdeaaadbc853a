/*
 * Shows the speakable record heads saved for one courseware and returns whichever one the user
 * taps to the calling screen. onSessionReady reads the courseware from the intent extras and
 * fetches its record heads. On the main thread it then installs an adapter whose click callback
 * packs the chosen head into a result intent and finishes. Load failures go to showError.
 */
package com.ll100.leaf.ui.student_taught

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model.Courseware2 as Courseware
import com.ll100.leaf.request.FetchSpeakableRecordHeadsRequest
import app.metadata.Version
import io.reactivex.android.schedulers.AndroidSchedulers

@Version(R.layout.activity_answer_sheet_history)
class SpeakableRecordListHistoryActivity: AccountActivity() {
    /**
     * Each access looks the view up again, and the !! throws if the layout has no view with this
     * id.
     */
    val recycleView: RecyclerView
        get() = findViewById(R.id.answer_sheet_history_recycle)!!

    lateinit var courseware: Courseware

    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        // The starting intent must carry a serializable "courseware" extra; otherwise the !! or
        // the cast throws before any request is made.
        courseware = intent.extras!!.getSerializable("courseware") as Courseware
        setToolbarTitle(courseware.name)
        val getAllSpeakRecordHeadRequest = FetchSpeakableRecordHeadsRequest()
        getAllSpeakRecordHeadRequest.useRecordHeadsPath()
        getAllSpeakRecordHeadRequest.setSpeakableText(courseware.id)
        // observeOn moves the subscriber to the main thread, because it touches the RecyclerView.
        request(getAllSpeakRecordHeadRequest)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ speakableRecordHeads ->
                    val adapter = SpeakableHistoryAdapter(speakableRecordHeads, courseware) { speakableRecord ->
                        val intent = Intent()
                        intent.putExtra("speakableRecordHead", speakableRecord)
                        // The caller matches this result code (105) and reads the
                        // "speakableRecordHead" extra.
                        setResult(resultCode(), intent)
                        finish()
                    }

                    recycleView.adapter = adapter
                    recycleView.layoutManager = LinearLayoutManager(this)
                }, { error ->
                    showError(error)
                })
    }

    companion object {
        private var requestCode: Int = 105

        // Result code sent back together with the chosen record head.
        fun resultCode(): Int {
            return requestCode
        }
    }
}
