/*
 * Lists discovered bands in a RecyclerView and reports taps to a Listener. updateItems replaces
 * the whole list and redraws every row. Each Holder sends its click back to the adapter, which
 * looks up the band at the tapped position and hands it to the listener.
 */
package com.norlero.connect.ui.scan

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.norlero.connect.R
import com.norlero.connect.features.band.BandDevice
import com.norlero.connect.ui.base.BaseViewHolder
import kotlinx.android.synthetic.main.scan_band_item.view.*

class ScanAdapter(val listener: Listener) : RecyclerView.Adapter<ScanAdapter.Holder>() {

    private var items: List<BandDevice> = emptyList()

    init { setHasStableIds(true) }

    fun updateItems(devices: List<BandDevice>) {
        items = devices
        notifyDataSetChanged()
    }

    // Stable IDs come from the serial number's hash, so every item needs a non-null serialNumber
    // or this throws. Duplicate serials give duplicate IDs.
    override fun getItemId(position: Int) = items[position].serialNumber!!.hashCode().toLong()

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.scan_band_item, parent, false)
        return Holder(view, this)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(items[position])
    }

    private fun onRowClicked(position: Int) {
        // getOrNull ignores NO_POSITION (-1) or an index past the end, for example a tap that
        // arrives just after updateItems shrank the list.
        items.getOrNull(position)?.also { listener.onBandClicked(it) }
    }

    class Holder(view: View, adapter: ScanAdapter) : BaseViewHolder(view) {

        init {
            view.setOnClickListener { adapter.onRowClicked(adapterPosition) }
        }

        fun bind(device: BandDevice) {
            // Falls back to the serial number when no friendly name is set.
            containerView.band_name.text = device.friendlyName ?: device.serialNumber
        }
    }

    interface Listener {
        fun onBandClicked(band: BandDevice)
    }
}
