/*
 * Drives the tutor's question wizard through a QandAHost on a landscape screen: each test picks a
 * question type with askType, steps through with the ask button, then checks the visible texts,
 * the team rows and what the core module recorded. Setup opens the Q&A screen for four students,
 * connects each through CoreMod.studentConnect, keeps their session ids in mSessions and takes the
 * service's QandASession. The test reads that session object afterwards to see what the wizard
 * wrote. CoreMod.SENT is cleared last in setup, so only messages caused by the test itself are
 * counted, and teardown stops the service and pumps the host so no service is left running.
 */
package com.zalmetix.school.tutor.qanda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalmetix.decatur.CoreMod;
import com.zalmetix.decatur.object.CoreGroup;
import com.zalmetix.decatur.object.CoreList;
import com.zalmetix.decatur.object.CoreTeam;
import com.zalmetix.decatur.object.QandASession;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.TutorHost;
import com.zalmetix.school.tutor.activity.TutorDialogActivity;
import com.zalmetix.school.tutor.adapter.clients.StudentAdapter;
import com.zalmetix.school.tutor.service.NativeService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The question wizard, team colours, hand-made teams and the Q&A options. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land")
public class QandAWizardTest
{
    private final QandAHost host = new QandAHost();
    /**
     * Session ids in connection order; asksAQuestionThroughTheSteps compares this list with the
     * sorted result of sessions(), so it holds only while ids come back ascending.
     */
    private final List<Integer> mSessions = new ArrayList<>();
    private QandASession mQandA;

    @Before
    public void openQandA() throws Exception
    {
        host.openQandA("Ann", "Bob", "Cy", "Di");
        for (String name : new String[] { "Ann", "Bob", "Cy", "Di" })
        {
            mSessions.add(CoreMod.studentConnect(name));
        }
        // Taken after the students connect, and kept so tests can read the status, options and
        // team list the wizard stores on it.
        mQandA = NativeService.getInstance().getQandASession();
        // Cleared after connecting so connection traffic is not counted;
        // enterAnswerQuestionNeedsTheAnswer relies on it being empty.
        CoreMod.SENT.clear();
    }

    @After
    public void stopService()
    {
        host.service().stopSelf();
        host.pump();
    }

    /**
     * Gathers the session id of every recorded message of this kind and sorts them ascending
     * (sort(null) uses natural order), so comparisons do not depend on send order: messages to
     * sessions 3 then 1 give [1, 3].
     */
    private static List<Integer> sessions(String kind)
    {
        List<Integer> sessions = new ArrayList<>();
        for (CoreMod.Sent sent : CoreMod.sent(kind))
        {
            sessions.add(sent.mSession);
        }
        sessions.sort(null);
        return sessions;
    }

    private List<String> texts()
    {
        return TutorHost.visibleTexts(host.top());
    }

    private int colour(View row, int id)
    {
        // Assumes the background is a plain ColorDrawable; any other drawable would make the cast
        // throw.
        return ((ColorDrawable) row.findViewById(id).getBackground()).getColor();
    }

    private View row(int index)
    {
        // getChildAt works on laid-out child views, so only rows currently drawn in the team list
        // can be reached.
        return ((ListView) host.top().findViewById(R.id.teamList)).getChildAt(index);
    }

    /** Ask Question, first to answer, past the options, Ask: every student gets the question. */
    @Test
    public void asksAQuestionThroughTheSteps()
    {
        host.askType(R.id.firstToAnswer);
        // The first click leaves the type step for the options step, which names the chosen type;
        // the second click actually asks.
        host.click(R.id.ask);
        assertTrue(texts().toString(), texts().contains("First to answer"));
        host.click(R.id.ask);

        // Every connected student must get exactly one question message.
        assertEquals(mSessions, sessions("question"));
        assertTrue(texts().toString(), texts().contains("Round 1"));
    }

    /** Pot luck: candidates show by name, then the picks are told and selected on the grid. */
    @Test
    public void potLuckPicksAndSelectsStudents()
    {
        host.askType(R.id.potLuck);
        host.type(R.id.randomSelectCount, "2");
        host.click(R.id.ask);
        // After 300 ms the draw is still cycling, so one candidate's name is on screen; 2500 ms
        // later it has finished.
        host.waitMs(300);
        String candidate = ((TextView) host.top().findViewById(R.id.randomSelectStudentName)).getText().toString();
        assertTrue(candidate, Arrays.asList("Ann", "Bob", "Cy", "Di").contains(candidate));

        host.waitMs(2500);
        List<Integer> picked = new ArrayList<>();
        for (CoreMod.Sent sent : CoreMod.sent("update"))
        {
            // A pick is recognised by an update whose payload contains "331" set to true; with a
            // count of 2, exactly two sessions must have one.
            if (sent.mData.contains("\"331\":true"))
            {
                picked.add(sent.mSession);
            }
        }
        assertEquals(2, picked.size());
        // Once picks are made the candidate name view is gone, the two picks are selected on the
        // grid, and pot luck sends no question message.
        assertNull(host.top().findViewById(R.id.randomSelectStudentName));
        StudentAdapter grid = (StudentAdapter) ((GridView) host.top().findViewById(R.id.gridView)).getAdapter();
        assertEquals(2, grid.getSelectedTokens().size());
        assertTrue(sessions("question").isEmpty());
    }

