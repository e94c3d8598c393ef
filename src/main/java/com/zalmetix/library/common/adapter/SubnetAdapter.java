/*
 * Lists subnet strings as single-select rows and highlights the selected positions. Because the
 * default tokens are positions, removing or clearing a subnet also clears the selection, so no
 * token points at a shifted row. getSubnetString joins the list for passing on, and
 * notifyDataSetChanged also calls an extra single listener.
 */
package com.zalmetix.library.common.adapter;

import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalmetix.library.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The subnets to browse for students, one row each. Tokens are positions, so removing or clearing
 * subnets also clears the selection.
 */
public class SubnetAdapter extends MultiSelectAdapter
{
    /**
     * Separate from the base listener list: both it and the listeners added through
     * addOnNotifyDataSetChangedListener are called on each notify.
     */
    public interface OnNotififyDataSetChangedListener
    {
        void onNotifyDataSetChanged();
    }

    private final List<String> mSubnets = new ArrayList<String>();
    private OnNotififyDataSetChangedListener mOnNotififyDataSetChangedListener;

    public SubnetAdapter(Handler handler)
    {
        super(handler);
    }

    public void setOnNotififyDataSetChangedListener(OnNotififyDataSetChangedListener listener)
    {
        mOnNotififyDataSetChangedListener = listener;
    }

    public void addSubnet(String subnet)
    {
        // Appending keeps the positions of earlier subnets, so the selection stays valid; the
        // caller notifies the list.
        mSubnets.add(subnet);
    }

    public void removeSubnet(String subnet)
    {
        // Removes only the first equal string; the ones after it move up one position.
        mSubnets.remove(subnet);
        clearSelections();
    }

    public void clearSubnets()
    {
        mSubnets.clear();
        clearSelections();
    }

    /**
     * @return the subnets joined with ","
     */
    public String getSubnetString()
    {
        // Example: "10.0.0" and "10.0.1" give "10.0.0,10.0.1"; an empty list gives an empty
        // string.
        return TextUtils.join(",", mSubnets);
    }

    /**
     * @return the positions of the selected subnets
     */
    public List<Integer> getSelectedTokensAsList()
    {
        return getSelectedTokens();
    }

    @Override
    public void notifyDataSetChanged()
    {
        // The base class first tells its observers and added listeners, then this single listener
        // is called.
        super.notifyDataSetChanged();
        if (mOnNotififyDataSetChangedListener != null)
            mOnNotififyDataSetChangedListener.onNotifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return mSubnets.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mSubnets.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        TextView row = (TextView) convertView;
        if (row == null)
            row = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_subnet, parent, false);

        row.setText(mSubnets.get(position));
        // The position is tested as a token, which matches the default position tokens.
        row.setBackgroundResource(getModifiableSelectedTokens().contains(position) ? R.color.multiSelectHighlight : android.R.color.transparent);
        return row;
    }
}
