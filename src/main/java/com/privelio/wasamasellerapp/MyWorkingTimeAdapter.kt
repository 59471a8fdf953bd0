/*
 * Binds a mutable list of WorkingModel entries to RecyclerView rows that show the date, duration,
 * start and end times, and notes. Each row's more icon opens a popup with a single delete item.
 * Choosing it calls deleteWorkItem with the model and a completion lambda. Only when the caller
 * runs that lambda is the entry removed from the shared list, the whole list redrawn and
 * checkCount given the updated list.
 */
package com.privelio.wasamasellerapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import com.privelio.wasamasellerapp.models.WorkingModel

class MyWorkingTimeAdapter(
    internal val context: Context,
    internal val items: ArrayList<WorkingModel>,
    internal val checkCount: (ArrayList<WorkingModel>) -> Unit,
    internal val deleteWorkItem: (WorkingModel, () -> Unit) -> Unit
) :
    RecyclerView.Adapter<MyWorkingTimeAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_my_working_time, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val model = items[position]
        holder.setupData(model)
        // The listener is set again on every bind, replacing the one left from the item this
        // recycled view showed before, so the captured model matches the current position.
        holder.itemView.findViewById<AppCompatImageView>(R.id.moreIV)
            .setOnClickListener {
                val popupMenu = PopupMenu(context, it)
                popupMenu.menu.add(0, 0, 0, context.getString(R.string.delete))
                popupMenu.setOnMenuItemClickListener {
                    if (it.itemId == 0) {
                        // Removal waits for the caller to run the lambda, so the list changes only
                        // then; checkCount runs after the removal so it sees the shortened list.
                        deleteWorkItem(model) {
                            items.remove(model)
                            notifyDataSetChanged()
                            checkCount(items)
                        }
                    }
                    return@setOnMenuItemClickListener true
                }
                popupMenu.show()
            }
    }

    override fun getItemCount(): Int = items.size

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun setupData(workingModel: WorkingModel) {
            itemView.findViewById<AppCompatTextView>(R.id.dateTV).text =
                Statics.FormatDateTime.getDate(workingModel.startDateTime)
            itemView.findViewById<AppCompatTextView>(R.id.durationTV).text =
                Statics.calculateDuration(
                    Statics.FormatDateTime.getDateTime(workingModel.startDateTime),
                    Statics.FormatDateTime.getDateTime(workingModel.endDateTime)
                )
            itemView.findViewById<AppCompatTextView>(R.id.startTV).text =
                Statics.FormatDateTime.getTime(workingModel.startDateTime)
            itemView.findViewById<AppCompatTextView>(R.id.endTV).text =
                Statics.FormatDateTime.getTime(workingModel.endDateTime)
            // An empty note shows the no-notes string instead of a blank field.
            if (workingModel.note.isEmpty()) itemView.findViewById<AppCompatTextView>(R.id.notesTV).text =
                itemView.context.getString(R.string.no_notes)
            else itemView.findViewById<AppCompatTextView>(R.id.notesTV).text = workingModel.note
        }

    }
}
