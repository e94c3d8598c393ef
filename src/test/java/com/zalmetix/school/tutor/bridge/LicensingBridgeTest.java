/*
 * Exercises the JavaScript bridge that the licensing activity registers on its WebView as
 * CoreModInterface. Its methods are called directly, the way the page's script calls them, against
 * a signed-in service with one connected student. Scripts the bridge sends back to the page are
 * caught by a WebView shadow that records every loaded URL. scripts() pumps the app and drains
 * that record, so a test sees only what its own calls produced. What reaches students is checked
 * through CoreMod's record of sent items, and each test stops the service afterwards so the next
 * one starts fresh.
 */
package com.zalmetix.school.tutor.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.zalmetix.decatur.CoreMod;
import com.zalmetix.decatur.object.CoreLicenseManual;
import com.zalmetix.decatur.object.CoreModInterface;
import com.zalmetix.library.clientviewer.activity.BasicSurfaceViewActivity;
import com.zalmetix.library.clientviewer.activity.TutorSurfaceViewActivity;
import com.zalmetix.library.clientviewer.util.BundleUtils;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.TutorHost;
import com.zalmetix.school.tutor.activity.JavascriptLicensingActivity;
import com.zalmetix.school.tutor.service.NativeService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The licensing page's calls into the bridge its activity binds, made as the page's script makes them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LicensingBridgeTest.RecordingWebView.class)
public class LicensingBridgeTest
{
    /** Keeps every URL a WebView loads; Robolectric's own shadow keeps only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView
    {
        /**
         * Static, so the shadow that Robolectric creates for the WebView and the test code share
         * one list; setUp clears it and scripts() drains it.
         */
        static final List<String> sUrls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url)
        {
            sUrls.add(url);
            // Calling the superclass keeps Robolectric's own last-URL tracking, which
            // bootsSharedCoreAndRestarts reads through getLastLoadedUrl.
            super.loadUrl(url);
        }
    }

    private TutorHost mHost;
    private Activity mActivity;
    private WebView mWebView;
    /**
     * The object the page calls, obtained from the WebView itself so the tests use the same
     * instance the page would.
     */
    private CoreModInterface mBridge;
    private int mSession;
    /**
     * The core node behind the connected student's session, found through the bridge and used by
     * the tag, list, group and query tests.
     */
    private int mNode;

    @Before
    public void setUp()
    {
        // Cleared before signing in, so anything sign-in sends stays recorded; signsTutorInAndOut
        // reads the last signIn item for that reason.
        CoreMod.SENT.clear();
        mHost = new TutorHost();
        mHost.signIn("Ann");
        mSession = CoreMod.studentConnect("Ann");
        // setup drives the activity through create, start and resume, which loads the page and
        // registers the bridge.
        mActivity = Robolectric.buildActivity(JavascriptLicensingActivity.class).setup().get();
        // The WebView is the first child of the content frame, and the bridge is fetched from its
        // shadow by the interface name the page uses.
        mWebView = (WebView) ((ViewGroup) mActivity.findViewById(android.R.id.content)).getChildAt(0);
        mBridge = (CoreModInterface) shadowOf(mWebView).getJavascriptInterface("CoreModInterface");
        mNode = mBridge.getNodeForSession(mSession);
        // Cleared after setup, so the page's own initial load never counts as a script in a test.
        RecordingWebView.sUrls.clear();
    }

    /** Stops the service as the app does, so the next test starts its own. */
    @After
    public void tearDown()
    {
        // The empty callback ignores when stopping completes; the pump after it lets the stop run
        // before the next test builds its own service.
        NativeService.stopService(() -> { });
        mHost.pump();
    }

    /** Lets the app, the core and the bridge's handler run for a while; returns the scripts the bridge sent the page meanwhile. */
    private List<String> scripts()
    {
        // A fixed ten rounds gives chained handler posts time to reach the page. A script posted
        // later stays recorded and shows up in the next call instead.
        for (int i = 0; i < 10; i++)
        {
            mHost.pump();
        }
        // The record is copied before clearing, so the returned list is not emptied with it.
        List<String> scripts = new ArrayList<>(RecordingWebView.sUrls);
        RecordingWebView.sUrls.clear();
        return scripts;
    }

    private static String onNotification(int token, int notification, int error, int context, int extra)
    {
        // Builds the exact URL the bridge loads for a notification: onNotification(1, 2, 3, 4, 5)
        // gives the CoreAPI.onNotification call with those five numbers in that order.
        return "javascript:CoreAPI.onNotification(" + token + ", " + notification + ", " + error + ", " + context + ", " + extra + ");";
    }

    /** The page opens on the service's core, boots it with the product identity, reads tokens and constants, restarts the app. */
    @Test
    public void bootsSharedCoreAndRestarts() throws Exception
    {
        assertEquals("file:///android_asset/licensing.html", shadowOf(mWebView).getLastLoadedUrl());
        // assertSame shows the bridge works on the service's own core instance rather than a
        // separate one.
        assertSame(NativeService.getInstance().getCoreMod(), mBridge.getCoreMod());
        mBridge.coreInitialize();
        mBridge.boot();
        assertEquals(mActivity.getString(R.string.productName), mBridge.name(3));
        JSONObject tokens = new JSONObject(mBridge.getTokens());
        // No user is bound yet, so the user token reads -1.
        assertEquals(-1, tokens.getInt("UserToken"));
        assertEquals(NativeService.getDevice().getToken(), tokens.getInt("DeviceToken"));
        assertEquals(NativeService.getTutor().getToken(), tokens.getInt("TutorToken"));
        assertEquals(NativeService.getLicenseManual().getToken(), tokens.getInt("LicenceToken"));
        // The page reads tag numbers by name from this map; 13 is also the tag
        // readsAndWritesTagsAndConfiguration uses to read a student's name.
        assertEquals(13, new JSONObject(mBridge.getConstants()).getInt("tagName"));
        assertEquals(389, new JSONObject(mBridge.getConstants()).getInt("tagGroup"));
        mBridge.setUserToken(7);
        // Setting -1 after 7 leaves the user id at 7, so -1 does not clear it.
        mBridge.setUserToken(-1);
        assertEquals(7, mBridge.getUserID());
        mBridge.restartApplication();
        Intent started = shadowOf(mActivity).getNextStartedActivity();
        // Restarting starts the package's own launch activity and finishes the licensing activity.
        assertEquals(mActivity.getPackageManager().getLaunchIntentForPackage(mActivity.getPackageName()).getComponent(), started.getComponent());
        assertTrue(mActivity.isFinishing());
    }

    /** Notifications and callbacks reach the page's script; a toast shows the page's text. */
    @Test
    public void sendsNotificationsAndCallbacksToPage()
    {
        mBridge.notification(1, 2, 3, 4, 5);
        mBridge.functionCallback("done", "'ok'");
        // Both scripts arrive in call order, and the callback gets its argument text exactly as
        // passed, quotes included.
        assertEquals(List.of(onNotification(1, 2, 3, 4, 5), "javascript:done('ok');"), scripts());
        mBridge.showToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    /** DropBox's folder is kept for the app, the User token is remembered until unbound; finds and nodes work. */
    @Test
    public void bindsFindsAndEditsNodes()
    {
        // External storage is reported mounted before DropBox is bound; the folder that binding
        // keeps is stored under SharedPath and also read back as tag 265 of the bound node.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mBridge.coreInitialize();
        int dropBox = mBridge.bind("DropBox");
        String folder = mActivity.getSharedPreferences("Configuration", Context.MODE_PRIVATE).getString("SharedPath", null);
        assertTrue(folder.endsWith("/tutor/"));
        assertEquals(folder, mBridge.getTaggedString(dropBox, 265, ""));
        int user = mBridge.bind("User");
        assertEquals(user, mBridge.getUserID());
        mBridge.unbind(dropBox);
        // Unbinding another node keeps the user id, and only unbinding the User node resets it to
        // -1.
        assertEquals(user, mBridge.getUserID());
        mBridge.unbind(user);
        assertEquals(-1, mBridge.getUserID());
        int find = mBridge.createFind(0, 0, "Student");
        mBridge.find(find, 0);
        // Status is 1 right after find, and the result then comes to the page as a notification
        // for this find token.
        assertEquals(1, mBridge.getFindStatus(find));
        assertThat(scripts(), hasItem(onNotification(find, 5, 0, 2, 1)));
        // Enumerating the finished find returns the matching names as an Object array, here just
        // the one connected student.
        assertArrayEquals(new Object[] {"Ann"}, mBridge.enumFind(find, 2, 0, "Name", String.class));
        mBridge.closeFind(find);
        int node = mBridge.addNode(0, "{\"Name\": \"Lab PC\"}");
        mBridge.commitNode(node);
        // Lookup by name ignores case, so a lowercase name finds the node added with capitals.
        assertEquals(node, mBridge.getNode(0, "lab pc"));
        mBridge.removeNode(node);
        // -1 means not found once the node is removed.
        assertEquals(-1, mBridge.getNode(0, "Lab PC"));
    }

    /** Tagged values and configuration are written and read back; missing ones give the default. */
    @Test
    public void readsAndWritesTagsAndConfiguration()
    {
        mBridge.setTaggedString(mNode, 71, "Hands up");
        mBridge.setTaggedInt(mNode, 417, 3);
        mBridge.setTaggedBool(mNode, 408, true);
        mBridge.setTaggedBlob(mNode, 292, new byte[] {1, 2});
        assertEquals("Hands up", mBridge.getTaggedString(mNode, 71, "none"));
        assertEquals(3, mBridge.getTaggedInt(mNode, 417, 0));
        assertTrue(mBridge.getTaggedBool(mNode, 408, false));
        assertArrayEquals(new byte[] {1, 2}, mBridge.getTaggedBlob(mNode, 292, null));
        // An unset tag gives back the caller's default.
        assertEquals("none", mBridge.getTaggedString(mNode, 999, "none"));
        // Entry 0 of this list is mNode, so the values written above read back through the list.
        // Index 1 is past the end and gives the default, -1.
        int list = mBridge.createList(0, 14, "");
        assertEquals("Ann", mBridge.getTaggedStringAt(list, 13, 0, ""));
        assertEquals(3, mBridge.getTaggedIntAt(list, 417, 0, 0));
        // The same int tag read through the long getter comes back boxed, hence Long.valueOf(3).
        assertEquals(Long.valueOf(3), mBridge.getTaggedLongAt(list, 417, 0, 0));
        assertTrue(mBridge.getTaggedBoolAt(list, 408, 0, false));
        assertEquals(-1, mBridge.getTaggedIntAt(list, 417, 1, -1));
        mBridge.setConfigString("Tutor", "Room", "Lab");
        mBridge.setConfigInt("Tutor", "Port", 1971);
        mBridge.setConfigBool("Tutor", "Sound", false);
        assertEquals("Lab", mBridge.getConfigString("Tutor", "Room", ""));
        assertEquals(1971, mBridge.getConfigInt("Tutor", "Port", 0));
        assertFalse(mBridge.getConfigBool("Tutor", "Sound", true));
        // A config key never written gives back the default, true here.
        assertTrue(mBridge.getConfigBool("Tutor", "Missing", true));
    }

    /** The class list is sized, walked and named by index; a newcomer is announced to the page. */
    @Test
    public void walksListOfComputers()
    {
        int list = mBridge.createList(0, 14, "");
        // The two-argument and one-argument forms both give the size.
        assertEquals(1, mBridge.getListSize(list, 0));
        assertEquals(mNode, mBridge.getListedNode(list, 0));
        assertEquals(mNode, mBridge.getTokenAtIndex(list, 0));
        assertEquals("Ann", mBridge.getTaggedStringAtIndex(list, 0));
        assertArrayEquals(new Object[] {"Ann"}, mBridge.enumList(list, 0, 0, String.class));
        assertEquals(mSession, mBridge.getSessionForNode(mNode));
        CoreMod.studentConnect("Bob");
        // Connecting a second student adds it to the open list, and the notification's last number
        // is the new entry's token at index 1.
        assertThat(scripts(), hasItem(onNotification(list, 10, 0, 1, mBridge.getTokenAtIndex(list, 1))));
        assertEquals(2, mBridge.getListSize(list));
        mBridge.closeList(list);
        // A closed list reports size 0.
        assertEquals(0, mBridge.getListSize(list));
        // acceptList with these arguments returns a list holding both connected computers.
        assertEquals(2, mBridge.getListSize(mBridge.acceptList(0, 2, "")));
    }

    /** The page opens a session to a computer, connects, updates and closes it; the student gets the page's notification code. */
    @Test
    public void connectsUpdatesAndClosesSession() throws Exception
    {
        int session = mBridge.createSession(mNode, 1, "Lesson");
        // Session status goes 1 after create, 8 after disconnect and 11 after close.
        assertEquals(1, mBridge.getSessionStatus(session));
        mBridge.connectSession(session);
        // The connect completes through the page, with the session token both as the target and as
        // the last number.
        assertThat(scripts(), hasItem(onNotification(session, 5, 0, 3, session)));
        assertEquals(session, mBridge.findSession(mNode, 1, ""));
        assertEquals(mNode, mBridge.getNodeForSession(session));
        mBridge.update(session, 27);
        // The update reaches the student as an update item whose Notification field is the number
        // passed, 27.
        assertEquals(27, new JSONObject(CoreMod.sent("update").get(0).mData).getInt("Notification"));
        mBridge.disconnectSession(session);
        assertEquals(8, mBridge.getSessionStatus(session));
        mBridge.closeSession(session);
        assertEquals(11, mBridge.getSessionStatus(session));
    }

    /** A message reaches the student (none for token -1), a reward adds to the student's total, a query finds the message. */
    @Test
    public void sendsMessagesAndCommands()
    {
        mBridge.message(mSession, "{\"Message\": \"Pens down\"}");
        mBridge.message(-1, "{\"Message\": \"Nobody\"}");
        // Token -1 sends nothing, so exactly one message item is recorded, for mSession.
        assertEquals(1, CoreMod.sent("message").size());
        assertEquals(mSession, CoreMod.sent("message").get(0).mSession);
        mBridge.sendSessionCommand(mSession, "{\"RewardChange\": 2}");
        // The session command's RewardChange of 2 shows up as tag 316 on the session.
        assertEquals(2, mBridge.getTaggedInt(mSession, 316, 0));
        int query = mBridge.createMessagingQuery(mNode, 0, "");
        mBridge.execMessagingQuery(query);
        // The executed query reports back to the page before its messages are read.
        assertThat(scripts(), hasItem(onNotification(query, 9, 0, 1, 0)));
        assertEquals(1, mBridge.getMessageCount(query));
        assertEquals(0, mBridge.getIndexForPos(query, 0));
        // The message key indexes into CoreMod.SENT, so the query's first message is the recorded
        // item with the text sent above.
        assertEquals("{\"Message\": \"Pens down\"}", CoreMod.SENT.get(mBridge.getMessageKey(query, 0)).mData);
        mBridge.eraseIndexed(query, 0);
        // Erasing the only index leaves the count at 0.
        assertEquals(0, mBridge.getIndexedCount(query));
    }

    /** The page takes on a student's chat, reads and answers it, ejects, invites again and closes it. */
    @Test
    public void takesOnStudentChat() throws Exception
    {
        // User is bound first so the chat offer has a token to notify.
        int user = mBridge.bind("User");
        int offered = CoreMod.studentChat(mSession, "Help?");
        // The offer's notification carries the chat id as its fourth number and the session as its
        // last.
        assertThat(scripts(), hasItem(onNotification(user, 22, 0, offered, mSession)));
        int chat = mBridge.acceptChat(user, "{\"Session\": " + mSession + ", \"ChatID\": " + offered + "}");
        assertEquals(offered, chat);
        JSONObject line = new JSONArray(mBridge.getUnreadMessages(chat, -1)).getJSONObject(0);
        assertEquals("Ann", line.getString("Member"));
        assertEquals("Help?", line.getString("Message"));
        // Unread messages are handed out once, and a second read gives an empty array.
        assertEquals("[]", mBridge.getUnreadMessages(chat, -1));
        JSONObject member = new JSONObject(mBridge.getChatNotificationData(chat, mSession));
        assertEquals("Ann", member.getString("Name"));
        assertEquals(mSession, member.getInt("SessionToken"));
        assertTrue(mBridge.isSessionChatting(mSession));
        mBridge.sendChat(chat, "Coming");
        // The recorded chat data is the plain text, not JSON.
        assertEquals("Coming", CoreMod.sent("chat").get(0).mData);
        mBridge.ejectAllFromChat(chat);
        assertFalse(mBridge.isSessionChatting(mSession));
        mBridge.inviteToChat(chat, mSession);
        assertThat(scripts(), hasItem(onNotification(chat, 2, 0, 0, mSession)));
        mBridge.closeChat(chat);
        assertFalse(mBridge.isSessionChatting(mSession));
        // Closing leaves the session not chatting and records exactly one chatClose item.
        assertEquals(1, CoreMod.sent("chatClose").size());
    }

    /** The page views a student's screen in a window, zooms and pans it, and opens the full-screen viewer on this bridge. */
    @Test
    public void viewsAndWatchesStudent()
    {
        int view = mBridge.createView(mSession, "");
        // Attaching to window id 7 makes the view findable through getAttachedObject(7) until it
        // is closed, after which -1 comes back.
        mBridge.attachView(view, 7);
        assertEquals(3, mBridge.getViewStatus(view));
        assertEquals(view, mBridge.getAttachedObject(7, "", ""));
        assertTrue(mBridge.isSessionViewing(mSession));
        assertThat(scripts(), hasItem(onNotification(view, 6, 0, 0, mSession)));
        mBridge.setViewScale(view, 2f, 0f, 0f);
        // At scale 2, a delta of -100 returns 50 and -40 returns 20, so each move returns the
        // delta divided by the scale with the sign flipped.
        assertEquals(50, mBridge.moveViewByXDelta(view, -100f));
        assertEquals(20, mBridge.moveViewByYDelta(view, -40f));
        mBridge.refitView(view);
        // After refit, tag 38 of the view reads 0 rather than the default -1.
        assertEquals(0, mBridge.getTaggedInt(view, 38, -1));
        mBridge.detachView(view);
        assertFalse(mBridge.isSessionViewing(mSession));
        mBridge.closeView(view);
        assertEquals(-1, mBridge.getAttachedObject(7, "", ""));
        mBridge.watchStudent(-1);
        // Session -1 starts no activity.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        mBridge.watchStudent(mSession);
        Intent watch = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(TutorSurfaceViewActivity.class.getName(), watch.getComponent().getClassName());
        assertEquals(mSession, BundleUtils.getSessionFromBundle(watch.getExtras()));
        // The full-screen viewer gets this same bridge through its static field rather than a new
        // one.
        assertSame(mBridge, BasicSurfaceViewActivity.mInterface.getCoreMod());
    }

    /** Keys, characters, moves, clicks and wheel reach the student; a plain click lands where the pointer is. */
    @Test
    public void sendsKeyboardAndMouse()
    {
        int hci = mBridge.createHciDevice(mSession, "");
        mBridge.attachHciDevice(hci, 8);
        // Cleared after attach, so the string below holds only the input items.
        CoreMod.SENT.clear();
        mBridge.sendKey(hci, 65, true);
        mBridge.sendChar(hci, 'a');
        mBridge.sendMouseMove(hci, 10, 20, 1);
        mBridge.sendMouseClickAt(hci, 30, 40, 1);
        // A click without coordinates reuses the last clicked position, 30,40, with button 2.
        mBridge.sendMouseClick(hci, 2);
        mBridge.sendMouseWheel(hci, -3);
        String s = " " + mSession + " ";
        // The record's toString lists each item as kind, session and data, which fixes both the
        // order and the format of the input items.
        assertEquals("[key" + s + "65 down, char" + s + "a, mouse" + s + "10,20,1, click" + s + "30,40,1, click" + s + "30,40,2, wheel" + s + "-3]",
                CoreMod.SENT.toString());
        mBridge.detachHciDevice(hci);
        mBridge.closeHciDevice(hci);
    }

    /** The page is told when a thumbnail of the student's screen is ready; a stopped one no longer follows the student, a closed one can be started again. */
    @Test
    public void makesThumbnailOfStudentScreen() throws Exception
    {
        // The ready notification targets the session itself, with the session also as the last
        // number.
        String ready = onNotification(mSession, 36, 0, 0, mSession);
        mBridge.startThumbnail(-1, 130, 83, 0);
        mBridge.startThumbnail(mSession, 130, 83, 0);
        assertThat(scripts(), hasItem(ready));
        // A change on the student, here a help request, brings another ready notification while
        // the thumbnail runs.
        CoreMod.studentHelp(mSession, "Stuck", true);
        assertThat(scripts(), hasItem(ready));
        mBridge.stopThumbnail(mSession);
        CoreMod.studentHelp(mSession, "", false);
        // After stop, the same kind of change produces no script at all.
        assertEquals(List.of(), scripts());
        mBridge.closeThumbnail(mSession);
        // Closing discards the thumbnail, yet starting it again at another size brings the
        // notification back.
        assertNull(mBridge.getThumbnail(mSession));
        mBridge.startThumbnail(mSession, 64, 40, 0);
        assertThat(scripts(), hasItem(ready));
    }

    /** The page reads a computer's inventory, runs a PIN query and ties an activity to a window. */
    @Test
    public void readsInventoryPinQueryAndActivity() throws Exception
    {
        int inventory = mBridge.createInventory(mSession, "");
        mBridge.attachInventory(inventory, 9);
        // Inventory status is 2 once attached and 4 after detach.
        assertEquals(2, mBridge.getInventoryStatus(inventory));
        // Tag 309 holds JSON keyed by tag numbers written as strings, so the name is found under
        // 13.
        assertEquals("Ann", new JSONObject(mBridge.getTaggedString(inventory, 309, "{}")).getString("13"));
        assertThat(scripts(), hasItem(onNotification(inventory, 37, 0, 0, inventory)));
        mBridge.detachInventory(inventory);
        assertEquals(4, mBridge.getInventoryStatus(inventory));
        mBridge.closeInventory(inventory);
        int pin = mBridge.createPinQuery(mNode, 0, "");
        mBridge.execPinQuery(pin);
        // Status 1 right after exec becomes 2 once scripts() has pumped the completion through.
        assertEquals(1, mBridge.getPinQueryStatus(pin));
        assertThat(scripts(), hasItem(onNotification(pin, 5, 0, 2, pin)));
        assertEquals(2, mBridge.getPinQueryStatus(pin));
        mBridge.closePinQuery(pin);
        int activity = mBridge.createActivity(mSession, 11, "Quiz");
        // createActivity attaches to the given window id at once, without a separate attach call.
        assertEquals(activity, mBridge.getAttachedObject(11, "", ""));
        mBridge.adviseDevice(activity, 300, "landscape");
        // The advised value reads back as the tagged string under the same number, 300.
        assertEquals("landscape", mBridge.getTaggedString(activity, 300, ""));
        mBridge.closeActivity(activity);
        assertEquals(-1, mBridge.getAttachedObject(11, "", ""));
    }

    /** The page makes a room with a group, moves a student in and out (told which group changed) and removes them. */
    @Test
    public void managesGroups()
    {
        int room = mBridge.addGroup("{\"Name\": \"Room 5\"}");
        int group = mBridge.addGroup("{\"Name\": \"Reds\", \"Room\": " + room + "}");
        // This list under the room holds its groups: Reds is at index 0, and the list empties once
        // the group leaves the room.
        int groups = mBridge.createList(room, 6, "");
        assertEquals("Reds", mBridge.getTaggedStringAtIndex(groups, 0));
        mBridge.addClientToGroup(group, mNode);
        // Adding and removing a member notify the group with 10 and 12 respectively, each with the
        // node as the last number.
        assertThat(scripts(), hasItem(onNotification(group, 10, 0, 0, mNode)));
        // The group token is indexed directly like a list to read its first member.
        assertEquals(mNode, mBridge.getTokenAtIndex(group, 0));
        mBridge.removeClientFromGroup(group, mNode);
        assertThat(scripts(), hasItem(onNotification(group, 12, 0, 0, mNode)));
        mBridge.removeGroupFromRoom(group);
        assertEquals(0, mBridge.getListSize(groups));
        mBridge.removeGroup(room);
        // A removed room's tag reads as the default.
        assertEquals("gone", mBridge.getTaggedString(room, 13, "gone"));
    }

    /** The page runs a Q&A round: enrols the student, opens a question, hears the answer, marks, bounces and ends. */
    @Test
    public void runsQandARound() throws Exception
    {
        // WebView exposes only methods carrying @JavascriptInterface to a page's script, so this
        // checks startQandAMode is callable from the page.
        assertNotNull(CoreModInterface.class.getMethod("startQandAMode", int.class, int.class).getAnnotation(JavascriptInterface.class));
        int qanda = mBridge.createQandA(mNode, "");
        mBridge.attachQandA(qanda, 12);
        assertEquals(qanda, mBridge.getAttachedObject(12, "", ""));
        mBridge.enrollStudentForQandA(qanda, mSession);
        int students = mBridge.createList(qanda, 10, "");
        // Cleared after enrolment, so the kinds list below holds only the round's items.
        CoreMod.SENT.clear();
        mBridge.startQandAMode(qanda, 0);
        mBridge.sendQandACommand(qanda, 3, "{\"Question\": \"2+2?\"}");
        mBridge.startQuestion(qanda);
        assertEquals(2, mBridge.getQandAStatus(qanda));
        assertTrue(CoreMod.answerQandA(mSession, "4"));
        // The answer reaches the page as notification 61, with the enrolled student's token from
        // the list as its last number.
        assertThat(scripts(), hasItem(onNotification(qanda, 61, 0, 0, mBridge.getTokenAtIndex(students, 0))));
        mBridge.markStudent(qanda, mSession, true);
        mBridge.bounce(qanda);
        mBridge.nextRound(qanda);
        // Q&A status is 2 during a question, 1 after nextRound and 0 after endQandAMode.
        assertEquals(1, mBridge.getQandAStatus(qanda));
        mBridge.sendSelectGroupResponse(qanda, "");
        mBridge.endQandAMode(qanda);
        assertEquals(0, mBridge.getQandAStatus(qanda));
        List<String> kinds = new ArrayList<>();
        for (CoreMod.Sent sent : CoreMod.SENT)
        {
            kinds.add(sent.mKind);
        }
        // One item is recorded per call, in call order, and sendQandACommand with command 3 is
        // recorded as kind qanda3.
        assertEquals(List.of("qandaStart", "qanda3", "question", "mark", "bounce", "nextRound", "qandaGroup", "qandaEnd"), kinds);
        mBridge.resetEnrolledStudentForQandA(qanda);
        // Resetting enrolment empties the enrolled list.
        assertEquals(0, mBridge.getListSize(students));
        mBridge.detachQandA(qanda);
        // Detaching frees window id 12.
        assertEquals(-1, mBridge.getAttachedObject(12, "", ""));
        mBridge.closeQandA(qanda);
    }

    /** The page signs the tutor in under a room and out again (the student's session closes); passwords are keyed. */
    @Test
    public void signsTutorInAndOut()
    {
        mBridge.signInTutor("Room 5");
        // The last signIn item is read, because sign-in during setUp may already have recorded
        // one.
        assertEquals("Room 5", CoreMod.sent("signIn").get(CoreMod.sent("signIn").size() - 1).mData);
        mBridge.signOutTutor();
        // The pump lets sign-out close the student's session before its status, 11, is read.
        scripts();
        assertEquals(11, mBridge.getSessionStatus(mSession));
        // Keyed passwords come back as 64 characters, converted ones as 32.
        assertEquals(64, mBridge.encryptPassword("pw").length());
        assertEquals(32, mBridge.convertPassword("pw").length());
        // Braces around 36 upper-case hex digits and dashes.
        assertTrue(mBridge.generateUuid(true).matches("\\{[0-9A-F-]{36}\\}"));
    }

    /** Page storage keeps values under their key and hands them back through the named callback, "{}" when unset. */
    @Test
    public void storesPageValues()
    {
        mBridge.setLocalStorage("settings", "{\"lang\":\"en\"}");
        mBridge.setSyncStorage("sync", "[1]");
        mBridge.getLocalStorage("settings", "loaded");
        mBridge.getSyncStorage("sync", "loaded");
        mBridge.getLocalStorage("missing", "loaded");
        // Callbacks arrive in call order with the stored text inserted raw as the argument, and a
        // key never set gives {}.
        assertEquals(List.of("javascript:loaded({\"lang\":\"en\"});", "javascript:loaded([1]);", "javascript:loaded({});"), scripts());
        // Sync storage persists in the NSSTutorPrefs preferences under its own key.
        assertEquals("[1]", mActivity.getSharedPreferences("NSSTutorPrefs", 0).getString("sync", null));
    }

    /** The page reads device, network and product details, and text from the app's assets. */
    @Test
    public void describesDeviceAndProduct() throws Exception
    {
        // The ID is written through Robolectric's settings so getDeviceID has a known value to
        // return.
        Settings.Secure.putString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", mBridge.getDeviceID());
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // Android reports an SSID wrapped in quotes, and the bridge returns it with them removed.
        shadowOf(wifi).setSSID("\"Class 5\"");
        shadowOf((WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        assertEquals("Class 5", mBridge.getWifiSSID());
        JSONObject build = new JSONObject(mBridge.getBuildSpecs());
        // Model comes from Build.MODEL, while Platform is the fixed text Android.
        assertEquals(Build.MODEL, build.getString("Model"));
        assertEquals("Android", build.getString("Platform"));
        // A platform number it does not know gives Unavailable.
        assertEquals("Unavailable", mBridge.getFriendlyPlatformString(99));
        assertEquals(mActivity.getString(R.string.oemName), mBridge.getOEMName());
        assertEquals(mActivity.getString(R.string.productVersion), mBridge.getProductVersion());
        assertEquals(mActivity.getString(R.string.shortProductName), mBridge.getProductShortName());
        assertEquals(mActivity.getString(R.string.longProductName), mBridge.getLongProductName());
        // Only the default locale's language code is returned.
        assertEquals(Locale.getDefault().getLanguage(), mBridge.getLocale());
        // getFileContents reads the app's assets, here the page's own file.
        assertTrue(mBridge.getFileContents("licensing.html").contains("CoreModInterface.getStoredLicence()"));
        assertEquals("", mBridge.getFileContents("missing.html"));
        // With no JSON asset for that language, null comes back.
        assertNull(mBridge.loadJSONFromAsset("en"));
    }

    /** The page opens a shared-folder file by type through the app's file provider with a read grant, and shows the icon of the app that opens a type (none without one). */
    @Test
    public void opensLocalFiles()
    {
        mBridge.open(Environment.getExternalStorageDirectory() + "/tutor/Lessons/intro.wmv");
        Intent opened = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // A path under the shared tutor folder maps to the app's file provider URI with the same
        // relative path.
        assertEquals("content://com.zalmetix.school.tutor.fileprovider/tutor/Lessons/intro.wmv", opened.getDataString());
        assertTrue((opened.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The MIME type comes from the file's extension.
        assertEquals("video/*", opened.getType());
        // getIntentFromPath is static and types a file by extension whether or not any app handles
        // it.
        assertEquals("audio/*", CoreModInterface.getIntentFromPath("/sdcard/song.amr").getType());
        assertEquals("application/lesson", CoreModInterface.getIntentFromPath("/sdcard/week1.lesson").getType());
        // No app is registered for the type, so there is no icon.
        assertNull(mBridge.getBitmapForFileType("/sdcard/week1.lesson"));
        ResolveInfo player = new ResolveInfo();
        player.activityInfo = new ActivityInfo();
        player.activityInfo.packageName = "com.example.player";
        player.activityInfo.name = "Player";
        player.activityInfo.applicationInfo = new ApplicationInfo();
        // The handler is registered for an intent built the same way, so the lookup for that
        // extension resolves to it.
        shadowOf(mActivity.getPackageManager()).addResolveInfoForIntent(CoreModInterface.getIntentFromPath("/sdcard/Lessons/intro.wmv"), player);
        byte[] png = Base64.decode(mBridge.getBitmapForFileType("/sdcard/Lessons/intro.wmv"), Base64.DEFAULT);
        // The icon comes back Base64 encoded, and bytes 1 to 3 of any PNG file spell PNG.
        assertEquals("PNG", new String(png, 1, 3));
    }

    /** This manual-licence build shows the page no stored licence; a licence the page saves is kept but never made valid, nor can the page write the verdict. */
    @Test
    public void licenceStaysInvalid() throws Exception
    {
        assertEquals("", mBridge.getStoredLicence());
        int licence = mBridge.bind("Licensing");
        mBridge.saveLicenceInfo("secret", "01234567-89AB-CDEF-0123-456789ABCDEF", "bm59LSRhrQhfNF6sYG==");
        assertEquals("", mBridge.getTaggedString(licence, 96, ""));
        // updateLicence writes the given details into the service's manual licence object, read
        // back below.
        mBridge.updateLicence(1, 2, "SN-1", "School", "AUTH", "Ms Tutor", "School", "t@school", 1, 30, "2030-01-01 00:00", "dev", "1.0");
        CoreLicenseManual manual = NativeService.getLicenseManual();
        assertEquals("SN-1", manual.getSerialNumber());
        assertEquals(30, manual.getLicenseCount());
        mBridge.setTaggedInt(licence, 61, 1);
        // Writing tag 61 on the bound Licensing node does not make the manual licence valid.
        assertFalse(manual.isLicenceValid());
        mBridge.abortLicenceRegistration();
        mBridge.finish();
        // The page's finish call finishes the licensing activity.
        assertTrue(mActivity.isFinishing());
    }
}
