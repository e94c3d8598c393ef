/*
 * Drives the tutor's chat screen end to end under Robolectric. Each test signs in two students,
 * connects both and opens menu item 5, then acts through the views and through CoreMod's static
 * student calls. It checks what CoreMod recorded in SENT and which texts the activity shows. Every
 * helper pumps the host after acting, so queued work has run before an assertion. shown() also
 * advances the main looper 100 ms, and sent() reads only the newest record of a kind.
 */
package com.zalmetix.school.tutor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;

import com.zalmetix.decatur.CoreMod;
import com.zalmetix.decatur.object.Chat;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.TutorHost;
import com.zalmetix.school.tutor.service.NativeService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatTest
{
    private TutorHost mHost;
    private Activity  mMain;
    /**
     * Tokens returned by studentConnect; sent records begin with them, so the expected strings are
     * built from these values.
     */
    private int       mAnn;
    private int       mBob;

    @Before
    public void setUp()
    {
        mHost = new TutorHost();
        mMain = mHost.signIn("Ann", "Bob");
        mAnn = CoreMod.studentConnect("Ann");
        mBob = CoreMod.studentConnect("Bob");
        // Cleared after connecting so that only each test's own actions are recorded;
        // chatNeedsOneConnectedStudent depends on SENT starting empty.
        CoreMod.SENT.clear();
        mMain.findViewById(R.id.leftMenu).findViewWithTag(5).performClick();
        // Pumped so the chat screen opened by the menu click is in place before any test begins.
        mHost.pump();
    }

    @After
    public void tearDown()
    {
        // Stopping the service and pumping lets it finish shutting down before the next test
        // builds a new host.
        mHost.service().stopSelf();
        mHost.pump();
    }

    private void pick(int position)
    {
        GridView grid = mMain.findViewById(R.id.gridView);
        // Builds a fresh item view for the position and passes the position as both position and
        // id, so picking goes through the grid's item-click path rather than a real touch.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        mHost.pump();
    }

    private void startChatWithAnn()
    {
        // Ann is at position 0 and Bob at 1 in these tests.
        pick(0);
        mHost.click(R.id.createChat);
    }

    private void send(String text)
    {
        mHost.type(R.id.chatBox, text);
        // Send is triggered by dispatching a bare ACTION_UP touch at 0,0 with zero times, not by
        // performClick.
        mMain.findViewById(R.id.send).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        mHost.pump();
    }

    private List<String> shown()
    {
        mHost.pump();
        // Moves the main looper clock on 100 ms so posts delayed by up to that long have run
        // before the texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return TutorHost.visibleTexts(mMain);
    }

    private boolean chatting()
    {
        // A non-empty chat map on the service means at least one chat is still open.
        return !((NativeService) mHost.service()).getChats().isEmpty();
    }

    private String sent(String kind)
    {
        List<CoreMod.Sent> sent = CoreMod.sent(kind);
        // Formats the newest record as session, a space, then data. For example, an eject to Ann
        // with empty data reads as her token followed by one space, which is what the leave tests
        // compare against.
        return sent.isEmpty() ? null : sent.get(sent.size() - 1).mSession + " " + sent.get(sent.size() - 1).mData;
    }

    /** Menu item 5 opens the chat screen asking for a student; tapping Ann's tile offers a chat with her. */
    @Test
    public void chatScreenOpensAndPicksStudent()
    {
        assertTrue(shown().contains("Select a student"));
        assertTrue(mMain.findViewById(R.id.leftMenu).findViewWithTag(5).isActivated());
        pick(0);
        List<String> texts = shown();
        assertFalse(texts.contains("Select a student"));
        assertTrue(texts.contains("Start chat"));
    }

    /** Start chat invites the picked student and shows the start and her joining. */
    @Test
    public void startChatInvitesStudent()
    {
        startChatWithAnn();
        // The invite goes to Ann's session carrying the text "Chat with Tutor".
        assertEquals(mAnn + " Chat with Tutor", sent("chatInvite"));
        List<String> texts = shown();
        assertTrue(texts.contains("Ann has joined"));
        assertFalse(texts.contains("Start chat"));
    }

    /** A line sent with Send reaches the student and shows; her reply shows below it. */
    @Test
    public void lineReachesStudentAndReplyShows()
    {
        startChatWithAnn();
        send("Hello Ann");
        assertEquals(mAnn + " Hello Ann", sent("chat"));
        // Sending a line also empties the input box.
        assertEquals("", ((EditText) mMain.findViewById(R.id.chatBox)).getText().toString());
        CoreMod.studentChat(mAnn, "Hi Miss");
        List<String> texts = shown();
        // The order in visibleTexts follows the screen, so the reply must come after the sent
        // line.
        assertTrue(texts.indexOf("Hello Ann") < texts.indexOf("Hi Miss"));
    }

    /** Leaving ejects the student and ends the chat, offering a new one, even when a listener lets go of the chat as it ends. */
    @Test
    public void leaveEndsChat()
    {
        startChatWithAnn();
        ((NativeService) mHost.service()).getChats().values().iterator().next().addListener(new Chat.ChatListenable()
        {
            @Override
            public void onDisconnected(Chat pChat)
            {
                // The listener removes itself inside the disconnect callback, while the chat is
                // still notifying its listeners; leaving must still complete.
                pChat.removeListener(this);
            }
        });
        mHost.click(R.id.leaveChat);
        assertEquals(mAnn + " ", sent("chatEject"));
        assertFalse(chatting());
        assertTrue(shown().contains("Start chat"));
    }

    /** A chat Bob starts is accepted and shows when he is picked; the reply and leaving reach him. */
    @Test
    public void chatStudentStartsIsAccepted()
    {
        CoreMod.studentChat(mBob, "Help me");
        mHost.pump();
        // Bob's chat is accepted as soon as his line arrives, before the tutor picks him.
        assertEquals(mBob + " ", sent("chatAccept"));
        pick(1);
        assertTrue(shown().contains("Help me"));
        send("Yes Bob");
        assertEquals(mBob + " Yes Bob", sent("chat"));
        mHost.click(R.id.leaveChat);
        assertEquals(mBob + " ", sent("chatEject"));
        assertFalse(chatting());
        assertTrue(shown().contains("Start chat"));
    }

    /** An empty line is sent neither by the keyboard nor by the Send button. */
    @Test
    public void emptyLineIsNotSent()
    {
        // The keyboard's Send action and the Send button are both tried on an empty box.
        startChatWithAnn();
        mHost.type(R.id.chatBox, "");
        ((EditText) mMain.findViewById(R.id.chatBox)).onEditorAction(EditorInfo.IME_ACTION_SEND);
        send("");
        assertTrue(CoreMod.sent("chat").isEmpty());
    }

    /** Without exactly one connected student picked no chat starts, and leaving without a chat does nothing. */
    @Test
    public void chatNeedsOneConnectedStudent()
    {
        // With no student picked, create and leave record nothing at all.
        mHost.click(R.id.createChat);
        mHost.click(R.id.leaveChat);
        assertTrue(CoreMod.SENT.isEmpty());
        CoreMod.studentDisconnect(mBob);
        mHost.pump();
        // Bob is disconnected, so picking him leaves the prompt showing.
        pick(1);
        assertTrue(shown().contains("Select a student"));
        pick(0);
        assertFalse(shown().contains("Select a student"));
        GridView grid = mMain.findViewById(R.id.gridView);
        // A long press on Bob's tile adds him to Ann, making two picked, and the prompt returns.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(1, null, grid), 1, 1);
        assertTrue(shown().contains("Select a student"));
    }

    /** A student disconnecting ends the chat, whether the tutor or the student started it. */
    @Test
    public void studentDisconnectingEndsChat()
    {
        startChatWithAnn();
        CoreMod.studentChat(mBob, "Help me");
        mHost.pump();
        // Two chats run at once, one started by the tutor and one by Bob.
        assertEquals(2, ((NativeService) mHost.service()).getChats().size());
        CoreMod.studentDisconnect(mAnn);
        CoreMod.studentDisconnect(mBob);
        mHost.pump();
        assertFalse(chatting());
        assertTrue(shown().contains("Select a student"));
    }
}
