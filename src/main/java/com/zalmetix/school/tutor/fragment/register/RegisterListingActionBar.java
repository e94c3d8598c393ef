/*
 * Drives the action bar of the register listing screen, with four large icons that start a
 * register, cancel the running one, clear the results after a confirmation dialog, and print them
 * as an HTML page. onResume subscribes a survey listener to the register from NativeService and
 * onPause removes it. Each listener callback posts its icon update to mHandler. While a register
 * runs, updateRegisterIcon disables the other controls and shows the pending count in a badge, and
 * restoreIconsAfterRegister undoes this. Clear and print are enabled only when the register holds
 * a valid token.
 */
package com.zalmetix.school.tutor.fragment.register;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.Client;
import com.zalmetix.decatur.object.ClientSession;
import com.zalmetix.decatur.object.CoreRegister;
import com.zalmetix.decatur.object.CoreRoom;
import com.zalmetix.decatur.object.CoreSurvey;
import com.zalmetix.decatur.object.CoreTutor;
import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.library.common.activity.PrintDialogActivity;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.activity.MainNavigationActivity;
import com.zalmetix.school.tutor.activity.TutorDialogActivity;
import com.zalmetix.school.tutor.fragment.ConfirmationDialogFragment;
import com.zalmetix.school.tutor.fragment.actionbar.ActionBarFragment;
import com.zalmetix.school.tutor.fragment.actionbar.ActionBarIconLarge;
import com.zalmetix.school.tutor.service.NativeService;
import com.zalmetix.school.tutor.utils.BundleUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RegisterListingActionBar extends ActionBarFragment {

	protected ActionBarIconLarge			mRegisterIcon;
	protected ActionBarIconLarge			mCancelRegisterIcon;
	protected ActionBarIconLarge			mClearIcon;
	protected ActionBarIconLarge			mPrintIcon;
	/**
	 * Request code for the clear confirmation dialog; the reply is handled by the listener passed
	 * with it in onClear.
	 */
	private int								REQUEST_CODE_CONFIRM	= 1;

	/**
	 * The four icon fields stay null until this runs, and both onAttachActionBarIcons and the
	 * state methods read them. Each click listener only forwards to a private handler.
	 */
	@Override
	protected void onCreateActionBarIcons() {
		super.onCreateActionBarIcons();

		mRegisterIcon = new ActionBarIconLarge(R.drawable.ic_register_new, getResources().getString(R.string.beginRegister), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 RegisterListingActionBar.this.onRegister();
			}
		});

		mCancelRegisterIcon = new ActionBarIconLarge(R.drawable.ic_register_cancel, getResources().getString(R.string.endRegister), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RegisterListingActionBar.this.onCancel();
			}
		});

		mClearIcon = new ActionBarIconLarge(R.drawable.ic_register_clear, getResources().getString(R.string.clear), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RegisterListingActionBar.this.onClear();
			}
		});

		mPrintIcon = new ActionBarIconLarge(R.drawable.ic_register_print, getResources().getString(R.string.print), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RegisterListingActionBar.this.onPrint();
			}
		});

	}

	/**
	 * Only the register icon is disabled when nothing is connected; the other icons keep whatever
	 * state they had.
	 */
	@Override
	protected void onNoConnectClients() {
		disableIcon(mRegisterIcon);
	}

	/**
	 * The register icon is enabled only when no register is in progress, so a running register
	 * keeps it disabled. onMultipleConnectClients has the same body.
	 */
	@Override
	protected void onSingleConnectClients() {
		try {
			CoreRegister l_register = NativeService.getRegister();
			if (l_register != null) {
				if (l_register.inProgress() == false) {
					enableIcon(mRegisterIcon);
				}
			}
		} catch (CoreMissingException e) {
			Log.e(e);
		}
	}

	@Override
	protected void onMultipleConnectClients() {
		try {
			CoreRegister l_register = NativeService.getRegister();
			if (l_register != null) {
				if (l_register.inProgress() == false) {
					enableIcon(mRegisterIcon);
				}
			}
		} catch (CoreMissingException e) {
			Log.e(e);
		}
	}

	/**
	 * The icons are added after the base class's own, on the left, in the order register, cancel,
	 * clear, print.
	 */
	@Override
	protected void onAttachActionBarIcons(ActionBar actionBar) {
		super.onAttachActionBarIcons(actionBar);
		actionBar.addActionBarItemLeft(mRegisterIcon);
		actionBar.addActionBarItemLeft(mCancelRegisterIcon);
		actionBar.addActionBarItemLeft(mClearIcon);
		actionBar.addActionBarItemLeft(mPrintIcon);
	}

	/**
	 * The lock and unlock icons come from the base class and get this screen's labels only after
	 * super.onCreateView has created them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View l_view = super.onCreateView(inflater, container, savedInstanceState);

		mLockIcon.setText(getTutorActivity().getString(R.string.lock));
		mUnlockIcon.setText(getTutorActivity().getString(R.string.unlock));

		return l_view;
	}

	/**
	 * Register events that fire while the fragment is paused are not heard, so on resume the icons
	 * are rebuilt from the register's current state before listening again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		try {
			CoreRegister l_register = NativeService.getRegister();
			if (l_register != null) {
				l_register.addListener(mRegisterListener);
				if (l_register.inProgress() == true) {
					updateRegisterIcon();
				} else {
					restoreIconsAfterRegister();
				}
				refreshClearState();
			}
		} catch (CoreMissingException e) {
			Log.e(e);
		}
	}

	/**
	 * Removes the listener added in onResume so it is not called while the fragment is paused.
	 */
	@Override
	public void onPause() {
		super.onPause();
		try {
			CoreRegister l_register = NativeService.getRegister();
			l_register.removeListener(mRegisterListener);
		} catch (CoreMissingException e) {
			Log.e(e);
		}
	}

	/**
	 * Callbacks change no views directly; each one posts its work to mHandler. onClosed does
	 * nothing. Cancel and complete return the icons to their idle state. Drop-out, a received
	 * response and progress keep the in-progress layout and refresh the pending-count badge.
	 */
	private CoreSurvey.SurveyListener	mRegisterListener	= new CoreSurvey.SurveyListener() {
																@Override
																public void onClosed() {
																}

																@Override
																public void onCancelled() {
																	mHandler.post(new Runnable() {
																		@Override
																		public void run() {
																			restoreIconsAfterRegister();
																		}
																	});
																}

																@Override
																public void onComplete() {
																	mHandler.post(new Runnable() {
																		@Override
																		public void run() {
																			restoreIconsAfterRegister();
																		}
																	});
																}

																@Override
																public void onDropOut() {
																	mHandler.post(new Runnable() {
																		@Override
																		public void run() {
																			updateRegisterIcon();
																		}
																	});
																}

																@Override
																public void onResponseReceived() {
																	mHandler.post(new Runnable() {
																		@Override
																		public void run() {
																			updateRegisterIcon();
																		}
																	});
																}

																@Override
																public void inProgress() {
																	mHandler.post(new Runnable() {
																		@Override
																		public void run() {
																			updateRegisterIcon();
																		}
																	});
																}
															};

	/**
	 * A register with a valid token enables both clear and print. A null register or no valid
	 * token disables both, so the two icons always change together.
	 */
	private void refreshClearState() {
		try {
			if ((NativeService.getRegister() != null) && (NativeService.getRegister().hasValidToken())) {
				enableIcon(mClearIcon);
				enableIcon(mPrintIcon);
			} else {
				disableIcon(mClearIcon);
				disableIcon(mPrintIcon);
			}
		} catch (CoreMissingException e) {
			Log.e(e);
		}
	}

	// **********************************************************************
	// User interactions


	private void onRegister() {
		// The bundle holds the target client list and then the group token. RegisterDialogFragment
		// is opened as the content fragment with these arguments.
		Bundle l_bundle = new Bundle();
		l_bundle = BundleUtils.addIntListToBundle(l_bundle, getTargetClients());
		BundleUtils.addIntToBundle(l_bundle, getAdapter().getGroup().getToken());

		getTutorActivity().setContentFragment(RegisterDialogFragment.class.getCanonicalName(), l_bundle);
	}

	private void onClear() {
		
		// Opens TutorDialogActivity with ConfirmationDialogFragment as its action. Only RESULT_OK
		// goes on to sign the register out and reset the icons; any other result leaves the
		// register as it was.
		Intent l_intent = new Intent(getActivity(), TutorDialogActivity.class);
		l_intent.setAction(ConfirmationDialogFragment.class.getCanonicalName());
		l_intent.putExtras(new Bundle());

		getTutorActivity().startActivityForResult(l_intent, REQUEST_CODE_CONFIRM, new MainNavigationActivity.OnActivityResultListener() {
			
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				if (resultCode != Activity.RESULT_OK) { return; } 
			
				// Perform Clear action.
				try {
					NativeService.getRegister().signOut();
					restoreIconsAfterRegister();
				} catch (NativeService.ServiceMissingException e) {
					Log.e(e);
				}
			}
		});
	}
	
	/**
	 * Only asks the register to cancel its survey; the icons change later, when the listener gets
	 * a callback.
	 */
	private void onCancel() {
		CoreRegister l_register;
		try {
			l_register = NativeService.getRegister();
			if (l_register != null) {
				l_register.cancelSurvey();
			}
		} catch (CoreMissingException e) {
			Log.e(e);
		}
	}

	/**
	 * PrintDialogActivity receives the finished page and its heading under the extras "html" and
	 * "title".
	 */
	private void onPrint() {
		Intent l_intent = new Intent(getActivity(), PrintDialogActivity.class);
		l_intent.putExtra("html", getHtml());
		l_intent.putExtra("title", getTitle());
		startActivity(l_intent);
	}

	// **********************************************************************
	// Action Bar state management.

	private String getTitle() {
		return getTutorActivity().getResources().getString(R.string.studentRegistrationDetails);
	}

	// Escapes student-supplied values before they are placed in the printed html.
	private static String escapeHtml(Object value) {
		// String.valueOf turns a null value into the text "null", so a missing session field
		// prints as that word instead of throwing.
		return TextUtils.htmlEncode(String.valueOf(value));
	}

	/**
	 * Builds the page in sections: a head with the table style, then tutor, lesson, room and
	 * objectives, then the current date and time, a header row, and one row per registered
	 * student. A failure in the tutor section or in the row loop is logged and the remaining
	 * sections are still appended, so the page is always closed.
	 */
	private String getHtml() {

		StringBuffer l_html = new StringBuffer();

		// Build html.
		String l_title = getTitle();
		l_html.append("<html><head>" + "<style>" + "table {" + "border-collapse: collapse;" + "}" + "table,td,th {" + "border: 2px solid darkBlue; " + "text-align: center;" + "}" + "th {"
				+ "color:white; " + "background-color: #008DF3 !important; " + "-webkit-print-color-adjust: exact;" + "}" + "</style>" + "<meta http-equiv=\"Content-Type\" content=\"text/html\"; charset=\"utf-8\"/>"
				+ "<title>" + l_title + "</title>" + "</head>");

		l_html.append("<body>");

		l_html.append("<h1>" + l_title + "</h1>");

		// **********************************************************************
		// Add the tutor details.
		try {
			CoreTutor l_tutor = NativeService.getTutor();
			CoreRoom l_room = NativeService.getRoom();

			l_html.append("<p>" + "<strong>" + getTutorActivity().getResources().getString(R.string.tutorName) + ": </strong>" + l_tutor.getTutorName() + "</p>");

			// Lesson title and objectives are written only when they are non-null and non-empty;
			// tutor name and room are always written.
			if ((l_tutor.getLessonTitle() != null) && (l_tutor.getLessonTitle().isEmpty() == false)) {
				l_html.append("<p>" + "<strong>" + getTutorActivity().getResources().getString(R.string.lessonTitle) + ": </strong>" + l_tutor.getLessonTitle() + "</p>");
			}

			l_html.append("<p>" + "<strong>" + getTutorActivity().getResources().getString(R.string.room) + ": </strong>" + l_room.getName() + "</p>");

			if ((l_tutor.getObjectives() != null) && (l_tutor.getObjectives().isEmpty() == false)) {
				l_html.append("<p>" + "<strong>" + getTutorActivity().getResources().getString(R.string.objectives) + ": </strong>" + l_tutor.getObjectives() + "</p>");
			}

		} catch (NativeService.ServiceMissingException e) {
			Log.e(e);
		} catch (CoreMissingException e) {
			Log.e(e);
		}

		// **********************************************************************
		// Add the date and time of lesson.

		Date l_date = new Date();
		// Both formats use the device's default locale. The date shows weekday and month
		// abbreviations with a two-digit day and four-digit year, and the time uses a 24-hour
		// clock.
		SimpleDateFormat l_dateFormat = new SimpleDateFormat("EEE, dd/MMM/yyyy");
		l_html.append("<p>" + "<strong>" + getTutorActivity().getResources().getString(R.string.date) + ": </strong>" + l_dateFormat.format(l_date) + "</p>");

		SimpleDateFormat l_timeFormat = new SimpleDateFormat("HH:mm:ss");
		l_html.append("<p>" + "<strong>" + getTutorActivity().getResources().getString(R.string.time) + ": </strong>" + l_timeFormat.format(l_date) + "</p>");

		// **********************************************************************
		// Add the student detail table.

		CoreRegister.Register l_register;
		// If the register cannot be fetched, a newly built Register stands in so the table can
		// still be written; its flags then decide which optional columns appear.
		try {
			l_register = NativeService.getRegister().getRegister();
		} catch (Exception e) {
			Log.e(e);
			l_register = new CoreRegister.Register();
		}

		l_html.append("<table>");

		l_html.append("<tr>");

		l_html.append("<th>" + getTutorActivity().getResources().getString(R.string.name) + "</th>");
		// Each flag adds one header cell here, and the same flags in the same order add the
		// matching data cells in the row loop. A new column must be added in both places or the
		// cells fall under the wrong headings.
		if (l_register.useLoggedOnUserName()) {
			l_html.append("<th>" + getTutorActivity().getResources().getString(R.string.userName) + "</th>");
		}
		if (l_register.useFirstname()) {
			l_html.append("<th>" + getTutorActivity().getResources().getString(R.string.firstName) + "</th>");
		}
		if (l_register.useSurname()) {
			l_html.append("<th>" + getTutorActivity().getResources().getString(R.string.surname) + "</th>");
		}
		if (l_register.useClassname()) {
			l_html.append("<th>" + getTutorActivity().getResources().getString(R.string.className) + "</th>");
		}
		if (l_register.useStudentNo()) {
			l_html.append("<th>" + getTutorActivity().getResources().getString(R.string.studentID) + "</th>");
		}
		if (l_register.useField1()) {
			l_html.append("<th>" + l_register.getField1Text() + "</th>");
		}
		if (l_register.useField2()) {
			l_html.append("<th>" + l_register.getField2Text() + "</th>");
		}

		l_html.append("</tr>");

		// Add rows.
		try {
			// Walks the student list by index, reading the count again on each pass, and wraps
			// each token in a Client. A student without a session, or whose session reports no
			// registration, gets no row, so with three students of whom one has registered the
			// table has one data row.
			for (int i = 0; i < (NativeService.getStudentList().getCount()); i++) {
				Client l_student = new Client(NativeService.getInstance(), NativeService.getStudentList().getTokenAtIndex(i));

				// Only include student if they have registered.
				if (l_student.getSession() != null) {
					if (l_student.getSession().hasRegistered() == true) {

						// Get student details.
						ClientSession l_session = l_student.getSession();
						l_html.append("<tr>");

						// Name.
						l_html.append("<td>" + escapeHtml(l_student.getDisplayName()) + "</td>");
						if (l_register.useLoggedOnUserName()) {
							l_html.append("<td>" + escapeHtml(l_session.getLoggedOnUserName()) + "</td>");
						}
						if (l_register.useFirstname()) {
							l_html.append("<td>" + escapeHtml(l_session.getFirstname()) + "</td>");
						}
						if (l_register.useSurname()) {
							l_html.append("<td>" + escapeHtml(l_session.getSurname()) + "</td>");
						}
						if (l_register.useClassname()) {
							l_html.append("<td>" + escapeHtml(l_session.getClassname()) + "</td>");
						}
						if (l_register.useStudentNo()) {
							l_html.append("<td>" + escapeHtml(l_session.getStudentNo()) + "</td>");
						}

						if (l_register.useField1()) {
							l_html.append("<td>" + escapeHtml(l_session.getField1Value()) + "</td>");
						}

						if (l_register.useField2()) {
							l_html.append("<td>" + escapeHtml(l_session.getField2Value()) + "</td>");
						}

						l_html.append("</tr>");

					}
				}
			}
		} catch (Exception e) {
			Log.e(e);
		}

		// The closing tags come after the try block, so they are added even when the row loop
		// stops early.
		l_html.append("</table>").append("</body></html>");

		StringBuilder l_sb = new StringBuilder("");
		l_sb.append(l_html);

		return l_sb.toString();
	}

	/**
	 * Switches to the in-progress layout: other controls off, cancel on, register icon checked,
	 * and the badge showing the pending count (a count of 3 shows "3"). A null register leaves the
	 * icons unchanged.
	 */
	protected void updateRegisterIcon() {
		try {
			CoreRegister l_register = NativeService.getRegister();
			if (l_register != null) {
				disableIconsBeforeRegister();
				mRegisterIcon.getCheckable().setChecked(true);
				mRegisterIcon.getBadge().setVisibility(View.VISIBLE);
				int l_pendingCount = l_register.getPendingCount();
				mRegisterIcon.getBadge().setText(Integer.toString(l_pendingCount));
			}
		} catch (CoreMissingException e) {
			Log.e(e);
		}

	}

	/**
	 * Reverses disableIconsBeforeRegister. Info, help-request and help icons are enabled only if
	 * drawn, so icons not shown on the bar stay as they were. The badge is hidden and its text
	 * emptied, so a later register starts with no stale count.
	 */
	protected void restoreIconsAfterRegister() {
		refreshClearState();
		enableIcon(mRegisterIcon);
		disableIcon(mCancelRegisterIcon);
		enableIcon(mLockIcon);
		enableIcon(mUnlockIcon);
		enableIcon(mBlankIcon);

		if (mInfoIcon.isDrawn()) {
			enableIcon(mInfoIcon);
		}
		if (mHelpRequests.isDrawn()) {
			enableIcon(mHelpRequests);
		}
		if (mHelpIcon.isDrawn()) {
			enableIcon(mHelpIcon);
		}

		mRegisterIcon.getCheckable().setChecked(false);
		mRegisterIcon.getBadge().setVisibility(View.GONE);
		mRegisterIcon.getBadge().setText("");

	}

	/**
	 * refreshClearState runs first, so clear and print keep following the token even while a
	 * register is running. Only drawn info and help icons are disabled.
	 */
	protected void disableIconsBeforeRegister() {
		refreshClearState();
		disableIcon(mRegisterIcon);
		enableIcon(mCancelRegisterIcon);
		disableIcon(mLockIcon);
		disableIcon(mUnlockIcon);
		disableIcon(mBlankIcon);

		if (mInfoIcon.isDrawn()) {
			disableIcon(mInfoIcon);
		}
		if (mHelpRequests.isDrawn()) {
			disableIcon(mHelpRequests);
		}
		if (mHelpIcon.isDrawn()) {
			disableIcon(mHelpIcon);
		}

	}
	
	/**
	 * Help page name for this screen.
	 */
	@Override
	public String getHelpUrl() {
		return "Student_Register.htm";
	}
}
