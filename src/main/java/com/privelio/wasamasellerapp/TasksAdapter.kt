/*
 * Binds TaskModel entries to item_task rows that show each task's customer name and note. Tapping
 * a row opens CustomerDetailsActivity with the task's customer under the "item" extra. The adapter
 * holds the caller's list by reference, so the caller must notify the adapter after changing it.
 */
package com.privelio.wasamasellerapp

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.privelio.wasamasellerapp.BaseAPI.models.TaskModel
import kotlinx.android.synthetic.main.item_task.view.*
import java.util.ArrayList

class TasksAdapter(
    private val context: Context,
    private val items: ArrayList<TaskModel>

): RecyclerView.Adapter<TasksAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun setup(taskModel: TaskModel) {
            itemView.nameTV.text = taskModel.customer?.name
            // A null note and an empty note both show the no_notes text. A missing customer leaves
            // the name blank.
            if (taskModel.note.isNullOrEmpty()) {
                itemView.notesTV.text = itemView.context.getString(R.string.no_notes)
            } else {
               itemView.notesTV.text = taskModel.note
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(context).inflate(
                R.layout.item_task,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.setup(item)
        // The listener is replaced on every bind and captures this position's item, so a recycled
        // row never opens the previous task's customer.
        holder.itemView.setOnClickListener {
            context.startActivity(Intent(context, CustomerDetailsActivity::class.java)
                .putExtra("item", item.customer))
        }
    }

    override fun getItemCount() = items.size
}
