/*
 * Reads and writes the values that tutor screens pass to one another in Bundle arguments, each
 * under its own string key. Each value has an add method that writes into an existing bundle and a
 * get method that returns a fixed default when its key is absent. getInt holds that rule for every
 * int value. getEmptyAdapterFromBundle rebuilds a saved selection and group as an adapter with no
 * rows, so a screen can use the adapter's selection methods without showing a list.
 */
package com.zalmetix.school.tutor.utils;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.zalmetix.decatur.object.CoreGroup;
import com.zalmetix.library.common.util.CollectionUtils;
import com.zalmetix.school.tutor.adapter.TutorActionBarAdapter;
import com.zalmetix.school.tutor.service.NativeService;

import java.util.List;

/**
 * The tutor's bundle helpers: selections, the register confirmation's action, the Q&A set-up and
 * the survey trail. The single values (int, int[], string, boolean, session) come from the library
 * BundleUtils this extends, so bundles pass between tutor and library screens with the same keys.
 * Getters accept a null bundle.
 */
public class BundleUtils extends com.zalmetix.library.clientviewer.util.BundleUtils
{
	/**
	 * These strings tie each writer to its reader. Changing one makes values written under the old
	 * key unreadable, and giving two values the same key makes them overwrite each other.
	 */
	private static final String KEY_SELECTED_TOKENS = "selectedTokens";
	private static final String KEY_SELECTED_GROUP = "selectedGroup";
	private static final String KEY_MULTI_SELECT_ACTIVE = "multiSelectActive";
	private static final String KEY_ACTION = "action";
	private static final String KEY_QUESTION_TYPE = "questionType";
	private static final String KEY_TEAM_ASSIGNMENT_MODE = "teamAssignmentMode";
	private static final String KEY_NEXT_ROUND = "nextRound";
	private static final String KEY_SURVEY_QUESTION_TEXT = "surveyQuestionText";
	private static final String KEY_SURVEY_ANSWER_TEXT = "surveyAnswerText";
	private static final String KEY_SURVEY_ANSWER_TOKEN = "surveyAnswerToken";
	private static final String KEY_SURVEY_TYPE = "surveyType";
	private static final String KEY_SURVEY_TRAIL = "surveyTrail";
	private static final String KEY_QUESTION_TOKEN = "questionToken";
	private static final String KEY_RESPONSE_TOKEN = "responseToken";

	/**
	 * A list with no rows that holds only a selection and a group, as saved in the bundle (all
	 * students when none is). It keeps its own selection list.
	 */
	public static TutorActionBarAdapter getEmptyAdapterFromBundle(Bundle bundle, Handler handler, FragmentActivity activity) throws NativeService.ServiceMissingException
	{
		// All three overrides report nothing, so the adapter carries only its selection and group
		// state.
		TutorActionBarAdapter adapter = new TutorActionBarAdapter(handler, activity)
		{
			@Override
			public int getCount()
			{
				return 0;
			}

			@Override
			public Object getItem(int position)
			{
				return null;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				return convertView;
			}
		};
		// With a null bundle this gives group -2 and an empty selection, because
		// restoreSelectedTokensFromBundle skips a null bundle. NativeService.getInstance is why
		// the method declares ServiceMissingException.
		adapter.setGroup(new CoreGroup(NativeService.getInstance(), getSelectedGroupFromBundle(bundle)));
		restoreSelectedTokensFromBundle(adapter, bundle);
		return adapter;
	}

	public static void addSelectedTokensToBundle(Bundle bundle, List<Integer> tokens)
	{
		// The list is stored as an int[] under the selected-tokens key, which
		// restoreSelectedTokensFromBundle reads back.
		bundle.putIntArray(KEY_SELECTED_TOKENS, CollectionUtils.convertIntegerListToArray(tokens));
	}

	public static void addSelectedTokensToBundle(Bundle bundle, TutorActionBarAdapter adapter)
	{
		addSelectedTokensToBundle(bundle, adapter.getSelectedTokens());
	}

	public static void restoreSelectedTokensFromBundle(TutorActionBarAdapter adapter, Bundle bundle)
	{
		// A null bundle or an absent key leaves the adapter untouched. Otherwise the whole saved
		// array goes to addSelectedToken in one call.
		if ((bundle != null) && (bundle.getIntArray(KEY_SELECTED_TOKENS) != null))
			adapter.addSelectedToken(bundle.getIntArray(KEY_SELECTED_TOKENS));
	}

	public static void addSelectedGroupToBundle(Bundle bundle, TutorActionBarAdapter adapter)
	{
		// Only the group's token is saved, and getEmptyAdapterFromBundle builds a new CoreGroup
		// from it.
		bundle.putInt(KEY_SELECTED_GROUP, adapter.getGroup().getToken());
	}

	/**
	 * -2 (all students) when none is saved.
	 */
	public static int getSelectedGroupFromBundle(Bundle bundle)
	{
		return getInt(bundle, KEY_SELECTED_GROUP, -2);
	}

	public static void addMultiSelectActiveToBundle(Bundle bundle, TutorActionBarAdapter adapter)
	{
		bundle.putBoolean(KEY_MULTI_SELECT_ACTIVE, adapter.isMultiSelectActive());
	}

