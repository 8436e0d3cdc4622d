/*
 * Renders a one-to-one conversation in a RecyclerView from a list of ChatMessageMaster records,
 * with a fixed encryption notice row above the messages. getItemViewType picks a row kind for each
 * adapter position, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills
 * message rows from the list. Every adapter position after the first maps to list index position
 * minus one, so the item count and the list must stay in step. The inner holders read the outer
 * chatMessageMasterList directly.
 */
package com.bravenor.chat.onetoone.userchat

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bravenor.chat.R
import com.bravenor.chat.db.entities.ChatMessageMaster
import com.bravenor.chat.db.entities.MessageType
import com.bravenor.chat.util.AppUtil
import com.bravenor.chat.util.UserManager

/**
 * Holders index into this list when they bind, so a change to it must be reported to the adapter
 * before rows rebind.
 */
class ChatAdapter(var chatMessageMasterList: ArrayList<ChatMessageMaster>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The ordinals of these constants are the integer view types passed from getItemViewType to
     * onCreateViewHolder; both sides compare by ordinal.
     */
    enum class ViewType{
        META_ENCRYPT,
        SENT_TEXT,
        RECEIVED_TEXT
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        if(viewType == ViewType.META_ENCRYPT.ordinal){
            return ChatEncryptViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(
                        R.layout.item_chat_encryption_message,
                        parent,
                        false
                    )
            )
        }

        if(viewType == ViewType.SENT_TEXT.ordinal){
            return ChatSentViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(
                        R.layout.item_chat_message_sent,
                        parent,
                        false
                    )
            )
        }

        if(viewType == ViewType.RECEIVED_TEXT.ordinal){
            return ChatReceiveViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(
                        R.layout.item_chat_message_received,
                        parent,
                        false
                    )
            )
        }else{
            // Any view type other than the three known ordinals falls back to the sent-message
            // layout.
            return ChatSentViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(
                        R.layout.item_chat_message_sent,
                        parent,
                        false
                    )
            )
        }


    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {

        // For position 0 this yields -1, but that row gets a ChatEncryptViewHolder, which matches
        // neither branch below, so the list is never indexed with it.
        val chatMessagePosition = getChatMessagePosition(position)

        when (holder) {
            is ChatSentViewHolder -> {
                holder.bindView(chatMessagePosition)
            }
            is ChatReceiveViewHolder -> {
                holder.bindView(chatMessagePosition)
            }
        }
    }


    override fun getItemViewType(position: Int): Int {

        if(position == 0){
            return ViewType.META_ENCRYPT.ordinal
        }

        val chatMessagePosition = getChatMessagePosition(position)

        // Text messages split by sender: one whose senderId equals UserManager.getUserId() gets
        // the sent layout, and any other sender gets the received layout. Every non-text type is
        // shown with the sent layout.
        return when (chatMessageMasterList[chatMessagePosition].messageType) {
            MessageType.TEXT -> {
                if (chatMessageMasterList[chatMessagePosition].senderId == UserManager.getUserId()) {
                    ViewType.SENT_TEXT.ordinal
                } else {
                    ViewType.RECEIVED_TEXT.ordinal
                }
            }
            else -> {
                ViewType.SENT_TEXT.ordinal
            }
        }
    }

    override fun getItemCount(): Int {
        // The extra one is the encryption notice row, so an empty list still yields one item. For
        // example, three messages give a count of 4, with positions 1 to 3 mapped to indexes 0 to
        // 2.
        return chatMessageMasterList.size+1
    }

    // Item 0 is the encryption notice, so messages start at adapter position 1.
    private fun getChatMessagePosition(position: Int):Int{
        return position-1
    }

    /**
     * Holds the static encryption notice layout and has no bind step.
     */
    inner class ChatEncryptViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class ChatSentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        init {
            itemView.setOnClickListener(this)
        }

        /**
         * Takes the list index, already shifted by onBindViewHolder, not the adapter position.
         * Both TextViews are looked up again on every bind.
         */
        fun bindView(position: Int) {

            itemView.findViewById<TextView>(R.id.tvMessage).text =
                chatMessageMasterList[position].messageBody

            itemView.findViewById<TextView>(R.id.tvMessageTime).text =
                AppUtil.getMessageDisplayDateTime(chatMessageMasterList[position].createdTime)
        }

        override fun onClick(v: View) {
        }

    }


    inner class ChatReceiveViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {

        init {
            itemView.setOnClickListener(this)
        }

        /**
         * As in the sent holder, position is a list index, and the time text comes from
         * AppUtil.getMessageDisplayDateTime applied to createdTime.
         */
        fun bindView(position: Int) {

            itemView.findViewById<TextView>(R.id.tvMessage).text =
                chatMessageMasterList[position].messageBody
            itemView.findViewById<TextView>(R.id.tvMessageTime).text =
                AppUtil.getMessageDisplayDateTime(chatMessageMasterList[position].createdTime)

        }

        override fun onClick(v: View) {
        }

    }

}
