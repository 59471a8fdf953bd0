/*
 * Turns a list of customers into rows of item_customer, with the name in titleTV and the address
 * in nameTV. A tap on a row hands that row's customer to the caller's onClickListener.
 */
package com.privelio.wasamasellerapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.privelio.wasamasellerapp.models.CustomerModel
import kotlinx.android.synthetic.main.item_customer.view.*

class CustomersAdapter(
    private val context: Context,
    private val items: ArrayList<CustomerModel>,
    private val onClickListener: (customerModel: CustomerModel) -> Unit
) : RecyclerView.Adapter<CustomersAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(context)
                .inflate(R.layout.item_customer, parent, false)
        )
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun setup(customerModel: CustomerModel) {
            itemView.titleTV.text = customerModel.name
            itemView.nameTV.text = customerModel.address
        }

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item: CustomerModel = items[position]
        holder.setup(item)
        // Setting the listener on every bind makes a recycled row report the customer it now
        // shows, not one it showed before.
        holder.itemView.setOnClickListener { v ->
            onClickListener.invoke(item)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
