/*
 * Shows a list of advert records as RecyclerView rows, each with a title, an optional subtitle,
 * the earnings per view, the watch length, a view count and an icon. Each row is bound by index
 * into advertDTOList, so that list must change together with a notify call. A row tap passes the
 * tapped position, not the record, back through onAdvertClicked, so the caller looks the advert up
 * in its own list.
 */
package com.bravenor.chat.advert

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bravenor.chat.R
import com.bravenor.chat.XPrivateChatApp
import com.bravenor.chat.entities.AdvertDTO
import com.bravenor.chat.util.TextUtility

class WebsiteAdvertAdapter(var context: Context,
                           var advertDTOList : ArrayList<AdvertDTO>,
                           private val onAdvertClicked:(Int)->Unit)
    : RecyclerView.Adapter<WebsiteAdvertAdapter.AdvertViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdvertViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_website_advert,parent,false)
        return AdvertViewHolder(view)
    }


    override fun onBindViewHolder(holder: AdvertViewHolder, position: Int) {
        holder.bindView(advertDTOList[position])
    }

    override fun getItemCount(): Int {
        return advertDTOList.size
    }

    inner class AdvertViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            itemView.setOnClickListener {
                // adapterPosition is RecyclerView.NO_POSITION (-1) while the tapped row is removed
                // but not yet laid out, and that value is passed on unchanged.
                onAdvertClicked(adapterPosition)
            }
        }

        fun bindView(advertDTO: AdvertDTO) {
            itemView.findViewById<TextView>(R.id.tvAdvertTitle).text = advertDTO.title
            // Both branches set the visibility because holders are recycled, so a subtitle hidden
            // for one advert would otherwise stay hidden for the next.
            if (!TextUtility.isEmpty(advertDTO.subtitle)) {
                itemView.findViewById<TextView>(R.id.tvAdvertSubtitle).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.tvAdvertSubtitle).text = advertDTO.subtitle
            } else {
                itemView.findViewById<TextView>(R.id.tvAdvertSubtitle).visibility = View.GONE
            }

            // Gives three lines, for example costPerView 1.5 shows "Earn", "1.50", "XPC".
            // String.format uses the default locale, so the decimal mark may be a comma.
            itemView.findViewById<TextView>(R.id.tvCoins).text = String.format("Earn\n%.2f\nXPC",advertDTO.costPerView)
            // For example, advertiseTime 30 shows "30 Sec".
            itemView.findViewById<TextView>(R.id.tvWatchLength).text = String.format("%d Sec", advertDTO.advertiseTime)
            itemView.findViewById<TextView>(R.id.tvAdvertViewedCount).text = advertDTO.visitedCount.toString()

            // With a logo, the icon gets a white background and shows ic_cashlink until Glide
            // finishes loading. Without one, it gets a sky-blue background and the fixed
            // ic_cashlink image.
            if (!TextUtility.isEmpty(advertDTO.logo)){
                itemView.findViewById<ImageView>(R.id.ivIcon).setBackgroundColor(ContextCompat.getColor(context, R.color.color_white))
                Glide.with(XPrivateChatApp.xPrivateChatApp)
                        .load(advertDTO.logo)
                        .centerInside()
                        .placeholder(R.drawable.ic_cashlink)
                        .into(itemView.findViewById(R.id.ivIcon))
            } else {
                itemView.findViewById<ImageView>(R.id.ivIcon).setBackgroundColor(ContextCompat.getColor(context, R.color.color_sky_blue))
                itemView.findViewById<ImageView>(R.id.ivIcon).setImageResource(R.drawable.ic_cashlink)
            }
        }
    }

}
