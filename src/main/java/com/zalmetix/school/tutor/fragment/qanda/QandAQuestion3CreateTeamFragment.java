/*
 * Team step of the question wizard. onCreateView loads the editable team adapter from the
 * persisted teams, wires the add button, and lets the mode radio group switch the list between
 * that adapter and a read-only adapter of the room's group names, built on first use; the choice
 * is kept in mTeamAssignmentMode. onNext checks the active adapter's names, saves tutor teams for
 * next time, gives the session the enrolled students and the teams, and passes the mode on to the
 * summary step in the arguments.
 */
package com.zalmetix.school.tutor.fragment.qanda;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.CoreGroup;
import com.zalmetix.decatur.object.GroupList;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.adapter.TeamManualAdapter;
import com.zalmetix.school.tutor.service.NativeService;
import com.zalmetix.school.tutor.utils.BundleUtils;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Step 3 of the team questions: the teams. In team mode (0) the tutor names the teams, starting from
 * the last ones used, and the core shares the students among them. In group mode (1) the room's
 * groups are the teams, shown read-only.
 */
public class QandAQuestion3CreateTeamFragment extends QandAQuestion0Fragment
{
	private TeamManualAdapter mTeamAdapter;
	private TeamManualAdapter mGroupAdapter;
	private ListView mTeamList;
	private View mAddTeam;
	private View mTeamValidation;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = super.onCreateView(inflater, container, savedInstanceState);

		mTeamList = v.findViewById(R.id.teamList);
		mAddTeam = v.findViewById(R.id.addTeam);
		mTeamValidation = v.findViewById(R.id.teamValidation);

		mTeamAdapter = loadTeams();
		// Only the tutor's own teams are made editable; the group adapter is left as created.
		mTeamAdapter.setEnabled(true);

		mAddTeam.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				mTeamAdapter.addTeam();
			}
		});

		RadioGroup mode = v.findViewById(R.id.teamMode);
		mode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				// Any button other than the room groups one means team mode (0).
				showMode(checkedId == R.id.roomGroups ? 1 : 0);
			}
		});
		// Nothing is checked in the layout, so this check shows the list.
		mode.check(mTeamAssignmentMode == 1 ? R.id.roomGroups : R.id.tutorTeams);

		return v;
	}

	private void showMode(int mode)
	{
		// The field is updated first, so onNext always uses the list that is shown.
		mTeamAssignmentMode = mode;
		// The group adapter is built once and kept, so switching back and forth does not read the
		// room's groups again.
		if (mode == 1)
		{
			if (mGroupAdapter == null)
				mGroupAdapter = loadGroups();
			mTeamList.setAdapter(mGroupAdapter);
			mAddTeam.setVisibility(View.GONE);
		}
		else
		{
			mTeamList.setAdapter(mTeamAdapter);
			mAddTeam.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The teams saved by the last team question, or two new numbered teams. They are saved as a JSON
	 * array of [name, colour] pairs.
	 */
	private TeamManualAdapter loadTeams()
	{
		try
		{
			// For example, the text [["A",1],["B",2]] gives the names A and B with the colours 1
			// and 2.
			JSONArray teams = new JSONArray(NativeService.getInstance().getPersistedValue(NativeService.PERSISTED_TEAMS));
			String[] names = new String[teams.length()];
			int[] colours = new int[teams.length()];
			for (int i = 0; i < names.length; i++)
			{
				// Each entry must be a two-element array; one malformed entry sends the whole load
				// to the fallback.
				names[i] = teams.getJSONArray(i).getString(0);
				colours[i] = teams.getJSONArray(i).getInt(1);
			}
			return new TeamManualAdapter(getResources(), names, colours);
		}
		catch (JSONException | CoreMissingException e)
		{
			// Nothing saved yet ("" is not a JSON array).
			TeamManualAdapter.resetCount();
			// After the count reset, the two added teams get freshly numbered names.
			TeamManualAdapter adapter = new TeamManualAdapter(getResources());
			adapter.addTeam();
			adapter.addTeam();
			return adapter;
		}
	}

	private TeamManualAdapter loadGroups()
	{
		TeamManualAdapter adapter = new TeamManualAdapter(getResources());
		try
		{
			// Group names are added in list order; a read failure leaves the adapter holding the
			// groups read before it.
			GroupList groups = GroupList.getGroupListFromRoom(NativeService.getInstance(), NativeService.getRoom().getToken());
			for (int i = 0; i < groups.getCount(); i++)
				adapter.addTeam(new CoreGroup(groups, groups.getTokenAtIndex(i)).getName());
		}
		catch (CoreMissingException e)
		{
			Log.e(e);
		}
		return adapter;
	}

	@Override
	public void onTeamColourChange(int position, int color)
	{
		// A colour pick always changes the tutor teams, also while the group list is shown.
		mTeamAdapter.setColour(position, color);
		mTeamAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onNext() throws CoreMissingException
	{
		TeamManualAdapter adapter = (mTeamAssignmentMode == 1) ? mGroupAdapter : mTeamAdapter;
		String[] names = adapter.getTeams();

		// At least two teams, each with a name.
		boolean valid = names.length >= 2;
		// Every name is checked, so one blank name fails the step even with enough teams; for
		// example "A" and " " give false.
		for (String name : names)
			valid &= name.trim().length() > 0;
		mTeamValidation.setVisibility(valid ? View.GONE : View.VISIBLE);
		if (!valid)
			return;

		// Only tutor teams are persisted; in group mode the saved teams are left as they were.
		if (mTeamAssignmentMode == 0)
		{
			// Saved in the same [name, colour] form that loadTeams parses.
			JSONArray teams = new JSONArray();
			for (int i = 0; i < names.length; i++)
				teams.put(new JSONArray().put(names[i]).put(adapter.getColors()[i]));
			NativeService.getInstance().setPersistedValue(NativeService.PERSISTED_TEAMS, teams.toString());
		}

		// The teams are made from the students taking part.
		mQandASession.setEnrolledStudents(mSelectedClientTokens);
		mQandASession.createTeams(names, adapter.getColors(), mTeamAssignmentMode);

		// The mode goes into the shared arguments, so later steps know which kind of teams was
		// chosen.
		BundleUtils.addTeamAssignmentModeToBundle(getArguments(), mTeamAssignmentMode);
		getTutorActivity().setContentFragment(QandAQuestion4TeamSummary.class.getCanonicalName(), getArguments());
	}

	@Override
	protected int getViewResource()
	{
		return R.layout.fragment_qanda_question_create_team;
	}
}
