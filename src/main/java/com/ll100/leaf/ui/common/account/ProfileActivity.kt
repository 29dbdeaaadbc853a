/*
 * Shows the signed-in user's profile and lets them edit it. onSessionReady fills the views from
 * the account and wires each row to an edit screen or an action. A gender choice goes through
 * GenderPickerListener to saveProfileField. An avatar tap goes through a permission request, the
 * image picker, then onActivityResult's size check and uploadAvatar. Both save paths send a
 * ProfileRequest and redraw with showAccount, and any User posted on EventBus redraws the same
 * way; registration in onCreate is paired with unregistering in onDestroy.
 */
package com.ll100.leaf.ui.common.account

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model.NamedEntry
import com.ll100.leaf.model.User
import com.ll100.leaf.request.ProfileRequest
import com.ll100.leaf.request.WechatAuthenticationsRequest
import com.ll100.leaf.utils.EventBusHelper
import com.ll100.leaf.utils.FileUtils
import com.ll100.leaf.utils.GlideImageLoader
import com.makeramen.roundedimageview.RoundedImageView
import com.yanzhenjie.permission.AndPermission
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.internal.entity.CaptureStrategy
import com.zhihu.matisse.ui.MatisseActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import viewbinding.bindView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.intentFor
import app.metadata.Version
import java.io.File

