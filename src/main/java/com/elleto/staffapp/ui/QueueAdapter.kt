/*
 * Feeds a RecyclerView of queue entries from a private list that submit replaces wholesale. Each
 * row shows its number, a joined customer line, type and time. Rows whose status is waiting or
 * calling show skip, call and finish buttons, which pass that row's item to the constructor
 * callbacks. Tapping a row toggles a single selection held as an index in selectedPos; submit
 * resets it, and selectedItem turns it back into an item.
 */
package com.elleto.staffapp.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elleto.staffapp.R
import com.elleto.staffapp.core.AppConfig
import com.elleto.staffapp.model.QueueItem

/** 排队列表适配器：可选中一行，带跳过/叫号/完成操作按钮 */
class QueueAdapter(
    private val onSkip: (QueueItem) -> Unit,
    private val onCall: (QueueItem) -> Unit,
    private val onFinish: (QueueItem) -> Unit
) : RecyclerView.Adapter<QueueAdapter.VH>() {

    /**
     * Adapter-owned list; submit copies entries into it, so later changes to the caller's list do
     * not add or remove rows.
     */
    private val data = ArrayList<QueueItem>()
    /**
     * -1 means nothing is selected; the value is a position in data, so it is reset whenever data
     * is replaced.
     */
    var selectedPos = -1
        private set

    fun submit(list: List<QueueItem>) {
        // The full refresh redraws every row after selectedPos is set to -1, so no row keeps its
        // highlight.
        data.clear(); data.addAll(list); selectedPos = -1; notifyDataSetChanged()
    }

    fun itemCountSafe(): Int = data.size

    fun selectedItem(): QueueItem? =
        if (selectedPos in 0 until data.size) data[selectedPos] else null

    override fun onCreateViewHolder(parent: ViewGroup, vt: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_queue, parent, false))

    override fun onBindViewHolder(h: VH, pos: Int) = h.bind(data[pos], pos)
    override fun getItemCount() = data.size

    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        private val tvNumber: TextView = v.findViewById(R.id.tvNumber)
        private val tvCustomer: TextView = v.findViewById(R.id.tvCustomer)
        private val tvType: TextView = v.findViewById(R.id.tvType)
        private val tvTime: TextView = v.findViewById(R.id.tvTime)
        private val llActions: LinearLayout = v.findViewById(R.id.llActions)
        private val btnSkip: TextView = v.findViewById(R.id.btnSkip)
        private val btnCall: TextView = v.findViewById(R.id.btnCall)
        private val btnFinish: TextView = v.findViewById(R.id.btnFinish)

        fun bind(item: QueueItem, pos: Int) {
            tvNumber.text = item.number
            // 客户行显示客户，并附带手环/备注
            val parts = arrayListOf<String>()
            if (item.customer.isNotEmpty()) parts.add(item.customer)
            // The wristband is skipped when it equals the customer text. For example, customer
            // "A12" with wristband "A12" gives "A12", while wristband "B3" gives "A12 · 手环 B3".
            if (item.wristBand.isNotEmpty() && item.wristBand != item.customer) parts.add("手环 " + item.wristBand)
            if (item.note.isNotEmpty()) parts.add(item.note)
            val custLine = parts.joinToString(" · ")
            tvCustomer.text = custLine
            // When no part is present, the joined string is empty and the customer view is
            // collapsed.
            tvCustomer.visibility = if (custLine.isEmpty()) View.GONE else View.VISIBLE
            tvType.text = item.typeText
            tvTime.text = item.time

            // 仅状态 0/1 时展示操作按钮
            val canOp = item.status == AppConfig.ST_WAITING || item.status == AppConfig.ST_CALLING
            llActions.visibility = if (canOp) View.VISIBLE else View.GONE
            // Listeners are set again on every bind, so a recycled holder acts on the item it
            // currently shows.
            btnSkip.setOnClickListener { onSkip(item) }
            btnCall.setOnClickListener { onCall(item) }
            btnFinish.setOnClickListener { onFinish(item) }

            itemView.isSelected = pos == selectedPos
            itemView.setOnClickListener {
                val old = selectedPos
                // Tapping the selected row clears the selection, while tapping another moves it.
                // For example, with old 2 and pos 5, the selection becomes 5 and rows 2 and 5 are
                // redrawn.
                selectedPos = if (old == pos) -1 else pos
                if (old != -1) notifyItemChanged(old)
                if (selectedPos != -1) notifyItemChanged(selectedPos)
            }
        }
    }
}
