/*
 * Base screen for read-aloud practice. It loads a text page into a JavaScript bridge view, records
 * and scores each item with a speech recorder, and pushes the state of each position back to the
 * page. initRepeatTextPage fills speakableItems from the page's reply. itemCount, markRecorded and
 * scoreItem index into that list, so they need it loaded first. Scores land in resultStore, which
 * processRecordedData later hands to the audio combiner. cancelAction holds the stop or pause for
 * whatever recorder or player is running, and it is invoked when panels switch and in onPause.
 */
package com.ll100.leaf.ui.common.speakable

import android.Manifest
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.google.gson.reflect.TypeToken
import com.iflytek.cloud.SpeechError
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.LeafException
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.MediaContent
import com.ll100.leaf.model.PaperRecording
import com.ll100.leaf.model.PronunciationRecord
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.ScoreType
import com.ll100.leaf.model.User
import com.ll100.leaf.model2.MediaNote as SpeakableItem
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.GsonHelper
import com.ll100.leaf.utils.ScoreFormatter
import com.ll100.leaf.vendor.speech.LeafSpeechManager
import com.ll100.leaf.vendor.speech.SkEgnError
import com.ll100.leaf.vendor.speech.SkEgnResult
import com.ll100.leaf.vendor.speech.SpeechRecorder
import com.crashlytics.android.Crashlytics
import com.stkouyu.SkEgnManager
import com.yanzhenjie.permission.AndPermission
import com.stkouyu.listener.OnInitEngineListener
import com.stkouyu.setting.EngineSetting
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import timber.log.Timber

abstract class SpeakableActivity : AccountActivity(), SpeakableHost {

    /**
     * Set in onSessionReady from requireAccount. Its subscription decides whether notifyPlaying
     * sends a score type, and its grade is used when scoring.
     */
    lateinit var account: User

    /**
     * -1 means nothing is playing. hasNext compares this index against itemCount - 1.
     */
    override var playingIndex: Int = -1
    override val scoreType: ScoreType
        get() = courseware.standard
    open lateinit var courseware: Courseware2
    lateinit var schoolbook: Schoolbook
    lateinit var speakableText: MediaContent
    lateinit var speakableItems: List<SpeakableItem>

    var testing: Boolean = false
    /**
     * Dereferenced with !! by markRecorded, scoreItem and processRecordedData, so it must be
     * assigned before any of them runs.
     */
    override var resultStore: SkEgnResult? = null

    /**
     * At most one action is held at a time. Each new player or recorder overwrites it, and
     * showPanel clears it after invoking it.
     */
    protected var cancelAction: (() -> Unit)? = null
    lateinit var skEgnEvaluator: SpeechRecorder
    lateinit var ffmpeg: FFmpeg

    lateinit var audioPlayer: AudioPlayer
    abstract fun getPanelLayout(): RelativeLayout
    protected abstract fun getBridgeView3(): JsBridgeView
    protected abstract fun createLoadObservable(): Observable<String>

    override var evaluationState: PaperRecording? = null

    /**
     * A null position becomes the key "" in positions. For example, position "p3" sends {"p3":
     * "playing"}. score_type is nulled when the account is not subscribed to the courseware's
     * ticket code.
     */
    fun notifyPlaying(position: String?, entries: List<PronunciationRecord>) {
        val positions = mapOf((position ?: "") to "playing")
        val payload = mutableMapOf<String, Any?>(
            "positions" to positions,
            "score_type" to courseware.standard.toString(),
            "testing" to testing,
        )
        if (entries.isNotEmpty()) {
            payload["entries"] = entries
        }
        if (!account.subscribed(courseware.ticketCode)) {
            payload["score_type"] = null
        }

        val bridgeView = getBridgeView3()
        bridgeView.callJs("repeat_text_page.changed", payload.toMap())
    }

    /**
     * The player reports progress as indexes into its own entries. Each index is turned into that
     * entry's originPosition and sent to the page, so the matching span is highlighted.
     */
    override fun playEntries(
        entries: List<PronunciationRecord>,
        uri: Uri
    ): SpeakablePlayer2 {
        val mediaPlayer = EntryAudioPlayer(entries, audioPlayer, this, uri)

        // The prepared value is discarded, and only preparation errors reach the user.
        mediaPlayer.preparedSubject()
            .subscribe(SilentStringConsumer, Consumer { error -> showError(error) })

        mediaPlayer.progressSubject()
            .doFinally {
                notifyPlaying(null, entries)
            }
            .subscribe({ change ->
                val entry = mediaPlayer.entries[change]
                notifyPlaying(entry.originPosition, entries)
            }, SilentErrorConsumer)
        // Lets showPanel or onPause pause this player.
        cancelAction = { mediaPlayer.pause() }
        return mediaPlayer
    }