@Version(R.layout.activity_student_edit)
class ProfileActivity : AccountActivity() {
    /**
     * Opens a dialog listing the second element of each pair and, on a choice, saves the first
     * element at the same index; with the list built in onSessionReady, tapping index 1 saves
     * "male".
     */
    private class GenderPickerListener(private val activity: ProfileActivity, private val list: List<Pair<String, String>>) : View.OnClickListener {
        private inner class GenderChoiceListener : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, i: Int) {
                // Items were built from list in the same order, so list[i] is the pair behind the
                // tapped label.
                activity.saveProfileField(list[i].first)
            }
        }

        override fun onClick(view: View) {
            val builder = AlertDialog.Builder(activity).setTitle("请选择性别")

            val items = list.map { it.second }.toTypedArray()
            builder.setItems(items, GenderChoiceListener()).show()
        }
    }

    val nameLayout: RelativeLayout by bindView(R.id.student_item_name)

    val passwordLayout: RelativeLayout by bindView(R.id.student_item_password)

    val phoneLayout: RelativeLayout by bindView(R.id.student_item_phone)

    val nameTextView: TextView by bindView(R.id.student_item_name_tv)

    val phoneTextView: TextView by bindView(R.id.student_item_phone_tv)

    val genderLayout: RelativeLayout by bindView(R.id.student_item_gender)

    val genderTextView: TextView by bindView(R.id.student_item_gender_tv)

    val cityLayout: RelativeLayout by bindView(R.id.student_item_city)

    val cityTextView: TextView by bindView(R.id.account_city_tv)

    val gradeTextView: TextView by bindView(R.id.account_grade_tv)

    val gradeLayout: RelativeLayout by bindView(R.id.student_item_grade)

    val locationLayout: LinearLayout by bindView(R.id.location_layout)

    val wechatTextView: TextView by bindView(R.id.account_wechat_tv)

    val wechatLayout: RelativeLayout by bindView(R.id.student_item_wechat)

    val wechatListLayout: LinearLayout by bindView(R.id.wechat_layout)

    val avatarImageView: RoundedImageView by bindView(R.id.student_container_info_avatar)

    val avatarSection: RelativeLayout by bindView(R.id.student_item_avatar)

    /**
     * Replaced by the list fetched in loadWechatAuthentications; the row's click listener reads
     * this field at click time, so it passes the latest list.
     */
    var wechatAuthentications = arrayListOf<NamedEntry>()

    /**
     * City and grade are written only when present, so a missing value leaves whatever text the
     * view already holds.
     */
    private fun showAccount(account: User) {
        nameTextView.text = account.displayName
        phoneTextView.text = account.phone
        genderTextView.text = account.genderText

        if (account.primaryCity != null) {
            // Rendered as "province / city".
            cityTextView.text = account.primaryCity!!.provinceName + " / " + account.primaryCity!!.name
        }

        if (account.primaryGrade != null) {
            gradeTextView.text = account.primaryGrade!!.name
        }

        loadAvatar(account)
    }

    private fun loadWechatAuthentications(account: User) {
        // Teachers get no WeChat row and no request; other accounts see the row and, once the
        // request succeeds, a count such as "3 个".
        if (account.isTeacher) {
            wechatListLayout.visibility = View.GONE
        } else {
            wechatListLayout.visibility = View.VISIBLE

            val authRequest = WechatAuthenticationsRequest()
            authRequest.prepare()
            // Results are observed on the main thread because the success callback changes views.
            request(authRequest).observeOn(AndroidSchedulers.mainThread()).subscribe({ list ->
                wechatLayout.isClickable = true
                wechatTextView.text = list.size.toString() + " 个"
                wechatAuthentications = list
                // The click listener is attached only after a successful load, so until then this
                // code gives the row no action.
                wechatLayout.setOnClickListener {
                    val intent = intentFor<WechatAuthenticationActivity>().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
                    intent.putExtra("wechatAuthentications", wechatAuthentications)
                    startActivity(intent)
                }
            }, { throwable ->
                showError(throwable)
            })
        }
    }

    private fun launchImagePicker() {
        val selector = Matisse.from(this).choose(MimeType.ofImage(), true)
        selector.countable(true)
        selector.capture(true)
        selector.autoHideToolbarOnSingleTap(true)
        selector.captureStrategy(CaptureStrategy(true, this.getString(R.string.file_provider)))
        selector.maxSelectable(1)
        selector.thumbnailScale(0.85f)
        selector.theme(R.style.Attachment)
        selector.imageEngine(GlideImageLoader())
        // The request code lets onActivityResult recognise the picker's result.
        startActivityForResult(Intent(this, MatisseActivity::class.java), pickImageRequestCode)
    }

    private fun loadAvatar(account: User) {
        val url = account.avatarUrl
        if (url != null) {
            // Glide must load into a view on the main thread; runOnUiThread keeps that true
            // whichever thread calls this.
            runOnUiThread {
                Glide.with(this).load(url).apply(RequestOptions().centerCrop()).into(avatarImageView)
            }
        }
    }

    /**
     * Despite its general name, this sends only the gender; on success it stores the returned
     * account in the session and then redraws.
     */
    private fun saveProfileField(value: String) {
        showProgressDialog("正在保存")

        val profileRequest = ProfileRequest()
        profileRequest.setProfilePath()
        profileRequest.setGender(value)
        // doFinally closes the progress dialog whether the request succeeds or fails.
        request(profileRequest).doFinally { this.dismissDialog() }.observeOn(AndroidSchedulers.mainThread()).subscribe({ account ->
            val session = userSession
            session.updateAccount(account)
            showAccount(account)
        }, { throwable ->
            showError(throwable)
        })
    }

    private fun uploadAvatar(file: File) {
        showProgressDialog("正在上传")

        val profileRequest = ProfileRequest()
        profileRequest.setProfilePath()
        profileRequest.setAvatar(file)
        // TempFileCleaner deletes the cached copy once the request ends either way; the dialog is
        // closed separately in each branch.
        request(profileRequest).observeOn(AndroidSchedulers.mainThread()).doFinally(TempFileCleaner(file)).subscribe({ account ->
            dismissDialog()
            showAccount(account)
        }, { throwable ->
            dismissDialog()
            showError(throwable)
        })
    }

    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        setupToolbar()
        setToolbarTitle("个人信息")
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        val account = requireAccount()
        showAccount(account)

        nameLayout.setOnClickListener { startActivity(intentFor<UserNameActivity>().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)) }
        passwordLayout.setOnClickListener { startActivity(intentFor<UserPasswordActivity>().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)) }
        phoneLayout.setOnClickListener { startActivity(intentFor<BindPhoneActivity>().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)) }

        // The location section is shown only to students without a primary class; the !! relies on
        // a student account carrying studentExtra.
        if (account.isStudent) {
            if (account.studentExtra!!.primaryClazz == null) {
                locationLayout.visibility = View.VISIBLE
            }
        }

        cityLayout.setOnClickListener { startActivity(intentFor<SelectProvinceActivity>().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)) }
        gradeLayout.setOnClickListener { startActivity(intentFor<SelectGradeActivity>().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)) }
        // Each pair is (value sent to the server, label shown in the dialog).
        val genderList = arrayListOf<Pair<String, String>>()
        genderList.add(Pair("female", "女"))
        genderList.add(Pair("male", "男"))
        genderLayout.setOnClickListener(GenderPickerListener(this, genderList))

        loadWechatAuthentications(account)

        // The picker opens only after camera and storage permissions are granted; a denial shows a
        // message instead.
        avatarSection.setOnClickListener {
            val callback = AndPermission.with(this).runtime().permission(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
            callback.onGranted { launchImagePicker() }
            callback.onDenied { showMessage("该操作需要授权相机后才可以使用!") }
            callback.start()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result from the image picker is handled here; anything else is left to
        // super.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == pickImageRequestCode) {
                val uris = Matisse.obtainResult(data)
                if (uris.isEmpty()) return

                val sourceUri = uris.first()
                // Copies the picked content into cacheDir so it can be measured and uploaded as a
                // File.
                val file = FileUtils.copyUriToFile(this, sourceUri, cacheDir)
                // 10 * 1024 * 1024 = 10485760 bytes; since the check is strictly greater-than, a
                // file of exactly that size still uploads.
                val maxFileSize = 10 * 1024 * 1024.toLong()
                if (file.length() > maxFileSize) {
                    showMessage("请上传小于 10MiB 的文件")
                    return
                }
                uploadAvatar(file)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered here and unregistered in onDestroy so bus events reach only a live activity.
        EventBusHelper.registerSubscriber(this)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Any User posted on the bus redraws the profile, for example after an edit screen changes the
     * name.
     */
    @Subscribe
    fun onEventMainThread(account: User) {
        showAccount(account)
    }

    companion object {

        /**
         * Matched against requestCode in onActivityResult.
         */
        private var pickImageRequestCode = 104
    }

    /**
     * Runs as the upload's doFinally action to remove the temporary avatar file.
     */
    private class TempFileCleaner(val file: File) : Action {
        override fun run() {
            FileUtils.deleteFile(file)
        }
    }
}
