/*
 * Base for the steps of setting up a question. It inflates the layout a subclass names, loads the
 * session and the step's arguments, and wires Back to the previous step and Ask to the subclass's
 * onNext. Back navigation follows a fixed sequence of step classes chosen by question type, and
 * passes the same arguments to the previous step so that its state carries across. Colour picking
 * starts TutorDialogActivity for QandAColorSelector under REQUEST_CODE_COLOUR, and the returned
 * {position, colour} pair is handed to onTeamColourChange.
 */
package com.zalmetix.school.tutor.fragment.qanda;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.QandASession;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.activity.TutorDialogActivity;
import com.zalmetix.school.tutor.fragment.TutorFragment;
import com.zalmetix.school.tutor.service.NativeService;
import com.zalmetix.school.tutor.utils.BundleUtils;

public class QandAQuestion0Fragment extends TutorFragment
{

	public static final int REQUEST_CODE_COLOUR = 10;

	// These define the order to go back the fragments
	private static final String[] FTA = { QandAQuestion1TypeFragment.class.getCanonicalName(), QandAQuestion2OptionsFragment.class.getCanonicalName(), QandAQuestion6ReadyFragment.class.getCanonicalName() };
	private static final String[] EAA = { QandAQuestion1TypeFragment.class.getCanonicalName(), QandAQuestion2OptionsFragment.class.getCanonicalName(), QandAQuestion5InputAnswerFragment.class.getCanonicalName() };

	/**
	 * The team variants insert the team creation and team summary steps after the options step;
	 * TFTA ends at the ready step and TEAA at the answer-input step, like FTA and EAA.
	 */
	private static final String[] TFTA = { QandAQuestion1TypeFragment.class.getCanonicalName(), QandAQuestion2OptionsFragment.class.getCanonicalName(), QandAQuestion3CreateTeamFragment.class.getCanonicalName(),
			QandAQuestion4TeamSummary.class.getCanonicalName(), QandAQuestion6ReadyFragment.class.getCanonicalName() };
	private static final String[] TEAA = { QandAQuestion1TypeFragment.class.getCanonicalName(), QandAQuestion2OptionsFragment.class.getCanonicalName(), QandAQuestion3CreateTeamFragment.class.getCanonicalName(),
			QandAQuestion4TeamSummary.class.getCanonicalName(), QandAQuestion5InputAnswerFragment.class.getCanonicalName() };

	/**
	 * Fallback sequence for any type other than -1, 0, 1, 3 and 4, as chosen in onBackPressed.
	 */
	private static final String[] POT = { QandAQuestion1TypeFragment.class.getCanonicalName(), QandAQuestionPotLuck.class.getCanonicalName() };

	/**
	 * Stays -1 until loadFromBundle reads the type; while it is -1, onBackPressed returns false,
	 * so the back event is not consumed.
	 */
	protected int mQuestionType = -1;
	protected QandASession mQandASession;
	protected boolean mIsNextRound = false;
	protected int[] mSelectedClientTokens;
	protected int mTeamAssignmentMode;
	protected ImageView mBack;
	protected View mNext;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(getViewResource(), container, false);
		// Arguments are read on every view creation, so mQuestionType and the other fields follow
		// the arguments this step was shown with.
		loadFromBundle(getArguments());
		mBack = v.findViewById(R.id.back);
		mNext = v.findViewById(R.id.ask);

		// Consume clicks on the background
		v.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Do nothing
			}
		});

		mBack.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});

		mNext.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				try
				{
					onNext();
				}
				catch (CoreMissingException e)
				{
					Log.e(e);
				}
			}
		});

		return v;
	}

	@Override
	public boolean onBackPressed()
	{
		if (mQuestionType == -1) return false;

		String[] toUse = POT;
		if (mQuestionType == 0)
		{
			toUse = FTA;
		}
		else if (mQuestionType == 1)
		{
			toUse = EAA;
		}
		else if (mQuestionType == 3)
		{
			toUse = TFTA;
		}
		else if (mQuestionType == 4)
		{
			toUse = TEAA;
		}

		// Matches this step's class name against the chosen sequence. Example: type 3 on
		// QandAQuestion4TeamSummary finds index 3 in TFTA and shows
		// QandAQuestion3CreateTeamFragment with the same arguments; a match at index 0 leaves the
		// whole flow instead.
		for (int i = 0; i < toUse.length; i++)
		{
			if (getClass().getCanonicalName().equals(toUse[i]))
			{
				if (i == 0)
				{
					// First step: leave the question flow
					getTutorActivity().popBackstack();
				}
				else
				{
					getTutorActivity().setContentFragment(toUse[i - 1], getArguments());
				}

				// Event has been consumed
				return true;
			}
		}

		// Current fragment is not part of the sequence
		Log.e(getLoggingName(), "Back functionality failed");
		// Still returns true, so a step missing from the sequence swallows Back rather than
		// letting the default handling run.
		return true;
	}

	@Override
	public String getActionBar()
	{
		return QandAQuestion0ActionBarFragment.class.getCanonicalName();
	}


	/**
	 * To be implemented by child
	 * @throws CoreMissingException 
	 */
	protected void onNext() throws CoreMissingException
	{

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only a successful colour pick is handled; a cancelled picker leaves team colours
		// unchanged.
		if ((requestCode == REQUEST_CODE_COLOUR) && (resultCode == Activity.RESULT_OK))
		{
			int[] positionAndColour = BundleUtils.getIntArrayFromBundle(data.getExtras());
			if (positionAndColour.length > 0)
			{
				onTeamColourChange(positionAndColour[0], positionAndColour[1]);
			}
		}
	}

	/**
	 * To be implemented by child 
	 * @param position
	 * @param color
	 */
	public void onTeamColourChange(int position, int color)
	{

	}

	@Override
	public boolean isFragmentInBackStack()
	{
		return false;
	};

	/**
	 * Starts the picker from the given activity, so the result arrives at that activity's
	 * onActivityResult with REQUEST_CODE_COLOUR; the position is the only extra and is echoed back
	 * with the chosen colour.
	 */
	public static void startColorChangeDialog(FragmentActivity context, int position)
	{
		Intent start = new Intent(context, TutorDialogActivity.class);
		start.setAction(QandAColorSelector.class.getCanonicalName());

		Bundle bundle = new Bundle();
		BundleUtils.addIntToBundle(bundle, position);

		start.putExtras(bundle);

		context.startActivityForResult(start, REQUEST_CODE_COLOUR);
	}

	protected void loadFromBundle(Bundle args)
	{
		try
		{
			// If the service is missing, the error is logged and mQandASession keeps its previous
			// value (null on first load), while the argument fields below are still read.
			mQandASession = NativeService.getInstance().getQandASession();
		}
		catch (NativeService.ServiceMissingException e)
		{
			Log.e(e);
		}
		mIsNextRound = BundleUtils.getNextRoundFromBundle(args);
		mSelectedClientTokens = BundleUtils.getIntArrayFromBundle(args);
		mQuestionType = BundleUtils.getQuestionTypeFromBundle(args);
		mTeamAssignmentMode = BundleUtils.getTeamAssignmentMode(args);
	}

	/**
	 * True for a next round or for either team type (3 or 4), the same types that use the team
	 * sequences in onBackPressed.
	 */
	public boolean isNextRoundOrTeam()
	{
		return (mIsNextRound) || (mQuestionType == 4) || (mQuestionType == 3);
	}

	/**
	 * Subclasses override this to supply their layout, because onCreateView inflates whatever it
	 * returns and -1 is not a valid layout resource.
	 */
	protected int getViewResource()
	{
		return -1;
	}

}
