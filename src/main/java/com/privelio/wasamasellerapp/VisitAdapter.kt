/*
 * Binds VisitModel entries to item_visit rows showing an image, start time, customer name,
 * duration, type label and note. Rows have no click handling. On each bind, the visit's server
 * timestamps pass through Statics.FormatDateTime before they are shown and before the duration is
 * computed.
 */
package com.privelio.wasamasellerapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.privelio.wasamasellerapp.models.VisitModel
import kotlinx.android.synthetic.main.item_visit.view.*

class VisitAdapter(
    private val context: Context,
    private val items: ArrayList<VisitModel>

): RecyclerView.Adapter<VisitAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun setupData(model: VisitModel) {
            Statics.loadImage(model.image, itemView.visitIV)
            itemView.dateTimeTV.text = Statics.FormatDateTime.getDateTime(model.startDateTime)
            itemView.nameTV.text = model.customer?.name.orEmpty()
            // Both timestamps are first reformatted to yyyy/MM/dd HH:mm:ss because
            // calculateDuration parses only that pattern. A visit lasting 1 h 30 min shows
            // 01:30:00.
            itemView.durationTV.text = Statics.calculateDuration(
                Statics.FormatDateTime.getDateTime(model.startDateTime),
                Statics.FormatDateTime.getDateTime(model.endDateTime)
            )
            itemView.typeTV.text = model.getTypeText(itemView.context)
            // Unlike in TasksAdapter, the note is read as non-null, and only an empty note selects
            // the no_notes text.
            if (model.note.isEmpty()) {
                itemView.notesTV.text = itemView.context.getString(R.string.no_notes)
            } else {
                itemView.notesTV.text = model.note
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(context)
                .inflate(
                    R.layout.item_visit,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.setupData(item)
    }

    override fun getItemCount() = items.size
}
