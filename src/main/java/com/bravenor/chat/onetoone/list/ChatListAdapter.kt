/*
 * Shows a list of users as rows with a nickname and an avatar, and reports taps back to the owner
 * as positions. The adapter reads straight from its mutable userList, which the owner fills before
 * calling a notify method. Each holder binds by position, and its click listener passes
 * adapterPosition to the callback. Avatars are loaded with Glide from a URL built from the REST
 * service's base URL plus the user's avatar name; a default user drawable is the placeholder and
 * the fallback.
 */
package com.bravenor.chat.onetoone.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bravenor.chat.R
import com.bravenor.chat.XPrivateChatApp
import com.bravenor.chat.db.entities.User
import com.bravenor.chat.network.XPrivateChatRestAdapter
import com.bravenor.chat.util.TextUtility
import kotlinx.android.synthetic.main.item_chat.view.*

class ChatListAdapter internal constructor(
    var userList: ArrayList<User>,
    private val onChatUserSelected: (Int) -> Unit
) :
    RecyclerView.Adapter<ChatListAdapter.ChatViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatViewHolder =
        LayoutInflater.from(parent.context).inflate(R.layout.item_chat, parent, false).run {
            ChatViewHolder(this)
        }

    override fun onBindViewHolder(holder: ChatViewHolder, position: Int) {
        holder.bindView(position)
    }

    override fun getItemCount(): Int {
        return userList.size
    }

    inner class ChatViewHolder constructor(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        init {
            itemView.setOnClickListener {
                // adapterPosition is NO_POSITION while the holder has no valid position, such as
                // right after notifyDataSetChanged and before the next layout, so those taps are
                // dropped instead of passing -1 on.
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    onChatUserSelected(adapterPosition)
                }
            }
        }

        fun bindView(position: Int) {
            itemView.tvNickName.text = userList[position].nickName

            //Show user's avatar/image if user has given
            if (!TextUtility.isEmpty(userList[position].avtar)) {
                Glide.with(XPrivateChatApp.xPrivateChatApp)
                    .load(
                        String.format(
                            XPrivateChatRestAdapter.xPrivateService.baseUrl().toString() + "/users/download-avtar/%s",
                            userList[position].avtar
                        )
                    )
                    .centerCrop()
                    .placeholder(R.drawable.user)
                    .into(itemView.ivAvtar)
            } else {
                // Clearing first cancels any load still pending for a user previously bound to
                // this recycled view, so that image cannot overwrite the default drawable.
                Glide.with(XPrivateChatApp.xPrivateChatApp).clear(itemView.ivAvtar)
                itemView.ivAvtar.setImageResource(R.drawable.user)
            }
        }
    }
}
