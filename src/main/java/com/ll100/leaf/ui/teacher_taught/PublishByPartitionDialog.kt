/*
 * Lets a teacher choose either the whole test paper or one of its partitions, and returns the
 * choice to the calling screen. The caller passes the partitions under "partitions". Tapping the
 * module text builds a one-column picker whose first row stands for the whole paper and whose
 * other rows follow the partitions in order. Picking a row updates the label and
 * selectedPartition. Confirm returns that value under "selectPartition" and finishes; cancel
 * finishes without setting a result.
 */
package com.ll100.leaf.ui.teacher_taught

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.core.content.ContextCompat
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AppActivity
import com.ll100.leaf.model.PaperSummary as TestPaperPartition
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.jakewharton.rxbinding2.view.RxView
import viewbinding.bindView
import com.xw.repo.VectorCompatTextView

@app.metadata.Version(R.layout.teacher_publish_partition_dialog)
class PublishByPartitionDialog : AppActivity() {

    val selectPartitionTextView: VectorCompatTextView by bindView(R.id.module_text)
    val cancelButton: Button by bindView(R.id.filter_cancel)
    val confirmButton: Button by bindView(R.id.filter_confirm)

    /**
     * Null means the whole paper. It stays null until a partition row is picked.
     */
    var selectedPartition: TestPaperPartition? = null
    var partitions: List<TestPaperPartition> = arrayListOf()

    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)

        // The caller must supply an ArrayList under "partitions"; a missing extra or a different
        // type throws here.
        partitions = intent.getSerializableExtra("partitions") as ArrayList<TestPaperPartition>

        RxView.clicks(selectPartitionTextView).subscribe {
            showPartitionPicker()
        }

        RxView.clicks(cancelButton).subscribe {
            finish()
        }

        RxView.clicks(confirmButton).subscribe {
            val intent = Intent()
            intent.putExtra("selectPartition", selectedPartition)
            // If the user confirms without picking, or picks the first row, the "selectPartition"
            // extra is null. The result code is the companion requestCode value, 100.
            setResult(requestCode, intent)
            finish()
        }
    }

    fun showPartitionPicker() {
        val pickerBuilder = OptionsPickerBuilder(this, object : OnOptionsSelectListener {
            override fun onOptionsSelect(index1: Int, index2: Int, index3: Int, view: View?) {
                // Option 0 is the whole paper, the others map to the partitions in order
                val partitionName: TestPaperPartition?
                if (index1 >= 1) {
                    // The picker rows are offset by one because of the prepended whole-paper row.
                    // For example, with partitions A and B, index1 2 picks B and index1 0 picks
                    // none.
                    partitionName = partitions[index1 - 1]
                    selectPartitionTextView.setText(partitionName?.name)
                } else {
                    selectPartitionTextView.setText("整张试卷")
                    partitionName = null
                }
                selectedPartition = partitionName
            }
        })

        pickerBuilder.setOutSideCancelable(true)
        pickerBuilder.setCancelText("取消")
        pickerBuilder.setCancelColor(ContextCompat.getColor(this, R.color.teacher_theme))
        pickerBuilder.setSubmitText("确定")
        pickerBuilder.setSubmitColor(ContextCompat.getColor(this, R.color.red))
        val picker = pickerBuilder.build<String?>()

        // This list must keep the whole-paper entry at index 0 so that the index arithmetic in
        // onOptionsSelect still matches partitions.
        val partitionOptions = arrayListOf<String?>("整张试卷")

        partitionOptions.addAll(partitions.map { it.name })

        picker.setNPicker(partitionOptions, null, null)

        // Later clicks on the module text also show this built picker through PickerShowListener.
        RxView.clicks(selectPartitionTextView).subscribe(PickerShowListener(picker))
    }

    companion object {
        val requestCode = 100
    }
}
