/*
 * Robolectric tests of a running Q&A round with students Ann, Bob and Cy. Setup opens the Q&A
 * screen, keeps each student's session number from CoreMod.studentConnect, and clears
 * CoreMod.SENT, so CoreMod.sent(...) counts only what the test body sends. Students answer through
 * CoreMod.answerQandA; the tests then check tile badges, marking controls, button enablement,
 * timers and visible texts. After each test the service is stopped.
 */
package com.zalmetix.school.tutor.qanda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.zalmetix.decatur.CoreMod;
import com.zalmetix.decatur.object.Client;
import com.zalmetix.decatur.object.CoreList;
import com.zalmetix.decatur.object.CoreTeam;
import com.zalmetix.decatur.object.QandASession;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.TutorHost;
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

/** A Q&A under way: bounce, next round, following and marking the answers, ending it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class QandARoundTest
{
    /**
     * A field initializer, so JUnit's new instance for each test gives a new host.
     */
    private final QandAHost host = new QandAHost();
    private int mAnn;
    private int mBob;
    private int mCy;
    private QandASession mQandA;

    @Before
    public void openQandA() throws Exception
    {
        host.openQandA("Ann", "Bob", "Cy");
        // These session numbers are what answer() uses and what the reward check compares with
        // mSession.
        mAnn = CoreMod.studentConnect("Ann");
        mBob = CoreMod.studentConnect("Bob");
        mCy = CoreMod.studentConnect("Cy");
        mQandA = NativeService.getInstance().getQandASession();
        // Cleared last, so nothing sent while signing in and opening the screen is counted.
        CoreMod.SENT.clear();
    }

    @After
    public void stopService()
    {
        host.service().stopSelf();
        // The pump lets the stop run before the next test starts.
        host.pump();
    }

    private void askFirstToAnswer()
    {
        host.askType(R.id.firstToAnswer);
        // askType does the first step; these two clicks on ask do the rest and put the question.
        host.click(R.id.ask);
        host.click(R.id.ask);
    }

    private void answer(int session, String text)
    {
        // The answer must be accepted; refused answers are checked straight on answerQandA
        // instead.
        assertTrue(CoreMod.answerQandA(session, text));
        host.pump();
    }

    private View tile(String name)
    {
        GridView grid = host.top().findViewById(R.id.gridView);
        // Only laid-out children are searched, so a tile scrolled off screen throws.
        for (int i = 0; i < grid.getChildCount(); i++)
        {
            if (((TextView) grid.getChildAt(i).findViewById(R.id.text)).getText().toString().equals(name))
            {
                return grid.getChildAt(i);
            }
        }
        throw new IllegalStateException("No tile " + name);
    }

    private String state(String name)
    {
        TextView state = tile(name).findViewById(R.id.qandaState);
        // A hidden badge reads as "", the same as an empty one.
        return state.isShown() ? state.getText().toString() : "";
    }

    private List<String> gridNames() throws Exception
    {
        GridView grid = host.top().findViewById(R.id.gridView);
        List<String> names = new ArrayList<>();
        // Reads the adapter rather than the children, so every student counts, not only those laid
        // out.
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
        {
            names.add(((Client) grid.getAdapter().getItem(i)).getName());
        }
        // Sorted in natural order so the comparison ignores grid order.
        names.sort(null);
        return names;
    }

    private boolean enabled(int id)
    {
        return host.top().findViewById(id).isEnabled();
    }

    private List<String> texts()
    {
        return TutorHost.visibleTexts(host.top());
    }

    /** Bounce passes the question from the first who buzzed to the next. */
    @Test
    public void bouncePassesTheQuestionOn()
    {
        askFirstToAnswer();
        // Bob answers first and Ann second, so there is a next responder to bounce to.
        answer(mBob, "");
        answer(mAnn, "");
        host.click(R.id.bounce);

        assertEquals(1, CoreMod.sent("bounce").size());
        assertFalse(enabled(R.id.bounce));
    }

    /** Bounce waits for a second answer; with automatic bouncing a wrong mark bounces by itself. */
    @Test
    public void bounceNeedsANextResponder()
    {
        host.askType(R.id.firstToAnswer);
        // Automatic bouncing is switched on during setup, before the question is put.
        host.click(R.id.autoBounce);
        host.click(R.id.ask);
        host.click(R.id.ask);
        assertFalse(enabled(R.id.bounce));
        answer(mBob, "");
        assertFalse(enabled(R.id.bounce));
        answer(mAnn, "");
        // Bounce turns on only once a second student has answered.
        assertTrue(enabled(R.id.bounce));

        // Marking the first responder wrong is enough for the bounce to go out with no click on
        // bounce.
        tile("Bob").findViewById(R.id.markIncorrect).performClick();
        host.pump();
        assertEquals(1, CoreMod.sent("bounce").size());
        assertFalse(enabled(R.id.bounce));
    }

    /** Next round closes the round; the ready step shows round 2 and Ask puts the question again. */
    @Test
    public void nextRoundAsksAgain()
    {
        askFirstToAnswer();
        answer(mAnn, "");
        host.click(R.id.nextRound);
        // The heading holds title and round on two lines; on failure the message lists the visible
        // texts.
        assertTrue(texts().toString(), texts().contains("First to answer\nRound 2"));
        host.click(R.id.ask);

        assertEquals(1, CoreMod.sent("nextRound").size());
        // Six is two asks to three students, matching the three sent in the timer test.
        assertEquals(6, CoreMod.sent("question").size());
        assertTrue(texts().contains("Round 2"));
        // Ann's order badge from round 1 is cleared.
        assertEquals("", state("Ann"));
        assertFalse(QandAHost.find(host.top().getWindow().getDecorView(), "Help Requests").isActivated());
    }

    /** Next round waits for the thinking time; an enter-answer round asks for its new answer. */
    @Test
    public void nextRoundWaitsForTheQuestion()
    {
        host.askType(R.id.enterAnswer);
        host.click(R.id.thinkingTime);
        host.click(R.id.ask);
        host.type(R.id.answer, "4");
        host.click(R.id.ask);
        // Next round stays off while the thinking time runs.
        assertFalse(enabled(R.id.nextRound));
        // 10100 ms passes as 202 steps of 50 ms.
        host.waitMs(10100);
        assertTrue(enabled(R.id.nextRound));

        host.click(R.id.nextRound);
        assertEquals("Round 2", ((TextView) host.top().findViewById(R.id.heading)).getText().toString());
        // The answer field shows again for round 2.
        assertTrue(host.top().findViewById(R.id.answer).isShown());
    }

    /** Answers show on the students' tiles in the order they came; the tutor marks the first right. */
    @Test
    public void answersShowAndAreMarked()
    {
        askFirstToAnswer();
        answer(mBob, "");
        answer(mAnn, "");
        // Badges give answer order: Bob first, Ann second, none for Cy.
        assertEquals("1", state("Bob"));
        assertEquals("2", state("Ann"));
        assertEquals("", state("Cy"));

        tile("Bob").findViewById(R.id.markCorrect).performClick();
        host.pump();
        // The mark sent for Bob carries "true".
        assertEquals("true", CoreMod.sent("mark").get(0).mData);
        assertEquals(mBob, CoreMod.sent("reward").get(0).mSession);
        // Marking controls move from the marked tile to the next responder.
        assertFalse(tile("Bob").findViewById(R.id.marking).isShown());
        assertTrue(tile("Ann").findViewById(R.id.marking).isShown());
    }

    /** Timers: thinking time counts up and keeps answers out; the answer limit counts down until all have answered. */
    @Test
    public void timersCountThinkingAndAnswerTime()
    {
        host.askType(R.id.firstToAnswer);
        host.click(R.id.thinkingTime);
        host.click(R.id.answerTime);
        host.click(R.id.ask);
        host.click(R.id.ask);
        View window = host.top().findViewById(R.id.positionalView);
        TextView timer = host.top().findViewById(R.id.timer);
        // During the thinking time an answer is refused.
        assertFalse(CoreMod.answerQandA(mAnn, ""));
        host.waitMs(2000);
        assertTrue(window.isShown());
        // The thinking timer counts up, reading 2 after 2000 ms.
        assertEquals("2", timer.getText().toString());

        host.waitMs(9000);
        // After 11 s in all the question has gone to all three students.
        assertEquals(3, CoreMod.sent("question").size());
        int left = Integer.parseInt(timer.getText().toString());
        // The answer limit now counts down, so the timer shows between 21 and 29.
        assertTrue(left > 20 && left < 30);
        answer(mAnn, "");
        answer(mBob, "");
        answer(mCy, "");
        // The timer window goes once all three have answered.
        assertFalse(window.isShown());
    }

    /** Team tabs: a right answer scores for the team; a team's tab shows only its members. */
    @Test
    public void teamTabsShowTeamsAndTheirScore() throws Exception
    {
        host.askType(R.id.teamEnterAnswer);
        host.click(R.id.ask);
        host.click(R.id.ask);
        host.click(R.id.ask);
        host.type(R.id.answer, "4");
        host.click(R.id.ask);
        // Ann's answer has a leading space and Bob's is 5, so they differ from the typed answer 4
        // in different ways.
        answer(mAnn, " 4");
        answer(mBob, "5");
        assertTrue(texts().toString(), texts().containsAll(Arrays.asList("Team 1", "Team 2", "x1")));

        host.tap("Team 2");
        List<String> members = new ArrayList<>();
        // The team at index 1 of the session's team list is taken as the one under the Team 2 tab.
        CoreList clients = new CoreTeam(mQandA, mQandA.getTeamList().getTokenAtIndex(1)).getClientList();
        for (int i = 0; i < clients.getCount(); i++)
        {
            members.add(new Client(NativeService.getInstance(), clients.getTokenAtIndex(i)).getName());
        }
        members.sort(null);
        assertEquals(members, gridNames());
    }

    /** End Q&A ends it: the round title and team tabs go, the round buttons dim, answers are refused. */
    @Test
    public void endQandAEndsTheSession() throws Exception
    {
        host.askType(R.id.teamFirstToAnswer);
        host.click(R.id.ask);
        host.click(R.id.ask);
        host.click(R.id.ask);
        host.click(R.id.ask);
        answer(mAnn, "");
        // The Team 1 tab is selected when Q&A is ended.
        host.tap("Team 1");
        host.tap("End Q&A");

        assertEquals(1, CoreMod.sent("qandaEnd").size());
        assertFalse(texts().contains("Round 1"));
        assertFalse(texts().contains("Team 1"));
        assertFalse(enabled(R.id.nextRound));
        assertFalse(enabled(R.id.bounce));
        // After the end the grid shows all three students again, not one team.
        assertEquals(Arrays.asList("Ann", "Bob", "Cy"), gridNames());
        assertFalse(CoreMod.answerQandA(mBob, ""));
    }
}
