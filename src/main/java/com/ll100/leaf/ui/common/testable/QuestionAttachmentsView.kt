/*
 * Shows a question's image attachments as a horizontal list and lets the user add more up to a
 * cap. bind must run first: it sets the lateinit props and questionInput, loads the saved answer
 * for the question's first input, and builds the adapter. Tapping an item either previews that
 * attachment or, for the last item while below the cap, asks for camera and storage permissions
 * and opens the Matisse picker from the fragment. onAttachmentsAdded appends a group of
 * attachments, rebuilds the list and sends the whole list to the controller as a new AnswerRecord.
 */
package com.ll100.leaf.ui.common.testable

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_talk.R
import com.ll100.leaf.model.AnswerRecord
import com.ll100.leaf.model.FileReference
import com.ll100.leaf.model.QuestionInput2
import com.ll100.leaf.utils.GlideImageLoader
import com.yanzhenjie.permission.Action
import com.yanzhenjie.permission.AndPermission
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.internal.entity.CaptureStrategy
import com.zhihu.matisse.ui.MatisseActivity
import viewbinding.bindView
import org.jetbrains.anko.intentFor

@SuppressLint("ViewConstructor")
class QuestionAttachmentsView(val fragment: TestPaperPageFragment2) : LinearLayout(fragment.activity) {

    companion object {
        /**
         * The fragment starts the picker with this code, so a result handler can tell the picker
         * result apart from other results.
         */
        val requestCode = 103
    }

    val userBaseActivity = fragment.userBaseActivity
    lateinit var props: QuestionProps
    /**
     * This is replaced with a new list on every bind and on every addition, so
     * setupAttachmentsList must build a new adapter each time to pick up the new list.
     */
    var attachments: MutableList<FileReference> = mutableListOf()
    /**
     * Caps the list and also sets how many images the picker may return (the cap minus the current
     * count).
     */
    var maxAttachmentsCount: Int = 0
    lateinit var attachmentsRecycleAdapter: AttachmentAdapter2
    lateinit var questionInput: QuestionInput2;

    init {
        LayoutInflater.from(context).inflate(R.layout.view_question_attachments, this)
    }

    val attachmentsRecycleView: RecyclerView by bindView(R.id.gridView)

    private fun onAddAttachmentClick(position: Int, itemCount: Int) {
        // When the controller reports isReady, every tap only shows a message; controller must be
        // non-null here, or !! throws.
        if (props.controller!!.isReady) {
            userBaseActivity.showMessage("当前状态下不可上传附件")
            return
        }
        // Only the last position can open the picker, and only while there are fewer attachments
        // than the cap; at the cap, that position previews attachments[position] like any other.
        if (position == itemCount - 1) {
            if (attachments.count() == maxAttachmentsCount) {
                previewAttachment(position)
            } else {
                pickAttachments()
            }
        } else {
            previewAttachment(position)
        }
    }

    private fun setupAttachmentsList() {
        // A new adapter over the current list, which forwards taps with their position and the
        // adapter's item count.
        attachmentsRecycleAdapter = AttachmentAdapter2(userBaseActivity, props, attachments) { position, itemCount ->
            onAddAttachmentClick(position, itemCount)
        }
        attachmentsRecycleView.adapter = attachmentsRecycleAdapter
        attachmentsRecycleView.layoutManager = LinearLayoutManager(userBaseActivity, LinearLayoutManager.HORIZONTAL, false)
        attachmentsRecycleAdapter.notifyDataSetChanged()
    }

    private fun pickAttachments() {
        // The grant and deny handlers are registered before start(), so the request runs with both
        // in place.
        val permissions = AndPermission.with(userBaseActivity).runtime().permission(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        permissions.onGranted(object : Action<List<String>> {
            override fun onAction(t: List<String>?) {
                // Permission granted: open the media picker
                val selector = Matisse.from(userBaseActivity).choose(MimeType.ofImage(), true)
                with(selector) {
                    countable(true)
                    capture(true)
                    autoHideToolbarOnSingleTap(true)
                    captureStrategy(CaptureStrategy(true, userBaseActivity.getString(R.string.file_provider)))
                    // Example: with a cap of 5 and 2 attachments, the picker allows up to 3 more.
                    maxSelectable(maxAttachmentsCount - attachments.count())
                    thumbnailScale(0.85f)
                    theme(R.style.Attachment)
                    imageEngine(GlideImageLoader())
                }

                val intent = Intent(context, MatisseActivity::class.java)
                // Started from the fragment, so the result is delivered to the fragment with
                // requestCode.
                fragment.startActivityForResult(intent, requestCode)
            }
        })
        permissions.onDenied(object : Action<List<String>> {
            override fun onAction(t: List<String>?) {
                // Permission denied
                userBaseActivity.showMessage("该操作需要授权相机后才可以使用!")
            }
        })
        permissions.start()
    }

    private fun submitAttachments() {
        // Each call sends the full current list, not only the newly added items, in a fresh
        // AnswerRecord for questionInput.
        props.controller!!.onAnswer(AnswerRecord(questionInput).apply {
            attachments = this@QuestionAttachmentsView.attachments
        })
    }

    private fun previewAttachment(position: Int) {
        val attachment = attachments[position]
        fragment.startActivity(userBaseActivity.intentFor<ImageDistinctActivity>("fileUrl" to "file://${attachment.fileUrl}"))
    }

    fun onAttachmentsAdded(event: AttachmentGroup) {
        val newEntries = event.attachments
        // Existing attachments come first and new ones follow, in the order the group gives them.
        attachments = attachments.plus(newEntries).toMutableList()
        setupAttachmentsList()
        submitAttachments()
    }

    fun bind(props: QuestionProps, maxAttachmentsCount: Int) {
        this.props = props
        this.maxAttachmentsCount = maxAttachmentsCount
        // first() throws if the question has no inputs.
        questionInput = props.question.inputs.first()
        val record = props.controller!!.findAnswer(questionInput.id)
        // With no saved answer, the list starts out empty.
        attachments = record?.attachments?.toMutableList() ?: mutableListOf()
        setupAttachmentsList()
    }
}