    /** The back arrow and Back walk back the chosen type's steps, then leave. */
    @Test
    public void backWalksBackTheSteps()
    {
        host.askType(R.id.enterAnswer);
        // The back arrow returns to the type step with the earlier choice still checked; host.back
        // then leaves the wizard for the main screen.
        host.click(R.id.back);
        assertTrue(((RadioButton) host.top().findViewById(R.id.enterAnswer)).isChecked());
        host.back();
        assertNull(host.top().findViewById(R.id.questionType));
        assertTrue(texts().toString(), texts().contains("Ask Question"));
    }

    /** An enter-the-answer question is not asked while the answer is empty. */
    @Test
    public void enterAnswerQuestionNeedsTheAnswer()
    {
        host.askType(R.id.enterAnswer);
        host.click(R.id.ask);
        // Whitespace only counts as empty, so the second click stays on the answer step, shows the
        // validation view, sends nothing and leaves the status at 0.
        host.type(R.id.answer, "  ");
        host.click(R.id.ask);

        assertEquals(View.VISIBLE, host.top().findViewById(R.id.answerValidation).getVisibility());
        assertTrue(CoreMod.SENT.isEmpty());
        assertEquals(0, mQandA.getQandAStatus());
    }

    /** A team's swatch opens the colour dialog; the colour picked there goes to that team. */
    @Test
    public void colourPickedInTheDialogGoesToTheTeam() throws Exception
    {
        host.askType(R.id.teamFirstToAnswer);
        host.click(R.id.ask);
        // The swatch on the second team row opens the colour dialog, which pump returns as the new
        // top activity.
        row(1).findViewById(R.id.teamColour).performClick();
        Activity dialog = host.pump();
        assertTrue(dialog instanceof TutorDialogActivity);
        // The swatch colour is read from the dialog before closing it, because the dialog's views
        // are gone afterwards.
        int picked = colour(dialog.getWindow().getDecorView(), R.id.z5);
        host.closeDialog(R.id.z5);

        // The row takes the colour at once, keeps it past the next step, and the core team at
        // index 1 stores it.
        assertEquals(picked, colour(row(1), R.id.teamColour));
        host.click(R.id.ask);
        assertEquals(picked, colour(row(1), R.id.teamColour));
        CoreList teams = mQandA.getTeamList();
        assertEquals(picked, new CoreTeam(mQandA, teams.getTokenAtIndex(1)).getColour());
    }

    /** Back out of the dialog keeps the colour; on the team summary a pick recolours the core's team. */
    @Test
    public void dialogLeftByBackKeepsTheColour() throws Exception
    {
        host.askType(R.id.teamFirstToAnswer);
        host.click(R.id.ask);
        int before = colour(row(0), R.id.teamColour);
        row(0).findViewById(R.id.teamColour).performClick();
        host.pump();
        // Closing with 0 instead of a swatch id backs out of the dialog, so the row keeps its
        // earlier colour.
        host.closeDialog(0);
        assertEquals(before, colour(row(0), R.id.teamColour));

        // After this click the team summary shows; a pick made there is written straight to the
        // core's team at index 0.
        host.click(R.id.ask);
        row(0).findViewById(R.id.teamColour).performClick();
        int picked = colour(host.pump().getWindow().getDecorView(), R.id.z12);
        host.closeDialog(R.id.z12);
        assertEquals(picked, new CoreTeam(mQandA, mQandA.getTeamList().getTokenAtIndex(0)).getColour());
        assertEquals(picked, colour(row(0), R.id.teamColour));
    }

