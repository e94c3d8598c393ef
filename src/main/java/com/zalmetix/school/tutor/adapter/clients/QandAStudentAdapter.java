/*
 * Grid adapter for a Q&A round. StudentAdapter fills each student cell, and this class adds the
 * thumbnail, click handlers, and an answer or position label coloured by its mark. The current
 * QandASession, which may arrive after construction, decides whether an answer or a position is
 * shown. Unmarked answers get two buttons that call mark(), which records the result, redraws the
 * grid and tells the registered OnStudentMarkedListenable.
 */
package com.zalmetix.school.tutor.adapter.clients;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.Client;
import com.zalmetix.decatur.object.ClientSession;
import com.zalmetix.decatur.object.CoreList;
import com.zalmetix.decatur.object.QandAParticipant;
import com.zalmetix.decatur.object.QandASession;
import com.zalmetix.school.tutor.R;

/**
 * Q&A view of the students: a thumbnail with the student's answer (enter-answer questions) or
 * place in answering (the others), coloured once marked. An answer not yet marked shows the
 * buttons that mark it right or wrong. The grid ignores taps, so each cell selects itself.
 */
public class QandAStudentAdapter extends StudentAdapter
{
	/**
	 * Called after a mark is recorded, so the owner can react, for example by refreshing totals.
	 */
	public interface OnStudentMarkedListenable
	{
		void onStudentMarked();
	}

	/**
	 * While null, every answer is shown as the student's position.
	 */
	private QandASession mQandASession;
	private OnStudentMarkedListenable mOnStudentMarkedListener;

	/**
	 * The session may still be null here; setQandASession gives it later.
	 */
	public QandAStudentAdapter(Handler handler, FragmentActivity activity, CoreList clients, QandASession session)
	{
		super(handler, activity, clients);
		mQandASession = session;
	}

	public void setQandASession(QandASession session)
	{
		mQandASession = session;
	}

	public void setOnStudentmarkedListener(OnStudentMarkedListenable listener)
	{
		mOnStudentMarkedListener = listener;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent)
	{
		if (view == null)
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.griditem_student_qanda, parent, false);
		view = super.getView(position, view, parent);

		Client client = (Client) getItem(position);
		// The holder is the tag StudentAdapter keeps on the view. Its image receives the client's
		// thumbnail.
		refreshThumbnailData(client, ((ViewHolder) view.getTag()).carefulImage);

		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Each cell forwards taps to the adapter's item click handler itself, with no
				// parent view and the position as the id.
				onItemClick(null, v, position, position);
			}
		});
		view.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				// Long presses are forwarded the same way, and the handler's result decides
				// whether the press is used up.
				return onItemLongClick(null, v, position, position);
			}
		});

		TextView state = view.findViewById(R.id.qandaState);
		View marking = view.findViewById(R.id.marking);
		// Both are hidden first because cells are reused. Otherwise an unanswered student could
		// show the previous occupant's answer or buttons.
		state.setVisibility(View.GONE);
		marking.setVisibility(View.GONE);
		try
		{
			ClientSession session = client.getSession();
			final QandAParticipant participant = (session == null) ? null : session.getParticipant();
			// Nothing to show until the student has answered.
			if ((participant == null) || (participant.getPosition() == 0))
				return view;

			// Question types 1 and 4 show the typed answer. Any other type, or no session, shows
			// the answering position: the third student to answer shows "3".
			boolean enterAnswer = (mQandASession != null) && ((mQandASession.getQuestionType() == 1) || (mQandASession.getQuestionType() == 4));
			state.setText(enterAnswer ? participant.getAnswer() : String.valueOf(participant.getPosition()));
			int result = participant.getResult();
			// RESULT_CORRECT and RESULT_INCORRECT get their own colours. Any other result uses the
			// unmarked colour.
			int colour = (result == QandAParticipant.RESULT_CORRECT) ? R.color.qandaCorrect : (result == QandAParticipant.RESULT_INCORRECT) ? R.color.qandaIncorrect : R.color.qandaUnmarked;
			state.setTextColor(ContextCompat.getColor(view.getContext(), colour));
			state.setVisibility(View.VISIBLE);

			// Only answers with RESULT_NONE offer the mark buttons.
			if (result == QandAParticipant.RESULT_NONE)
			{
				marking.setVisibility(View.VISIBLE);
				view.findViewById(R.id.markCorrect).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						mark(participant, true);
					}
				});
				view.findViewById(R.id.markIncorrect).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						mark(participant, false);
					}
				});
			}
		}
		catch (CoreMissingException e)
		{
			Log.e(e);
		}
		return view;
	}

	/**
	 * The grid is redrawn and the listener called even when marking fails. A failure only logs.
	 */
	private void mark(QandAParticipant participant, boolean correct)
	{
		try
		{
			participant.mark(correct);
		}
		catch (CoreMissingException e)
		{
			Log.e(e);
		}
		// The redraw shows the new colour and hides the buttons once the result is no longer
		// RESULT_NONE.
		notifyDataSetChanged();
		if (mOnStudentMarkedListener != null)
			mOnStudentMarkedListener.onStudentMarked();
	}
}
