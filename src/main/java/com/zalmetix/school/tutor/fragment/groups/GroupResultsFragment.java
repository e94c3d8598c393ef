/*
 * Reuses the results screen to edit group membership. setAdapter installs a thumbnail adapter over
 * group -2, the all tab, whose own selection list and empty setGroup keep every student listed,
 * with multi-select on. Choosing a tab copies that group's members into the selection; the add,
 * save and delete buttons then make a group from the selection, overwrite the chosen group's
 * members with it, or remove that group. refreshGroupButtons dims save and delete whenever the all
 * tab is chosen.
 */
package com.zalmetix.school.tutor.fragment.groups;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.CoreGroup;
import com.zalmetix.library.common.adapter.MultiSelectAdapter;
import com.zalmetix.library.common.util.CollectionUtils;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.adapter.clients.ThumbnailStudentAdapter;
import com.zalmetix.school.tutor.fragment.results.ResultsFragment;
import com.zalmetix.school.tutor.service.NativeService;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages the room's groups. The grid always shows every student; a group tab selects that group's
 * members. The tutor changes the selection and saves it as the membership, makes a new group of the
 * selected students, or deletes the group.
 */
public class GroupResultsFragment extends ResultsFragment
{
	private EditText mGroupName;
	private View mSaveGroup;
	private View mDeleteGroup;

	@Override
	protected int getLayoutId()
	{
		return R.layout.fragment_group_results;
	}

	/**
	 * Opened from the grid's manage button, so Back returns to the grid.
	 */
	@Override
	public boolean isRootFragment()
	{
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = super.onCreateView(inflater, container, savedInstanceState);

		// This screen is the group manager itself.
		mManageButton.setVisibility(View.GONE);

		mGroupName = root.findViewById(R.id.groupName);
		mSaveGroup = root.findViewById(R.id.saveGroup);
		mDeleteGroup = root.findViewById(R.id.deleteGroup);

		root.findViewById(R.id.addGroup).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Trimmed, so a name of only spaces counts as blank and is flagged on the field
				// instead of being created.
				String name = mGroupName.getText().toString().trim();
				if (name.equals(""))
				{
					mGroupName.setError(getResources().getString(R.string.fieldCannotBeBlank));
					return;
				}
				try
				{
					// The group is created in the current room; the students selected at the
					// moment of the tap become its members, possibly none.
					CoreGroup group = CoreGroup.addGroup(NativeService.getInstance(), NativeService.getRoom().getToken(), name);
					group.setClients(mAdapter.getSelectedTokens());
					mGroupName.setText("");
					// The new group's tab becomes the selected one.
					mTabAdapter.setSelectedGroup(group);
				}
				catch (CoreMissingException e)
				{
					Log.e(e);
				}
			}
		});

		mSaveGroup.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					// A fresh CoreGroup over mAllList and the chosen tab's token has its members
					// replaced by the current selection.
					new CoreGroup(mAllList, mTabAdapter.getSelectedGroup()).setClients(mAdapter.getSelectedTokens());
					notifyTabList();
				}
				catch (CoreMissingException e)
				{
					Log.e(e);
				}
			}
		});

		mDeleteGroup.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					// Save and delete are disabled on the all tab, so the token used here is a
					// real group.
					new CoreGroup(mAllList, mTabAdapter.getSelectedGroup()).remove();
					// Clearing the tab selection leaves no tab pointing at the removed group.
					mTabAdapter.setSelectedGroup(null);
				}
				catch (CoreMissingException e)
				{
					Log.e(e);
				}
			}
		});

		// Called once the buttons exist, because the tab listener may already have run during the
		// base setup while they were null.
		refreshGroupButtons();

		return root;
	}

	@Override
	protected void setAdapter(int type)
	{
		try
		{
			// Token -2 lists the whole class, the same value the all tab uses.
			setAdapter(new ThumbnailStudentAdapter(mHandler, getActivity(), new CoreGroup(NativeService.getInstance(), -2))
			{
				// This list, owned by the adapter instance, holds the selection that the save and
				// add buttons read through getSelectedTokens.
				private List<Integer> mSelectedTokens = new ArrayList<Integer>();

				@Override
				protected List<Integer> getModifiableSelectedTokens()
				{
					return mSelectedTokens;
				}

				// Every student stays listed; the tabs only choose the group being edited.
				@Override
				public void setGroup(CoreGroup coreGroup)
				{
				}
			});
		}
		catch (NativeService.ServiceMissingException e)
		{
			Log.e(e);
			return;
		}

		// Taps add and remove students, so a tap must not replace the whole selection.
		mAdapter.setMultiSelectActive(true);
		// As many columns as fit, each as wide as a thumbnail at the current zoom.
		mGridView.setNumColumns(GridView.AUTO_FIT);
		mGridView.setColumnWidth(mAdapter.getThumbnailWidth());

		resumeThumbnails();
		attachAdapter();
	}

	@Override
	protected MultiSelectAdapter.OnSelectionChangedListener getTabSelectionChangedListener()
	{
		return new MultiSelectAdapter.OnSelectionChangedListener()
		{
			@Override
			public void onSomethingSelected()
			{
				// The selection becomes the selected group's members; the all tab selects nobody.
				notifyTabList();
				// The old selection is cleared first, so students from the previously chosen tab
				// do not stay selected.
				mAdapter.clearSelections();
				int group = mTabAdapter.getSelectedGroup();
				// For example, choosing a group holding students 4 and 7 leaves exactly 4 and 7
				// selected; choosing the all tab (-2) leaves none.
				if (group != -2)
					mAdapter.addSelectedToken(CollectionUtils.convertIntegerListToArray(new CoreGroup(mAllList, group).getClientTokenListDuplicate()));
				// The rows are redrawn and the update callback gets the new selection, then the
				// buttons follow the new tab.
				mAdapter.notifyDataSetChanged();
				callOnUpdateFromList(mAdapter);
				refreshGroupButtons();
			}

			@Override
			public void onNothingSelected()
			{
			}
		};
	}

	/**
	 * Save and delete act on the selected group, so they are dimmed on the all tab. The buttons do
	 * not exist yet while the base view is being built.
	 */
	private void refreshGroupButtons()
	{
		if (mSaveGroup == null)
			return;

		// For example, group 5 enables both buttons at full opacity, while -2 disables them and
		// draws them at 0.2.
		boolean isGroup = mTabAdapter.getSelectedGroup() != -2;
		mSaveGroup.setEnabled(isGroup);
		mSaveGroup.setAlpha(isGroup ? 1f : 0.2f);
		mDeleteGroup.setEnabled(isGroup);
		mDeleteGroup.setAlpha(isGroup ? 1f : 0.2f);
	}
}
