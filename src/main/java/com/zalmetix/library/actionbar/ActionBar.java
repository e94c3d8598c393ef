/*
 * Builds one horizontal bar of icon views from four lists that are filled beforehand. Callers add
 * ActionBarIcon objects through the add methods or straight into the public lists, set the
 * separator and title flags, then call onCreateView. That call inflates the bar layout, shows or
 * hides the title area, and hands each list to addIcons together with the group it fills and the
 * separators it shows. A flag changed after onCreateView does not reach views that were already
 * built.
 */
package com.zalmetix.library.actionbar;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalmetix.library.R;

import java.util.ArrayList;
import java.util.List;

/**
 * An action bar: one row of icons in a left, a centre, a right and a right-snap group. Icons are
 * added first; onCreateView then draws those the lists hold at that moment, so a caller may drop
 * icons that would not fit.
 */
public class ActionBar
{
    /**
     * The lists are public, so callers may edit them directly; the right-snap group can only be
     * filled this way, since it has no add method.
     */
    public List<ActionBarIcon> mActionBarItemsAtLeft = new ArrayList<ActionBarIcon>();
    public List<ActionBarIcon> mActionbarItemsAtCenter = new ArrayList<ActionBarIcon>();
    public List<ActionBarIcon> mActionBarItemsAtRight = new ArrayList<ActionBarIcon>();
    public List<ActionBarIcon> mActionBarItemsAtRightSnap = new ArrayList<ActionBarIcon>();

    /**
     * Read only inside addIcons, so it has to be set before onCreateView runs.
     */
    private boolean mShowSeperators = true;
    private boolean mEmbedTitle = false;
    private View mView;
    private View mTitleView;

    public void addActionBarItemLeft(ActionBarIcon icon)
    {
        mActionBarItemsAtLeft.add(icon);
    }

    public void addActionBarItemCenter(ActionBarIcon icon)
    {
        mActionbarItemsAtCenter.add(icon);
    }

    public void addActionBarItem(ActionBarIcon icon)
    {
        mActionBarItemsAtRight.add(icon);
    }

    /**
     * Separators are shown by default: right of each left icon and left of each right icon.
     */
    public void showSeperators(boolean show)
    {
        mShowSeperators = show;
    }

    /**
     * Gives the bar a title area in the middle, which the centre icons sit over.
     */
    public void embedTitle()
    {
        mEmbedTitle = true;
    }

    /**
     * @return the title area, whose parent is a FrameLayout
     */
    public View getTitleView()
    {
        return mTitleView;
    }

    /**
     * Each call inflates a fresh bar and replaces mView and mTitleView. getView is called again on
     * every icon, so each icon then keeps only its newest view. Left icons get a right separator,
     * right and right-snap icons a left one, and centre icons none.
     */
    public View onCreateView(Activity activity, LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mView = inflater.inflate(R.layout.component_actionbar, container, false);
        mTitleView = mView.findViewById(R.id.actionBarTitle);
        mTitleView.setVisibility(mEmbedTitle ? View.VISIBLE : View.GONE);

        addIcons(activity, mActionBarItemsAtLeft, (ViewGroup) mView.findViewById(R.id.actionBarLeft), false, true);
        addIcons(activity, mActionbarItemsAtCenter, (ViewGroup) mView.findViewById(R.id.actionBarCenter), false, false);
        addIcons(activity, mActionBarItemsAtRight, (ViewGroup) mView.findViewById(R.id.actionBarRight), true, false);
        addIcons(activity, mActionBarItemsAtRightSnap, (ViewGroup) mView.findViewById(R.id.actionBarRightSnap), true, false);
        return mView;
    }

    /**
     * Each icon layout must contain the ids seperatorLeft and seperatorRight. A separator is
     * visible only when mShowSeperators and its side flag are both true, so after
     * showSeperators(false) both are GONE in every group.
     */
    private void addIcons(Activity activity, List<ActionBarIcon> icons, ViewGroup group, boolean seperatorLeft, boolean seperatorRight)
    {
        for (ActionBarIcon icon : icons)
        {
            View view = icon.getView(activity, group);
            view.findViewById(R.id.seperatorLeft).setVisibility(mShowSeperators && seperatorLeft ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.seperatorRight).setVisibility(mShowSeperators && seperatorRight ? View.VISIBLE : View.GONE);
            group.addView(view);
        }
    }

    /**
     * @return the view onCreateView built
     */
    public View getView()
    {
        return mView;
    }
}