    /**
     * The running action is cancelled before the old panel is removed, so a recorder or player
     * does not outlive its view. setup runs only after the new panel has been attached.
     */
    fun showPanel(panelView: EvaluatorView) {
        val panelLayout = getPanelLayout()
        cancelAction?.let {
            it.invoke()
            cancelAction = null
        }
        panelLayout.removeAllViews()
        panelLayout.addView(panelView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        panelView.setup(this)
    }

    override fun showIdlePanel() {
        showPanel(RecordEvaluatorView(this))
    }

    override fun showListeningPanel() {
        showPanel(RecordingView(this))
    }

    override fun showReadyPanel() {
        showPanel(RecordingEvaluatorView(this))
    }

    /**
     * Waits for the bridge page to load, sends the init payload, parses the reply into
     * speakableItems and emits "OK" on the main thread. When withScoreType is false, score_type is
     * sent as null.
     */
    protected fun initRepeatTextPage(
        entries: List<PronunciationRecord>,
        withScoreType: Boolean
    ): Observable<String> {
        val bridgeView = getBridgeView3()

        val payload = mutableMapOf<String, Any?>(
            "content_html" to speakableText.contentHtml,
            "score_type" to courseware.standard.toString(),
            "entries" to entries,
            "testing" to testing,
        )
        if (!withScoreType) {
            payload["score_type"] = null

        }
        return bridgeView.loadWithTimeout()
            .flatMap {
                bridgeView.callJsForResult("repeat_text_page.init", payload)
            }
            .map { json ->
                val type = object : TypeToken<List<SpeakableItem>>() {}.type
                // This replaces the whole item list as a side effect. It runs before observeOn, so
                // it happens on whatever thread the JavaScript result arrives on.
                speakableItems = GsonHelper.fromJson2(json, type)
                "OK"
            }.observeOn(AndroidSchedulers.mainThread())
    }

    override val itemCount: Int
        get() = speakableItems.size

    override fun isSpeakingEnabled(): Boolean {
        return true
    }

    /**
     * Marks every position before position as recorded and attaches its stored entry. Position
     * itself is marked "recording", or "recorded" with its entry when recorded is true. For
     * example, with position 2 and recorded false, items 0 and 1 are recorded with two entries and
     * item 2 is recording. position must be below itemCount.
     */
    fun markRecorded(
        position: Int,
        recorded: Boolean,
        refresh: Boolean
    ) {
        val positionState = HashMap<String, String>()
        // This local shadows the property, which is why the loop reads the items through this.
        val speakableItems = ArrayList<Map<String, Any>>()
        for (i in 0 until position) {
            val value = this.speakableItems[i].position
            positionState[value] = "recorded"
            speakableItems.add(resultStore!!.toEntryHash(i, value))
        }
        val value = this.speakableItems[position].position
        positionState[value] = "recording"
        if (recorded) {
            positionState[value] = "recorded"
            speakableItems.add(resultStore!!.toEntryHash(position, value))
        }

        notifyPageChanged(positionState, speakableItems, refresh)
    }

    /**
     * refresh false sends score_type as null, so the same call covers updates with and without
     * scores.
     */
    fun notifyPageChanged(
        positions: Map<String, String>,
        entries: List<Map<String, Any>>,
        refresh: Boolean
    ) {
        val payload = mutableMapOf<String, Any?>(
            "positions" to positions,
            "score_type" to courseware.standard.toString(),
            "entries" to entries,
            "testing" to testing,
        )
        if (!refresh) {
            payload["score_type"] = null
        }

        val bridgeView = getBridgeView3()
        bridgeView.callJs("repeat_text_page.changed", payload)
    }

    /**
     * Must run before scoreItem or processRecordedData, because both use these lateinit fields.
     */
    protected open fun initSpeechComponents() {
        skEgnEvaluator = SpeechRecorder(this, currentUser.recordingDir())
        ffmpeg = FFmpeg.getInstance(applicationContext)
    }

    /**
     * Builds a recorder for one item, with the grade level, the courseware precision and the
     * schoolbook subject. It starts recording and returns the recorder so the caller can observe
     * it.
     */
    override fun scoreItem(position: Int): RecordingSource {
        val item = speakableItems[position]

        // Fall back to the schoolbook's grade when the account has none
        val code = account.primaryGrade?.code ?: schoolbook.gradeCode
        val subject = schoolbook.subjectCode
        val recorder = TimedSpeechRecorder(
            item,
            skEgnEvaluator,
            ScoreFormatter.parseGradeLevel(code),
            courseware.precision,
            subject
        )
        // Set before recording starts, so a panel switch or pause can stop it at once.
        cancelAction = { recorder.stop() }

        recorder.startRecording()
            .subscribe({ result ->
                if (currentUser.isStagingEnabled()) alertDialog(result.stagingMessage())
                resultStore!!.putItem(position, result)
                // Scores below 60 count as a failed attempt. A score of 59 increments the count
                // and 60 does not.
                if (result.score < 60) resultStore!!.increaseFailedTime(position)
                refreshView()
            }, { error ->
                showSpeechError(error)
                // On error the idle panel replaces the current one, which also invokes and clears
                // cancelAction.
                showPanel(RecordEvaluatorView(this@SpeakableActivity))
            })

        return recorder
    }

    /**
     * Every error is logged first. A null error and any type other than SpeechError or SkEgnError
     * get the same generic retry message.
     */
    fun showSpeechError(error: Throwable?) {
        Timber.e(error, "alertSpeechError")

        if (error == null) {
            alertDialog("语音数据解析失败, 请重新跟读!")
            return
        }

        if (error is SpeechError) {
            // This code is reported to Crashlytics and then still falls through to the generic
            // description-and-code message below.
            if (error.errorCode == 11404) {
                Crashlytics.logException(error)
            }

            // This code alone gets a dedicated message about the audio recording permission
            // instead of the description.
            if (error.errorCode == 20006) {
                alertDialog("语言评测需要录制音频, 请在\n设置->程序 打开录制音频的权限.")
                return
            }
            val errorString = error.errorDescription + ", Code: " + error.errorCode
            alertDialog("${errorString}\n 请重新跟读!")
            return

        } else if (error is SkEgnError) {
            alertDialog(error.toString())

        } else {
            alertDialog("语音数据解析失败, 请重新跟读!")
        }
    }

    @Throws(AccountInvalidException::class)
    override fun onSessionReady(savedInstanceState: Bundle?) {
        // Both are assigned before the superclass continues session setup.
        account = requireAccount()
        audioPlayer = AudioPlayer()

        super.onSessionReady(savedInstanceState)
    }

    /**
     * The progress dialog is shown as soon as this is called, not on subscribe. A combiner failure
     * is shown to the user and turned into an empty list followed by completion, so subscribers
     * never receive an error. The dialog is dismissed when the inner stream completes.
     */
    override fun processRecordedData(): Observable<List<PronunciationRecord>> {
        showProgressDialog("正在处理录音数据...")

        val audioCombiner =
            SpeakableAudioCombiner(speakableItems, resultStore!!, ffmpeg, cacheDir)

        return Observable.create(ObservableOnSubscribe<List<PronunciationRecord>> { emitter ->
            audioCombiner.createCombinedObservable().subscribe(ListSubscriberAdapter(emitter),
                { error ->
                    showError(error)
                    emitter.onNext(emptyList())
                    emitter.onComplete()
                }, { dismissDialog() })
        })
    }

    /**
     * Renamed for the JVM because the property cancelAction already generates a setter with this
     * signature.
     */
    @JvmName("changeCancelAction")
    fun setCancelAction(cancelAction: (() -> Unit)?) {
        this.cancelAction = cancelAction
    }

    /**
     * A null argument throws at the !!, and false does nothing. When permissions are granted, the
     * engine is set up for cloud mode with automatic network detection. An initialisation failure
     * shows an error and finishes the screen, and so does a denied permission.
     */
    protected fun requestPermissionsAndInit(permissionGranted: Boolean?) {
        if (permissionGranted!!) {
            val builder = AndPermission.with(this)
               .runtime()
               .permission(Manifest.permission.RECORD_AUDIO,
                  Manifest.permission.WRITE_EXTERNAL_STORAGE,
                  Manifest.permission.READ_EXTERNAL_STORAGE,
                  Manifest.permission.READ_PHONE_STATE)
            builder.onGranted({ permissions ->
                // 设置引擎参数
                val setting = EngineSetting.getInstance(this)
                setting.setEngineType("cloud")
                setting.setAutoDetectNetwork(true)

                setting.setOnInitEngineListener(object : OnInitEngineListener {
                    override fun onStartInitEngine() {}

                    override fun onInitEngineSuccess() {}

                    override fun onInitEngineFailed() {
                        val ex = LeafException("初始化音频识别引擎失败, 请退出重试!")
                        showErrorAndFinish(ex)
                    }
                })
                SkEgnManager.getInstance(this).initEngine("YOUR_APP_KEY", "YOUR_SECRET_KEY", null, setting)
            })

            builder.onDenied({ state -> showErrorAndFinish(LeafException("获取麦克风权限失败")) })
            builder.start()
        }
    }

    /**
     * The player, the stored results and the speech manager are released before the superclass is
     * destroyed.
     */
    override fun onDestroy() {
        audioPlayer.release()
        resultStore?.cleanup()
        LeafSpeechManager(this).recycle()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Stops any running recording or playback when the screen leaves the foreground.
        // cancelAction is not cleared here.
        cancelAction?.invoke()
    }

    override fun hasNext(): Boolean? {
        // With 5 items, index 3 gives true and index 4 gives false. With no items and the default
        // index -1, it gives false.
        return playingIndex < itemCount - 1
    }

    /**
     * A no-op consumer, used where only the error path of a stream matters.
     */
    object SilentStringConsumer : Consumer<String> {
        override fun accept(string: String) {}
    }

    /**
     * A no-op error consumer, used where errors from a stream are deliberately ignored.
     */
    object SilentErrorConsumer : Consumer<Throwable> {
        override fun accept(error: Throwable) {}
    }
}