    /** Teams added, renamed and deleted by hand become the question's teams, each with its colour. */
    @Test
    public void handMadeTeamsBecomeTheQuestionsTeams() throws Exception
    {
        host.askType(R.id.teamEnterAnswer);
        host.click(R.id.ask);
        // Two teams exist by default, so the added team is row 2 and is renamed there.
        host.click(R.id.addTeam);
        ((TextView) row(2).findViewById(R.id.teamName)).setText("Owls");
        // Colours are captured before row 0 is deleted, because deletion shifts the later rows up
        // one place.
        int second = colour(row(1), R.id.teamColour);
        int third = colour(row(2), R.id.teamColour);
        row(0).findViewById(R.id.teamDelete).performClick();
        host.pump();
        host.click(R.id.ask);

        assertTrue(texts().toString(), texts().containsAll(Arrays.asList("Team 2", "2", "Owls")));
        CoreList teams = mQandA.getTeamList();
        // After the deletion the old second team sits at index 0 and the renamed team at index 1;
        // four students over two teams give each two members.
        assertEquals(2, teams.getCount());
        CoreTeam owls = new CoreTeam(mQandA, teams.getTokenAtIndex(1));
        assertEquals("Owls", owls.getName());
        assertEquals(2, owls.getMemberCount());
        assertEquals(second, new CoreTeam(mQandA, teams.getTokenAtIndex(0)).getColour());
        assertEquals(third, owls.getColour());
        // Going back from the summary keeps the hand-made teams on the team step.
        host.back();
        assertTrue(texts().toString(), texts().containsAll(Arrays.asList("Team 2", "Owls")));
    }

    /** Group mode: the room's groups become the teams, listed read-only (no colour dialog, no delete). */
    @Test
    public void roomGroupsBecomeTheTeams() throws Exception
    {
        CoreMod core = NativeService.getInstance().getCoreMod();
        int room = NativeService.getRoom().getToken();
        // The first group gets the first two students and the second group the third; the fourth
        // joins neither, so the summary shows counts 2 and 1.
        CoreGroup.addGroup(mQandA, room, "Reds").setClients(Arrays.asList(core.getNodeForSession(mSessions.get(0)), core.getNodeForSession(mSessions.get(1))));
        CoreGroup.addGroup(mQandA, room, "Blues").setClients(Arrays.asList(core.getNodeForSession(mSessions.get(2))));
        host.askType(R.id.teamFirstToAnswer);
        host.click(R.id.ask);
        host.click(R.id.roomGroups);
        // In group mode the swatch and delete buttons do nothing, so pump leaves no colour dialog
        // on top.
        row(0).findViewById(R.id.teamColour).performClick();
        row(0).findViewById(R.id.teamDelete).performClick();
        assertFalse(host.pump() instanceof TutorDialogActivity);
        host.click(R.id.ask);

        assertTrue(texts().toString(), texts().containsAll(Arrays.asList("Reds", "2", "Blues", "1")));
        assertEquals(2, mQandA.getTeamList().getCount());
    }

    /** Fewer than two teams, or a blank name, keep the tutor on the team step. */
    @Test
    public void teamStepNeedsTwoNamedTeams()
    {
        host.askType(R.id.teamFirstToAnswer);
        host.click(R.id.ask);
        // Deleting one of the two default teams leaves one, which the team step refuses.
        row(0).findViewById(R.id.teamDelete).performClick();
        host.click(R.id.ask);
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.teamValidation).getVisibility());

        host.click(R.id.addTeam);
        ((TextView) row(1).findViewById(R.id.teamName)).setText(" ");
        host.click(R.id.ask);
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.teamValidation).getVisibility());
        assertNull(mQandA.getTeamList());
    }

    /** Unticking tutor sound turns the tutor's sounds off at once; Save keeps the volume. */
    @Test
    public void optionsSetTutorSoundAndVolume() throws Exception
    {
        host.tap("Options");
        // The tick takes effect immediately, before Save.
        host.click(R.id.tutorSound);
        assertFalse(mQandA.getTutorSoundEnabled());
        ((SeekBar) host.top().findViewById(R.id.tutorSoundProgressBar)).setProgress(30);
        host.click(R.id.save);

        assertNull(host.top().findViewById(R.id.save));
        // Save closes the options screen and stores the seek bar's 30 under key "VOLUME" in the
        // private preferences file of the same name.
        assertEquals(30, host.top().getSharedPreferences("VOLUME", Context.MODE_PRIVATE).getInt("VOLUME", 0));
    }

    /** A results count below 1 becomes 1; the round options are locked while a Q&A runs. */
    @Test
    public void optionsKeepCountAboveZeroAndLockDuringQandA() throws Exception
    {
        host.tap("Options");
        // A count of 0 is raised to 1 when saved.
        host.type(R.id.numberOfResultsToDisplay, "0");
        host.click(R.id.save);
        assertEquals(1, mQandA.getPlacedStudentCount());

        host.askType(R.id.firstToAnswer);
        // Two clicks ask the question, so a round is running when the options are opened again:
        // reward options are locked while tutor sound stays editable.
        host.click(R.id.ask);
        host.click(R.id.ask);
        host.tap("Options");
        assertFalse(host.top().findViewById(R.id.studentGetsReward).isEnabled());
        assertTrue(host.top().findViewById(R.id.tutorSound).isEnabled());
    }
}
