/*
 * A RecyclerView adapter that shows service logos and opens a screen for the tapped service.
 * Binding loads the logo and sets a click handler. When the service's is_tv equals 1, the handler
 * starts IpTvServiceActivity; otherwise it starts ServiceActivity. Both activities start from the
 * context given to the adapter.
 */
package sapphire.player.screens.main.titleFragment.mainAdapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import sapphire.player.R
import sapphire.player.extensions.enlargeOnFocus
import sapphire.player.model.service.Service
import sapphire.player.screens.iptvservice.main.IpTvServiceActivity
import sapphire.player.screens.service.ServiceActivity

class ServicesAdapter(val context: Context, val services: ArrayList<Service>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int = services.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = services[position]

        holder.itemView.apply {
            Glide.with(this@ServicesAdapter.context)
                    .load(item.image)
                    .into(findViewById<ImageView>(R.id.serviceImage))

            holder.itemView.setOnClickListener(null)
            // The handler set on each bind replaces any left on a recycled row, so a tap opens the
            // service now at that position.
            holder.itemView.setOnClickListener {
                if (item.is_tv==1){
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the stored context
                    // is not an Activity.
                    this@ServicesAdapter.context.startActivity(Intent(this@ServicesAdapter.context, IpTvServiceActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } else {
                    val intent = Intent(this@ServicesAdapter.context, ServiceActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // Only ServiceActivity gets the id, under the "serviceId" key; the TV screen
                    // receives no extra.
                    intent.putExtra("serviceId", item.id)
                    this@ServicesAdapter.context.startActivity(intent)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            MyHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_title_horizontal_service, parent, false).apply { enlargeOnFocus() })

    /**
     * The holder keeps no view references, so onBindViewHolder looks up the image view on every
     * bind.
     */
    inner class MyHolder(view: View) : RecyclerView.ViewHolder(view)
}
