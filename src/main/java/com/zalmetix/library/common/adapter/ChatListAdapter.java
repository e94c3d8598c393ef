/*
 * Turns a list of ChatElement into rows inflated from listitem_chat. Messages get a visible sender
 * line and a bubble coloured and aligned by isMine; every other type becomes a centred note with
 * the sender hidden. Subclasses supply the join and leave format strings, which getView fills with
 * the member's name. Because rows are recycled, getView sets every property it touches on each
 * call, whichever kind of line the row showed before.
 */
package com.zalmetix.library.common.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalmetix.decatur.object.ChatElement;
import com.zalmetix.library.R;

import java.util.List;

/**
 * The lines of one chat. Messages show their sender above the text, the tutor's own on the right
 * and the students' on the left; joins, leaves and the start line are centred notes.
 */
public abstract class ChatListAdapter extends BaseAdapter
{
    private final List<ChatElement> mElements;

    public ChatListAdapter(Context context, List<ChatElement> elements)
    {
        // The list is kept, not copied, so lines appended here or by the caller both appear after
        // the next notify.
        mElements = elements;
    }

    /**
     * @return the "has joined" text, with one %s for the member's name
     */
    public abstract String getHasJoined();

    /**
     * @return the "has left" text, with one %s for the member's name
     */
    public abstract String getHasLeft();

    /**
     * Appends the line; the caller notifies the list.
     */
    public void addChatElement(Context context, ChatElement element)
    {
        mElements.add(element);
    }

    @Override
    public int getCount()
    {
        return mElements.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mElements.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A recycled row is reused as it is; only a null convertView inflates a new one.
        LinearLayout row = (LinearLayout) convertView;
        if (row == null)
            row = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_chat, parent, false);

        TextView member = row.findViewById(R.id.chatMember);
        TextView text = row.findViewById(R.id.chatText);
        ChatElement element = mElements.get(position);

        int type = element.getType();
        if (type == ChatElement.TYPE_MESSAGE)
        {
            // Set back to visible, because a recycled row may last have been a note with the
            // sender hidden.
            member.setVisibility(View.VISIBLE);
            member.setText(element.getMember());
            text.setText(element.getText());
            row.setGravity(element.isMine() ? Gravity.END : Gravity.START);
            text.setBackgroundResource(element.isMine() ? R.color.chatMine : R.color.chatTheirs);
            return row;
        }

        // Any type that is neither join nor leave, such as the start line, shows the element's own
        // text.
        if (type == ChatElement.TYPE_JOIN)
            text.setText(String.format(getHasJoined(), element.getMember()));
        else if (type == ChatElement.TYPE_LEAVE)
            text.setText(String.format(getHasLeft(), element.getMember()));
        else
            text.setText(element.getText());
        // Gravity and background are reset as well, so a row that once held a message does not
        // keep its alignment or bubble colour.
        member.setVisibility(View.GONE);
        row.setGravity(Gravity.CENTER_HORIZONTAL);
        text.setBackgroundResource(android.R.color.transparent);
        return row;
    }
}