	public static boolean getMultiSelectActiveFromBundle(Bundle bundle)
	{
		// Both a missing key and a null bundle read as false, since Bundle.getBoolean defaults to
		// false.
		return (bundle != null) && bundle.getBoolean(KEY_MULTI_SELECT_ACTIVE);
	}

	public static void addActionToBundle(Bundle bundle, String action)
	{
		bundle.putString(KEY_ACTION, action);
	}

	public static String getActionFromBundle(Bundle bundle)
	{
		return (bundle == null) ? null : bundle.getString(KEY_ACTION);
	}

	public static void addQuestionTypeToBundle(Bundle bundle, int questionType)
	{
		bundle.putInt(KEY_QUESTION_TYPE, questionType);
	}

	/**
	 * -1 until a type is chosen.
	 */
	public static int getQuestionTypeFromBundle(Bundle bundle)
	{
		return getInt(bundle, KEY_QUESTION_TYPE, -1);
	}

	public static void addTeamAssignmentModeToBundle(Bundle bundle, int mode)
	{
		bundle.putInt(KEY_TEAM_ASSIGNMENT_MODE, mode);
	}

	public static int getTeamAssignmentMode(Bundle bundle)
	{
		// Gives 0 when no mode is saved.
		return getInt(bundle, KEY_TEAM_ASSIGNMENT_MODE, 0);
	}

	/**
	 * The Q&A round flag has its own key: the action bar gets the same arguments and reads the plain
	 * boolean as "help requests shown".
	 */
	public static void addNextRoundToBundle(Bundle bundle, boolean nextRound)
	{
		bundle.putBoolean(KEY_NEXT_ROUND, nextRound);
	}

	public static boolean getNextRoundFromBundle(Bundle bundle)
	{
		// False for a null bundle or an absent key, which is how a first round reads.
		return (bundle != null) && bundle.getBoolean(KEY_NEXT_ROUND);
	}

	public static void addSurveyQuestionTextToBundle(Bundle bundle, String text)
	{
		bundle.putString(KEY_SURVEY_QUESTION_TEXT, text);
	}

	public static String getSurveyQuestionTextFromBundle(Bundle bundle)
	{
		return (bundle == null) ? null : bundle.getString(KEY_SURVEY_QUESTION_TEXT);
	}

	public static void addSurveyAnswerTextToBundle(Bundle bundle, String text)
	{
		bundle.putString(KEY_SURVEY_ANSWER_TEXT, text);
	}

	public static String getSurveyAnswerTextFromBundle(Bundle bundle)
	{
		return (bundle == null) ? null : bundle.getString(KEY_SURVEY_ANSWER_TEXT);
	}

	public static void addSurveyAnswerTokenToBundle(Bundle bundle, int token)
	{
		bundle.putInt(KEY_SURVEY_ANSWER_TOKEN, token);
	}

	/**
	 * -100 is the answers typed in; -1 when none is saved.
	 */
	public static int getSurveyAnswerTokenFromBundle(Bundle bundle)
	{
		return getInt(bundle, KEY_SURVEY_ANSWER_TOKEN, -1);
	}

	public static void addSurveyTypeToBundle(Bundle bundle, int type)
	{
		bundle.putInt(KEY_SURVEY_TYPE, type);
	}

	public static int getSurveyTypeFromBundle(Bundle bundle)
	{
		// Gives -1 when no type is saved or the bundle is null.
		return getInt(bundle, KEY_SURVEY_TYPE, -1);
	}

	public static void addSurveyTrailToBundle(Bundle bundle, int trail)
	{
		bundle.putInt(KEY_SURVEY_TRAIL, trail);
	}

	/**
	 * -1 while no trail is set.
	 */
	public static int getSurveyTrailFromBundle(Bundle bundle)
	{
		return getInt(bundle, KEY_SURVEY_TRAIL, -1);
	}

	public static void addQuestionTokenToBundle(Bundle bundle, int token)
	{
		bundle.putInt(KEY_QUESTION_TOKEN, token);
	}

	public static int getQuestionTokenFromBundle(Bundle bundle)
	{
		// Gives -1 when none is saved, including after removeQuestionTokenFromBundle.
		return getInt(bundle, KEY_QUESTION_TOKEN, -1);
	}

	/**
	 * Removes whatever question token is saved; the token given is not needed.
	 */
	public static void removeQuestionTokenFromBundle(Bundle bundle, int token)
	{
		bundle.remove(KEY_QUESTION_TOKEN);
	}

	public static void addResponseTokenToBundle(Bundle bundle, int token)
	{
		bundle.putInt(KEY_RESPONSE_TOKEN, token);
	}

	public static int getResponseTokenFromBundle(Bundle bundle)
	{
		// Gives -1 when none is saved, including after removeResponseTokenFromBundle.
		return getInt(bundle, KEY_RESPONSE_TOKEN, -1);
	}

	/**
	 * Removes whatever response token is saved; the token given is not needed.
	 */
	public static void removeResponseTokenFromBundle(Bundle bundle, int token)
	{
		bundle.remove(KEY_RESPONSE_TOKEN);
	}

	private static int getInt(Bundle bundle, String key, int absent)
	{
		// Bundle.getInt with a default already covers an absent key, and the null check gives the
		// same default for a missing bundle. For example, a null bundle read for the selected
		// group gives -2.
		return (bundle == null) ? absent : bundle.getInt(key, absent);
	}
}
