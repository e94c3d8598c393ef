/*
 * Exercises the register screen for a signed-in tutor with two connected students. Setup signs in,
 * connects both students, opens the register from the menu and clears CoreMod.SENT so only the
 * test's own traffic is counted. Tests start a register with takeRegister or by hand, feed answers
 * through CoreMod.answerRegister and call settle so the screen catches up. They then read the
 * recorded "update" messages as JSON, the visible texts, the action bar icons found by icon() and
 * each row's status drawable found by flag(). Teardown closes the host.
 */
package com.zalmetix.school.tutor.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.zalmetix.decatur.CoreMod;
import com.zalmetix.library.common.activity.PrintDialogActivity;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.TutorHost;
import com.zalmetix.school.tutor.activity.TutorDialogActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The register (menu item 6): take it, stop it, clear and print the results, leave while it runs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class RegisterTest
{
    private final TutorHost mHost = new TutorHost();
    private Activity mMain;
    private int mAnn;
    private int mBob;

    @Before
    public void setUp()
    {
        // signIn returns the main activity; every screen lookup in these tests goes through it.
        mMain = mHost.signIn("Ann", "Bob");
        mAnn = CoreMod.studentConnect("Ann");
        mBob = CoreMod.studentConnect("Bob");
        mHost.clickText(mMain.getString(R.string.menuRegister));
        // Cleared after setup so sign-in and connection messages are not counted.
        CoreMod.SENT.clear();
    }

    @After
    public void tearDown()
    {
        mHost.close();
    }

    /** Begin Register asks the connected students for the chosen fields; their answers fill the rows. */
    @Test
    public void takeRegisterAsksStudentsAndShowsAnswers() throws Exception
    {
        mHost.clickText(mMain.getString(R.string.beginRegister));
        // Before any field is chosen the header already counts the connected students.
        assertTrue(TutorHost.visibleTexts(mMain).contains("Sending to 2 students"));
        mHost.click(R.id.useClassVal);
        mHost.click(R.id.useField1Val);
        mHost.type(R.id.field1, "House");
        mHost.click(R.id.ok);

        List<Integer> asked = new ArrayList<>();
        for (CoreMod.Sent sent : CoreMod.sent("update"))
        {
            // Each payload is parsed twice: the outer object holds Notification, and its "227"
            // entry is a string that is itself JSON holding Type and the custom field label.
            JSONObject tags = new JSONObject(sent.mData);
            JSONObject register = new JSONObject(tags.getString("227"));
            assertEquals(26, tags.getInt("Notification"));
            assertEquals(1, register.getInt("Type"));
            assertEquals("House", register.getString("CustomField1"));
            asked.add(sent.mSession);
        }
        // The list is not sorted, so students must be asked in the order they connected.
        assertEquals(List.of(mAnn, mBob), asked);

        // Only the first student answers; after settle, the class and custom field values show,
        // that row gets the yes flag and the other keeps the maybe flag.
        CoreMod.answerRegister(mAnn, "{\"Classname\":\"7B\",\"CustomField1\":\"Red\"}");
        mHost.settle();
        List<String> texts = TutorHost.visibleTexts(mMain);
        assertTrue(texts.toString(),
                   texts.containsAll(List.of("1 of 2 students have registered", "Class Name", "House", "7B", "Red")));
        assertEquals(R.drawable.ic_flag_yes, flag("Ann"));
        assertEquals(R.drawable.ic_flag_maybe, flag("Bob"));
    }

    /** End Register withdraws the register from the students still to answer; answers stay. */
    @Test
    public void stopRegisterWithdrawsItFromThoseStillToAnswer() throws Exception
    {
        takeRegister();
        // The view is kept so its enabled state can be read again after the register ends.
        View end = icon(R.string.endRegister);
        assertTrue(end.isEnabled());
        CoreMod.answerRegister(mAnn, "{\"Classname\":\"7B\"}");
        mHost.settle();
        // Cleared so that only the messages sent by End Register are counted below.
        CoreMod.SENT.clear();

        mHost.clickText(mMain.getString(R.string.endRegister));
        mHost.settle();
        // Exactly one update, with Notification 27, goes to the student still to answer; the given
        // answer stays on screen and the other row's flag is removed.
        assertEquals(1, CoreMod.sent("update").size());
        assertEquals(mBob, CoreMod.sent("update").get(0).mSession);
        assertEquals(27, new JSONObject(CoreMod.sent("update").get(0).mData).getInt("Notification"));
        assertFalse(end.isEnabled());
        assertTrue(icon(R.string.beginRegister).isEnabled());
        assertTrue(TutorHost.visibleTexts(mMain).contains("7B"));
        assertEquals(0, flag("Bob"));
    }

    /** Clear, once confirmed, removes the answers and leaves nothing to clear or print. */
    @Test
    public void clearRemovesResultsOnceConfirmed()
    {
        takeRegister();
        CoreMod.answerRegister(mAnn, "{\"Classname\":\"7B\"}");
        mHost.settle();

        // Clear opens a confirmation dialog; clickForResult presses OK and returns its result to
        // the main screen.
        mHost.clickText(mMain.getString(R.string.clear));
        assertTrue(mHost.top() instanceof TutorDialogActivity);
        mHost.clickForResult(R.id.ok);
        mHost.settle();
        assertFalse(TutorHost.visibleTexts(mMain).contains("7B"));
        assertEquals(0, flag("Ann"));
        // With the results gone, Clear and Print are disabled and a new register can begin.
        assertFalse(icon(R.string.clear).isEnabled());
        assertFalse(icon(R.string.print).isEnabled());
        assertTrue(icon(R.string.beginRegister).isEnabled());
    }

    /** Print hands the title and an HTML table of the registered students, escaped, to the print dialog. */
    @Test
    public void printHandsEscapedTableToPrintDialog()
    {
        takeRegister();
        // The class name holds <, & and >, so the table must carry &lt;7B &amp; 7C&gt;; the
        // student with no answer is left out of the table.
        CoreMod.answerRegister(mAnn, "{\"Classname\":\"<7B & 7C>\"}");
        mHost.settle();

        // clickText returns the activity the click opens, here the print dialog, whose intent
        // carries the title and the HTML.
        Activity print = mHost.clickText(mMain.getString(R.string.print));
        assertTrue(print instanceof PrintDialogActivity);
        assertEquals("Student Registration Details", print.getIntent().getStringExtra("title"));
        String html = print.getIntent().getStringExtra("html");
        assertTrue(html, html.contains("<strong>Tutor Name: </strong>Ms Tutor</p>"));
        assertTrue(html, html.contains("<tr><th>Name</th><th>Class Name</th></tr>"
                                       + "<tr><td>Ann</td><td>&lt;7B &amp; 7C&gt;</td></tr></table>"));
        assertFalse(html, html.contains("Bob"));
    }

    /** Leaving the register screen while it runs asks first; OK cancels the register and opens the screen. */
    @Test
    public void leavingWhileRegisterRunsCancelsItOnceConfirmed() throws Exception
    {
        takeRegister();
        CoreMod.SENT.clear();

        // Leaving for the icons screen while the register runs asks for confirmation first.
        mHost.clickText(mMain.getString(R.string.menuIcons));
        assertTrue(mHost.top() instanceof TutorDialogActivity);
        mHost.clickForResult(R.id.ok);
        mHost.settle();
        // Neither student had answered, so OK sends a Notification 27 update to both and the icons
        // screen replaces the register.
        assertEquals(2, CoreMod.sent("update").size());
        for (CoreMod.Sent sent : CoreMod.sent("update"))
        {
            assertEquals(27, new JSONObject(sent.mData).getInt("Notification"));
        }
        assertTrue(TutorHost.visibleTexts(mMain).contains(mMain.getString(R.string.watch)));
        assertFalse(TutorHost.visibleTexts(mMain).contains(mMain.getString(R.string.beginRegister)));
    }

    /** Only connected students are asked; fields and custom labels are needed; none connected, no icon. */
    @Test
    public void formAsksConnectedStudentsForCompleteFields()
    {
        // The second student is disconnected first, so the header names the only connected student
        // and only that student is asked.
        CoreMod.studentDisconnect(mBob);
        mHost.settle();
        mHost.clickText(mMain.getString(R.string.beginRegister));
        assertTrue(TutorHost.visibleTexts(mMain).contains("Sending to Ann"));
        // OK stays disabled until a field is ticked; a ticked custom field with a blank label
        // shows its error and sends nothing.
        assertFalse(mMain.findViewById(R.id.ok).isEnabled());
        mHost.click(R.id.useField2Val);
        assertTrue(mMain.findViewById(R.id.ok).isEnabled());
        mHost.click(R.id.ok);
        assertEquals(View.VISIBLE, mMain.findViewById(R.id.field2CannotBeBlank).getVisibility());
        assertTrue(CoreMod.sent("update").isEmpty());
        mHost.type(R.id.field2, "Pet");
        mHost.click(R.id.ok);
        mHost.settle();
        assertEquals(1, CoreMod.sent("update").size());
        assertEquals(mAnn, CoreMod.sent("update").get(0).mSession);

        CoreMod.studentDisconnect(mAnn);
        // After the last student leaves and 500 ms pass, Begin Register is disabled, and it stays
        // disabled when the screen is left and opened again.
        mHost.pass(500);
        assertFalse(icon(R.string.beginRegister).isEnabled());
        mHost.clickText(mMain.getString(R.string.menuIcons));
        mHost.clickText(mMain.getString(R.string.menuRegister));
        mHost.settle();
        assertFalse(icon(R.string.beginRegister).isEnabled());
    }

    /** Row flags: received, pending while running, failed for a drop-out, who is no longer counted. */
    @Test
    public void rowsShowReceivedPendingAndFailed()
    {
        takeRegister();
        CoreMod.answerRegister(mAnn, "{\"Classname\":\"7B\"}");
        mHost.settle();
        assertEquals(R.drawable.ic_flag_yes, flag("Ann"));
        assertEquals(R.drawable.ic_flag_maybe, flag("Bob"));

        // A drop-out who reconnects keeps the failed flag and is no longer counted, giving 1 of 1;
        // End Register is disabled at that point.
        CoreMod.studentDisconnect(mBob);
        mHost.settle();
        CoreMod.studentConnect("Bob");
        mHost.settle();
        assertEquals(R.drawable.ic_flag_no, flag("Bob"));
        assertTrue(TutorHost.visibleTexts(mMain).contains("1 of 1 students have registered"));
        assertFalse(icon(R.string.endRegister).isEnabled());
    }

    /** Cancelling a confirmation changes nothing; Back, then OK, stops the register and the screen. */
    @Test
    public void confirmationsActOnlyOnOk() throws Exception
    {
        takeRegister();
        CoreMod.answerRegister(mAnn, "{\"Classname\":\"7B\"}");
        mHost.settle();
        CoreMod.SENT.clear();

        mHost.clickText(mMain.getString(R.string.clear));
        // Cancelling both confirmations must keep the results, keep the register running and send
        // nothing.
        mHost.clickForResult(R.id.cancel);
        mHost.clickText(mMain.getString(R.string.menuIcons));
        mHost.clickForResult(R.id.cancel);
        mHost.settle();
        assertTrue(TutorHost.visibleTexts(mMain).containsAll(List.of("7B", "1 of 2 students have registered")));
        assertTrue(icon(R.string.endRegister).isEnabled());
        assertTrue(CoreMod.sent("update").isEmpty());

        // Back also asks for confirmation; OK finishes the main activity and withdraws the
        // register from the student who had not answered.
        mHost.back();
        assertTrue(mHost.top() instanceof TutorDialogActivity);
        mHost.clickForResult(R.id.ok);
        assertTrue(mMain.isFinishing());
        assertEquals(mBob, CoreMod.sent("update").get(0).mSession);
        assertEquals(27, new JSONObject(CoreMod.sent("update").get(0).mData).getInt("Notification"));
    }

    /**
     * Starts a register asking only for the class field, then settles so the sends are recorded
     * before the test goes on.
     */
    private void takeRegister()
    {
        mHost.clickText(mMain.getString(R.string.beginRegister));
        mHost.click(R.id.useClassVal);
        mHost.click(R.id.ok);
        mHost.settle();
    }

    /** The action bar icon labelled with this string. */
    private View icon(int label)
    {
        // findText returns the label's text view; the loop climbs parents until it reaches the
        // view that holds the click listener, which is the icon itself.
        View view = TutorHost.findText(mMain.getWindow().getDecorView(), mMain.getString(label));
        while (!view.hasOnClickListeners())
        {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The register flag shown on the student's row, 0 for none. */
    private int flag(String student)
    {
        // The status image is found as a sibling of the name within the same row parent.
        View name = TutorHost.findText(mMain.findViewById(R.id.gridView), student);
        ImageView status = ((View) name.getParent()).findViewById(R.id.student_register_status);
        // Robolectric's shadow gives the resource id the drawable was loaded from, so it can be
        // compared with R.drawable constants.
        return status.getDrawable() == null ? 0 : shadowOf(status.getDrawable()).getCreatedFromResId();
    }
}
