package com.zalmetix.library.common.fragment;

import android.view.View;

/**
 * A fragment whose view an overlay shows. OverlayFragment calls onCreateView directly, with no
 * container and before the fragment is attached, so subclasses build their view from the given
 * inflater alone, with a ViewGroup as its root.
 */
public abstract class ContentFragment extends LoggingFragment
{
    /**
     * @return the view in this fragment's layout that drags the overlay, such as its title bar
     */
    public abstract View getActionBarView();
}
