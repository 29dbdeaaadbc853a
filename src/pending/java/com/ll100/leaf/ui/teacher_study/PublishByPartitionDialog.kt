/*
 * Lets the user pick one partition of a test paper, or the whole paper, and returns the choice to
 * the calling activity. initView reads the partition list from the intent. openPicker fills a
 * picker whose first entry stands for the whole paper, and its callback stores the pick in
 * selectedPartition. The confirm block sends that value back as the selectPartition extra.
 */
package com.ll100.leaf.ui.teacher_study

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.core.content.ContextCompat
import com.ll100.bang_talk.R
import com.ll100.leaf.base.ErrorHandler
import com.ll100.leaf.model.TestPaperPartition
import com.xw.repo.VectorCompatTextView
import f.b

@c.k.a.a_2(R.layout.teacher_publish_partition_dialog)
class PublishByPartitionDialog : ErrorHandler() {
    /**
     * Stays null when the whole paper or nothing has been picked, so confirm can return a null
     * extra.
     */
    var selectedPartition: TestPaperPartition? = null
    val cancelButton by b<Button>(R.id.filter_cancel)
    val confirmButton by b<Button>(R.id.filter_confirm)
    val selectPartitionTextView by b<VectorCompatTextView>(R.id.module_text)
    var partitions: List<TestPaperPartition> = mutableListOf()
    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        // The caller must put an ArrayList of partitions under "partitions", because openPicker
        // indexes into this list.
        partitions = intent.getSerializableExtra("partitions") as ArrayList<TestPaperPartition>
        // 点击 Spinner
        c.j.a.b.a_2.a(selectPartitionTextView)
                .c { openPicker() }
        c.j.a.b.a_2.a(cancelButton)
                .c {
                    // 返回空 partition
                    finish()
                }
        c.j.a.b.a_2.a(confirmButton)
                .c {
                    val data = Intent()
                    data.putExtra("selectPartition", selectedPartition)
                    // The result code is maxPartitions (100 unless reassigned), so a caller
                    // checking the result has to compare against that value.
                    setResult(Companion.maxPartitions, data)
                    finish()
                }
    }

    fun openPicker() {
        val pvOptions = c.d.a.g.a_2(this, c.d.a.i.d_2 { options1, options2, options3, v ->
            // 返回的分别是三个级别的选中位置
            var partition: TestPaperPartition? = null
            // Picker index 0 is the whole-paper entry, so partitions are shifted by one. With
            // partitions [A, B], index 2 picks B and index 0 leaves partition null.
            if (options1 >= 1) {
                partition = partitions[options1 - 1]
                selectPartitionTextView.text = partition.title
            } else {
                selectPartitionTextView.text = "整张试卷"
            }
            selectedPartition = partition
        })
                .a(true)
                .a("取消")
                .a(ContextCompat.getColor(this, R.color.teacher_theme))
                .b("确定")
                .c(ContextCompat.getColor(this, R.color.red))
                .a()
        val options = mutableListOf<String?>("整张试卷")
        options.addAll(partitions.map { it.title })
        pvOptions.a(options, null, null)
        pvOptions.j()
        c.j.a.b.a_2.a(selectPartitionTextView).c { pvOptions.j() }
    }

    companion object {
        var maxPartitions = 100
    }
}
