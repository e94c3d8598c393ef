/*
 * Exposes a native core object (CoreMod) and a set of Android services to JavaScript in a WebView.
 * Most @JavascriptInterface methods forward their arguments to the matching CoreMod call and
 * return its token or value. Objects that raise notifications are created with a
 * JavaScriptNotifiable, whose token is filled in after the core returns it. Notifications then
 * pass through notification(), which posts a javascript:CoreAPI.onNotification(...) URL to the
 * WebView on mHandler's thread. Session thumbnails live in two static tables shared by every
 * instance: one maps a session token to its thumbnail token, the other to a Base64 PNG the page
 * fetches once notified. The user and licence tokens are filled only by bind, setUserToken and
 * getStoredLicence, so the methods that read them depend on those calls coming first.
 */
package com.zalmetix.decatur.object;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;
import android.util.SparseIntArray;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.CoreMod;
import com.zalmetix.decatur.Notifiable;
import com.zalmetix.decatur.PerformFacilitator;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.library.clientviewer.activity.AbstractSurfaceViewActivityWStateAndKeyboard;
import com.zalmetix.library.clientviewer.activity.BasicSurfaceViewActivity;
import com.zalmetix.library.clientviewer.activity.SurfaceViewActivity;
import com.zalmetix.library.clientviewer.activity.TutorSurfaceViewActivity;
import com.zalmetix.library.clientviewer.util.BundleUtils;
import com.zalmetix.library.common.util.FileUtils;
import com.zalmetix.library.common.util.OverlayFragment;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.service.NativeService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoreModInterface implements CoreInterfaceable {


    /**
     * Core bridge that every forwarding method calls. The first constructor builds it around the
     * given signal handler; the second shares one supplied by the caller.
     */
    private CoreMod mCoreMod;
    /**
     * Page that receives notification and callback URLs. It is only touched inside Runnables
     * posted to mHandler.
     */
    private WebView mWebView;
    /**
     * Thread that loads WebView URLs and runs perform for boot's facilitator. JavascriptInterface
     * calls arrive on a WebView background thread, so work that touches the page is posted here
     * first.
     */
    private Handler mHandler;
    /**
     * Activity used for resources, assets, preferences, toasts and starting other activities.
     * finish and restartApplication end it.
     */
    protected FragmentActivity mContext;

    /**
     * Token of the bound "User" object, or -1 while there is none. bind and setUserToken set it,
     * unbind of the same token resets it, and createThumbnailForSession passes it to
     * createThumbnail as its first argument.
     */
    private int mUserToken;

    /**
     * Token that updateLicence writes licence tags to. It stays 0 until bind("Licensing") or
     * getStoredLicence stores one, so an earlier updateLicence writes to token 0.
     */
    private int mLicenseToken = 0;

    /**
     * Source of the JSON text returned by getConstants.
     */
    private CoreModConstants mConstants;

    /**
     * Base64-encoded PNG thumbnails, keyed by session token
     */
    private static final Map<Integer, String> mBitmaps = Collections.synchronizedMap(new HashMap<Integer, String>());
    /**
     * Relationship between session and thumbnail tokens
     */
    private static final SparseIntArray mSessionToThumbnail = new SparseIntArray();


    /**
     * Creates a fresh CoreMod owned by this bridge and wired to signalHandler. The user token
     * starts at -1, the no-user value tested by setUserToken and unbind.
     */
    public CoreModInterface(FragmentActivity activity, WebView webView, Handler handler, CoreMod.SignalHandler signalHandler) {

        mCoreMod = new CoreMod(signalHandler);
        mWebView = webView;
        mHandler = handler;
        mContext = activity;
        mUserToken = -1;
        mConstants = new CoreModConstants();

    }


    /**
     * Wraps an existing CoreMod, so several bridges or activities can drive the same core. All
     * other state starts as in the first constructor.
     */
    public CoreModInterface(CoreMod coreMod, FragmentActivity activity, WebView webView, Handler handler) {

        mCoreMod = coreMod;
        mWebView = webView;
        mHandler = handler;
        mContext = activity;
        mUserToken = -1;
        mConstants = new CoreModConstants();

    }



    @Override
    @JavascriptInterface
    public CoreMod getCoreMod() { return mCoreMod; }

    @Override
    @JavascriptInterface
    public int getUserID() { return mUserToken; }

    /**
     * Collects the user, device, tutor and licence tokens into one JSON object for the page. The
     * licence token comes from the licence server when the licenceType integer resource is 1, and
     * from the manual licence otherwise. A JSONException or CoreMissingException is only printed,
     * so the page then gets whichever keys were added before the failure, possibly just {}.
     */
    @JavascriptInterface
    public String getTokens() throws NativeService.ServiceMissingException {

        JSONObject tokens = new JSONObject();
        try {
            tokens.put("UserToken", getUserID());
            tokens.put("DeviceToken", ((DeviceStatus) NativeService.getDevice()).mToken);
            tokens.put("TutorToken", ((CoreTutor) NativeService.getTutor()).mToken);

            if(mContext.getResources().getInteger(R.integer.licenceType) == 1){
                tokens.put("LicenceToken", ((CoreLicenseServer) NativeService.getLicenseServer()).mToken);
            }else{
                tokens.put("LicenceToken", ((CoreLicenseManual) NativeService.getLicenseManual()).mToken);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (CoreMissingException e) {
            e.printStackTrace();
        }

        return tokens.toString();
    }


    /**
     * Forwards a core notification to CoreAPI.onNotification in the page by inlining the five ints
     * into a javascript: URL. For example, (5, 36, 0, 7, 0) becomes
     * javascript:CoreAPI.onNotification(5, 36, 0, 7, 0);. Loading is posted to mHandler because
     * callers run on bridge or core threads, and the page sees notifications in the order they
     * were posted.
     */
    @JavascriptInterface
    public void notification(final int token, final int notification, final int error, final int context, final int extra){

        mHandler.post(new Runnable(){
            @Override
            public void run() {
                mWebView.loadUrl("javascript:CoreAPI.onNotification(" + token + ", " + notification + ", " + error + ", " + context + ", " + extra + ");");
            }
        });
    }


    @JavascriptInterface
    public void showToast(String message) {
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
    }


    /**
     * Calls a page function by name, pasting argument verbatim between the parentheses. The
     * argument must therefore already be JavaScript source: a JSON object or a number works as is,
     * but a plain string needs its own quotes. The call is posted like notification, so it runs
     * after this method has returned.
     */
    @JavascriptInterface
    public void functionCallback(final String functionName, final String argument) {

        mHandler.post(new Runnable(){
            @Override
            public void run() {
                mWebView.loadUrl("javascript:" + functionName + "(" + argument + ");");
            }
        });
    }

    /**
     * Reads a text asset line by line and joins the lines with no separator, so "a\nb" comes back
     * as "ab". On an IOException the error is logged and "" is returned, because out is only
     * assigned after the whole file has been read.
     */
    @JavascriptInterface
    public String getFileContents(String filename) {
        String out = "";

        try {
            InputStreamReader isr = new InputStreamReader(mContext.getAssets().open(filename));
            BufferedReader brd = new BufferedReader(isr);

            String line;
            StringBuilder sb = new StringBuilder();

            while ((line = brd.readLine()) != null) {
                sb.append(line);
            }
            brd.close();
            out = sb.toString();
        } catch (IOException e) {
            Log.e("CoreMod", e.getMessage());
            Log.e(e);
        }

        return out;

    }

    @JavascriptInterface
    public void log(String key, String value) {
        Log.i(key, value);
    }

    //region core management

    @JavascriptInterface
    public void finish() {
        mContext.finish();
    }

    /**
     * Chooses the two directories handed to the core. basePath becomes the app's private files
     * directory unless an exception is thrown before it is assigned, in which case it stays ".".
     * sharedPath is a tutor folder under external storage when storage is mounted, created if
     * missing, and the private files directory otherwise.
     */
    @JavascriptInterface
    public void coreInitialize() {
        String basePath = ".";
        String filesDir = mContext.getFilesDir().getAbsolutePath();
        String sharedPath;

        try {
            if (isExternalStorageWritable()) {

                // The trailing slash is part of the path passed to initialize; the filesDir
                // alternative has none.
                sharedPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/tutor/" ;

                File tutorFolder = new File(sharedPath);

                if (!tutorFolder.exists()) {
                    tutorFolder.mkdir();
                }
            } else {
                sharedPath = filesDir;
            }
            basePath = filesDir;

        } catch (Exception e) {
            Log.e(e);
            // Any exception in the block, including one from mkdir or the storage query, sends the
            // core "." as its shared path.
            sharedPath = ".";
        }

        // initialize always runs, even after the catch, so the core may receive "." for both
        // paths.
        mCoreMod.initialize(basePath, sharedPath);
    }

    /**
     * Only MEDIA_MOUNTED counts as writable, so read-only, shared or removed storage sends
     * coreInitialize to the private directory.
     */
    private static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        Log.d("STATE: ", state);

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @JavascriptInterface
    public void coreDeinitialize() {
        mCoreMod.deinitialize();
    }

    @JavascriptInterface
    public void breakMe(String message, int id, boolean isFatal) {
        mCoreMod.breakMe(message, id, isFatal);
    }

    /**
     * Starts the core with a JSON block of product settings taken from string and integer
     * resources, including the licence type that getTokens also branches on. A JSONException is
     * only printed, so start can receive a partial object.
     */
    @JavascriptInterface
    public void boot() {
        JSONObject bootParameters = new JSONObject();
        try {
            bootParameters.put("CharEncoding", mContext.getResources().getString(R.string.codepage));
            bootParameters.put("OemName", mContext.getResources().getString(com.zalmetix.library.R.string.oemName));
            bootParameters.put("ProductName", mContext.getResources().getString(com.zalmetix.library.R.string.productName));
            bootParameters.put("ProductShortname", mContext.getResources().getString(R.string.shortProductName));
            bootParameters.put("ProductVer", mContext.getResources().getString(com.zalmetix.library.R.string.productVersion));
            bootParameters.put("LicenceVersion", mContext.getResources().getString(R.string.licenseVersion));
            bootParameters.put("AcceptedLicenceTypes", mContext.getResources().getInteger(R.integer.licenceType));
            bootParameters.put("ProductCode", mContext.getResources().getInteger(R.integer.productCode));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String bootParametersString = bootParameters.toString();

        // The facilitator does no work itself. Each onPerform request is posted to mHandler, so
        // every CoreMod.perform triggered this way runs on that one thread, one after another, in
        // posting order.
        mCoreMod.start(2, bootParametersString,
                new PerformFacilitator() {
                    @Override
                    public void onPerform(final int context) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on mHandler's thread with the context value the core
                                // supplied in onPerform.
                                mCoreMod.perform(context);
                            }
                        });
                    }
                });
    }

    @JavascriptInterface
    public void stopCore() {
        mCoreMod.stop();
    }

    /**
     * Relaunches through the package's launcher intent and then finishes this activity, so the new
     * instance starts from the app's entry activity.
     */
    @JavascriptInterface
    public void restartApplication() {
        Intent intent = mContext.getPackageManager().getLaunchIntentForPackage( mContext.getPackageName() );
        mContext.startActivity(intent);
        mContext.finish();
    }

    @JavascriptInterface
    public String getConstants() {
        return mConstants.getConstants().toString();
    }

    //endregion

    //region Common functionality

    @JavascriptInterface
    public void hello(String message) {
        mCoreMod.hello(message);
    }

    @JavascriptInterface
    public String name(int which) { return mCoreMod.name(which); }

    @JavascriptInterface
    public void registerThread(int token, PerformFacilitator facilitator) {
        mCoreMod.registerThread(token, facilitator);
    }

    @JavascriptInterface
    public void unregisterThread(int token) {
        mCoreMod.unregisterThread(token);
    }

    /**
     * Lets the page drive the same perform step that boot's facilitator schedules, but on the
     * calling bridge thread rather than mHandler.
     */
    @JavascriptInterface
    public void perform(int context) { mCoreMod.perform(context); }

    /**
     * Binds a core object by canonical name and returns its token. The JavaScriptNotifiable is
     * created first with token -2 and receives the real token only after bind returns, so a
     * notification raised during the bind call reaches the page with -2. Names are compared
     * case-insensitively, and any name other than the three below is bound with no extra side
     * effects.
     */
    @JavascriptInterface
    public int bind(String canonicalName) {
        JavaScriptNotifiable object = new JavaScriptNotifiable();
        int returnedToken = mCoreMod.bind(canonicalName, object);

        if (canonicalName.equalsIgnoreCase("DropBox")) {
            Log.v("BIND", "BINDING DROPBOX");
            // Reads the shared path from tag 265 of the new object, using "" when it is absent. It
            // is committed synchronously to the "Configuration" preferences under "SharedPath".
            String sharedPath = getCoreMod().getTaggedString(returnedToken, 265, "");
            SharedPreferences prefs = mContext.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit().putString(SHARED_PREFS_PATH_KEY, sharedPath).commit();
        }
        else if (canonicalName.equalsIgnoreCase("User")) {
            Log.v("BIND", "BINDING USER");
            // From here on getUserID, getTokens and createThumbnailForSession use this token.
            mUserToken = returnedToken;
        }
        else if (canonicalName.equalsIgnoreCase("Licensing")) {
            Log.v("BIND", "BINDING LICENCE");
            // updateLicence writes the licence tags to this token.
            mLicenseToken = returnedToken;
        }

        object.setToken(returnedToken);

        return returnedToken;

    }

    /**
     * Only the user token is cleared when its object is unbound; after that,
     * createThumbnailForSession passes -1. mLicenseToken keeps its value after unbinding.
     */
    @JavascriptInterface
    public void unbind(int token) {
        mCoreMod.unbind(token);
        if (token == mUserToken)
            mUserToken = -1;
    }

    /**
     * Uses the same token hand-off as bind: the notifiable forwards the find's notifications to
     * the page under the token the core returns. Every create and accept method below that builds
     * a JavaScriptNotifiable follows this pattern.
     */
    @JavascriptInterface
    public int createFind(int node, int tag, String canonicalName) {
        JavaScriptNotifiable object = new JavaScriptNotifiable();
        int returnedToken = mCoreMod.createFind(node, tag, canonicalName, object);

        object.setToken(returnedToken);

        return returnedToken;
    }

    @JavascriptInterface
    public void find(int token, int aroundToken) {
        mCoreMod.find(token, aroundToken);
    }

    @JavascriptInterface
    public Object[] enumFind(int findToken, int findStatus, int aroundToken, String keyName, Class type){
        return mCoreMod.enumFind(findToken, findStatus, aroundToken, keyName, type);

    }

    @JavascriptInterface
    public void closeFind(int token) {
        mCoreMod.closeFind(token);
    }

    @JavascriptInterface
    public int getFindStatus(int token) { return mCoreMod.getFindStatus(token); }

    @JavascriptInterface
    public int createSession(int node, int sessionType, String sessionCaption) {

        // Naming the notifiable makes it log each notification as "createSession: <token>" before
        // forwarding; unnamed notifiables only forward.
        JavaScriptNotifiable object = new JavaScriptNotifiable("createSession");

        int returnedToken = mCoreMod.createSession(node, sessionType, sessionCaption, object);

        object.setToken(returnedToken);

        return returnedToken;
    }

    @JavascriptInterface
    public int acceptSession(int node, int sessionType, String sessionInitCaption) {

        JavaScriptNotifiable object = new JavaScriptNotifiable();

        int returnedToken = mCoreMod.acceptSession(node, sessionType, sessionInitCaption, object);

        object.setToken(returnedToken);

        return returnedToken;
    }

    @JavascriptInterface
    public int rejectSession(int node, int sessionType, String sessionInitCaption) {
        return mCoreMod.rejectSession(node, sessionType, sessionInitCaption);
    }

    @JavascriptInterface
    public void closeSession(int token) { mCoreMod.closeSession(token); }

    @JavascriptInterface
    public int findSession(int node, int sessionType, String sessionInitCaption) {
        return mCoreMod.findSession(node, sessionType, sessionInitCaption);
    }

    @JavascriptInterface
    public int getSessionStatus(int token) {
        return mCoreMod.getSessionStatus(token);
    }
    
    @JavascriptInterface
    public void connectSession(int token) {
        Log.v("coreModInterface", "connectSession");
        mCoreMod.connectSession(token);
    }

    @JavascriptInterface
    public void disconnectSession(int token) {
        mCoreMod.disconnectSession(token);
    }

    @JavascriptInterface
    public int getNodeForSession(int token) {
        return mCoreMod.getNodeForSession(token);
    }

    @JavascriptInterface
    public void update(int session, int notificationToSend) {
        mCoreMod.update(session, notificationToSend);
    }

    @JavascriptInterface
    public boolean isSessionChatting(int token) {  return mCoreMod.isSessionChatting(token); }

    @JavascriptInterface
    public boolean isSessionViewing(int token) {  return mCoreMod.isSessionViewing(token); }

    @JavascriptInterface
    public void updateMode(int token) {
        mCoreMod.updateMode(token);
    }

    /**
     * -1 is the no-object value used across this bridge, so a message to it is dropped after the
     * token is logged.
     */
    @JavascriptInterface
    public void message(int token, String message) {
        Log.v("CoreModInterface", "Token: " + token);
        if (token != -1)
            mCoreMod.message(token, message);
    }

    @JavascriptInterface
    public void requestToChat(int token) {  mCoreMod.requestToChat(token); }

    @JavascriptInterface
    public int createChat(int node, String caption) {

        JavaScriptNotifiable object = new JavaScriptNotifiable();

        int returnedToken = mCoreMod.createChat(node, caption, object);

        object.setToken(returnedToken);

        return returnedToken;
    }

    @JavascriptInterface
    public int acceptChat(int node, String caption) {

        JavaScriptNotifiable object = new JavaScriptNotifiable();

        int returnedToken = mCoreMod.acceptChat(node, caption, object);

        object.setToken(returnedToken);

        return returnedToken;
    }

    @JavascriptInterface
    public void rejectChat(int token, String reason) {
        mCoreMod.rejectChat(token, reason);
    }

    @JavascriptInterface
    public void closeChat(int token) {
        mCoreMod.closeChat(token);
    }

    @JavascriptInterface
    public void inviteToChat(int chatToken, int sessionToken) {
        mCoreMod.inviteToChat(chatToken, sessionToken);
    }

    @JavascriptInterface
    public void ejectFromChat(int chatToken, int sessionToken) {
        mCoreMod.ejectFromChat(chatToken, sessionToken);
    }

    @JavascriptInterface
    public void ejectAllFromChat(int token) {  mCoreMod.ejectAllFromChat(token); }

    @JavascriptInterface
    public void sendChat(int token, String text) {
        mCoreMod.sendChat(token, text);
    }

    /**
     * Pulls the pending chat messages for a session and converts them to a JSON array of
     * {"Member", "Message"} objects; two messages give a two-element array. The cast relies on
     * receiveChat returning a ChatElement array for the class passed in. A JSONException ends the
     * loop, and the elements converted so far are returned.
     */
    @JavascriptInterface
    public String getUnreadMessages(int chatToken, int sessionToken) {

        ChatElement[] elements = (ChatElement[]) mCoreMod.receiveChat(chatToken, sessionToken, ChatElement.class);

        JSONArray chatArray = new JSONArray();

        try {
            for (ChatElement element : elements) {
                JSONObject currentObject = new JSONObject();

                currentObject.put("Member", element.getMember());
                currentObject.put("Message", element.getText());

                chatArray.put(currentObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return chatArray.toString();
    }

    @JavascriptInterface
    public String getChatNotificationData(int chatToken, int sessionToken) {
        // The core is given ChatMemberData.class and its result is cast back to that type before
        // Name and SessionToken are read.
        ChatMemberData data = (ChatMemberData) mCoreMod.getChatNotificationData(chatToken, sessionToken, ChatMemberData.class);

        JSONObject object = new JSONObject();

        try {
           object.put("Name", data.getName());
           object.put("SessionToken", data.getSession());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    @JavascriptInterface
    public int createView(int node, String caption) {

        JavaScriptNotifiable object = new JavaScriptNotifiable();

        int returnedToken = mCoreMod.createView(node, caption, object);

        object.setToken(returnedToken);

        return returnedToken;
    }

    @JavascriptInterface
    public int acceptView(int node, String caption) {

        JavaScriptNotifiable object = new JavaScriptNotifiable();

        int returnedToken = mCoreMod.acceptView(node, caption, object);

        object.setToken(returnedToken);

        return returnedToken;
    }

    @JavascriptInterface
    public void closeView(int token) {
        mCoreMod.closeView(token);
    }

    @JavascriptInterface
    public void attachView(int token, int windowId) {
        mCoreMod.attachView(token, windowId);
    }

    @JavascriptInterface
    public void detachView(int viewToken) {
        mCoreMod.detachView(viewToken);
    }

    @JavascriptInterface
    public int getViewStatus(int viewToken) {
        return mCoreMod.getViewStatus(viewToken);
    }

    @JavascriptInterface
    public void updateView(int viewToken) {
        mCoreMod.updateView(viewToken);
    }

    @JavascriptInterface
    public void refitView(int viewToken) {
        mCoreMod.refitView(viewToken);
    }

    @JavascriptInterface
    public int createList(int node, int listType, String objectNames) {
        JavaScriptNotifiable object = new JavaScriptNotifiable();

        int returnedToken = mCoreMod.createList(node, listType, objectNames, object);

        object.setToken(returnedToken);

        return returnedToken;

    }

    @JavascriptInterface
    public int acceptList(int node, int listType, String objectNames) {
        JavaScriptNotifiable object = new JavaScriptNotifiable();

        int returnedToken = mCoreMod.acceptList(node, listType, objectNames, object);

        object.setToken(returnedToken);

        return returnedToken;
    }

    @JavascriptInterface
    public void rejectList(int node, int listType, String objectNames) {
        mCoreMod.rejectList(node, listType, objectNames);
    }

    @JavascriptInterface
    public void closeList(int listToken) {
        mCoreMod.closeList(listToken);
    }

    @JavascriptInterface
    public int getListSize(int listToken, int node){
        return mCoreMod.getListSize(listToken, node);

    }

    @JavascriptInterface
    public Object[] enumList(int listToken, int node, int elementIndex, Class type){
        return mCoreMod.enumList(listToken, node, elementIndex, type);

    }

    @JavascriptInterface
    public int getListedNode(int listToken, int index) {
        return  mCoreMod.getListedNode(listToken, index);
    }

    @JavascriptInterface
    public int getSessionForNode(int node) {
        return  mCoreMod.getSessionForNode(node);
    }

    @JavascriptInterface
    public int getTaggedInt(int token, int tag, int notFoundInt) {
        return  mCoreMod.getTaggedInt(token, tag, notFoundInt);
    }

    @JavascriptInterface
    public Long getTaggedLongAt(int token, int tag, int index, int notFoundInt ) {
        return  mCoreMod.getTaggedLongAt(token, tag, index, notFoundInt );
    }

    @JavascriptInterface
    public String getTaggedString(int token, int tag, String notFoundString) {
        return  mCoreMod.getTaggedString(token, tag, notFoundString);
    }

    @JavascriptInterface
    public boolean getTaggedBool(int token, int tag, boolean notFoundBool) {
        return  mCoreMod.getTaggedBool(token, tag, notFoundBool);
    }

    @JavascriptInterface
    public byte[] getTaggedBlob(int token, int tag, byte[] notFoundBlob) {
        return  mCoreMod.getTaggedBlob(token, tag, notFoundBlob);
    }

    @JavascriptInterface
    public void setTaggedInt(int token, int tag, int value) {
        mCoreMod.setTaggedInt(token, tag, value);
    }

    @JavascriptInterface
    public void setTaggedString(int token, int tag, String value) {
        mCoreMod.setTaggedString( token, tag, value);
    }

    @JavascriptInterface
    public void setTaggedBool(int token, int tag, boolean value) {
        mCoreMod.setTaggedBool(token, tag, value);
    }

    @JavascriptInterface
    public void setTaggedBlob(int token, int tag, byte[] value){
        mCoreMod.setTaggedBlob(token, tag, value);
    }

    @JavascriptInterface
    public int getConfigInt(String app, String key, int notFoundInt) {
        return  mCoreMod.getConfigInt(app, key, notFoundInt);
    }

    @JavascriptInterface
    public String getConfigString(String app, String key, String notFoundString){
        return mCoreMod.getConfigString(app, key, notFoundString);
    }

    @JavascriptInterface
    public boolean getConfigBool(String app, String key, boolean notFoundBool){
        return mCoreMod.getConfigBool(app, key, notFoundBool);
    }

    @JavascriptInterface
    public void setConfigInt(String app, String key, int value){
        mCoreMod.setConfigInt(app, key, value);
    }

    @JavascriptInterface
    public void setConfigString(String app, String key, String value){
        mCoreMod.setConfigString(app, key, value);
    }

    @JavascriptInterface
    public void setConfigBool(String app, String key, boolean value){
        mCoreMod.setConfigBool(app, key, value);
    }

    @JavascriptInterface
    public  int createHciDevice(int hciDevice, String deviceInit){
        JavaScriptNotifiable object = new JavaScriptNotifiable();

        int returnedToken = mCoreMod.createHciDevice(hciDevice, deviceInit, object);

        object.setToken(returnedToken);

        return returnedToken;
    }

    @JavascriptInterface
    public  void closeHciDevice(int hciDevice){
        mCoreMod.closeHciDevice(hciDevice);

    }

    @JavascriptInterface
    public   void attachHciDevice(int hciDevice, int windowHandle){
        mCoreMod.attachHciDevice(hciDevice, windowHandle);

    }

    @JavascriptInterface
    public void  detachHciDevice(int hciDevice){
        mCoreMod.detachHciDevice(hciDevice);
    }

    @JavascriptInterface
    public void sendKey(int hciDevice, int keyCode, boolean isDown){
        mCoreMod.sendKey(hciDevice, keyCode, isDown);
    }

    @JavascriptInterface
    public void sendChar(int hciDevice, char ch){
        mCoreMod.sendChar(hciDevice, ch);

    }

    @JavascriptInterface
    public void sendMouseMove(int hciDevice, int x, int y, int buttons){
        mCoreMod.sendMouseMove(hciDevice, x, y, buttons);

    }

    @JavascriptInterface
    public void   sendMouseClick(int hciDevice, int buttons){
        // Reuses sendMouseClickAt, passing -1 for both coordinates instead of a position.
        mCoreMod.sendMouseClickAt(hciDevice, -1, -1, buttons);

    }

    @JavascriptInterface
    public void sendMouseClickAt (int hciDevice, int x, int y,  int buttons){
        mCoreMod.sendMouseClickAt(hciDevice, x, y, buttons);
    }

    @JavascriptInterface
    public void sendMouseWheel  (int hciDevice,  int delta){
        mCoreMod.sendMouseWheel(hciDevice, delta);

    }

    /**
     * childJson is passed to the core unparsed, and the core's int result goes straight back to
     * the page.
     */
    @JavascriptInterface
    public int addNode(int parentToken, String childJson) {
        return mCoreMod.addNode(parentToken, childJson);
    }

    @JavascriptInterface
    public void removeNode(int nodeToRemove) {
        mCoreMod.removeNode(nodeToRemove);
    }

    @JavascriptInterface
    public void commitNode(int node) {
        mCoreMod.commitNode(node);
    }

    @JavascriptInterface
    public int getNode(int parentToken, String childName) {
        return mCoreMod.getNode(parentToken, childName);
    }

    @JavascriptInterface
    public String encryptPassword(String password) {return mCoreMod.encryptPassword(password);}

    @JavascriptInterface
    public String convertPassword(String password) {return mCoreMod.convertPassword(password);}

    @JavascriptInterface
    public String generateUuid(boolean withBraces) {return mCoreMod.generateUuid(withBraces);}

    @JavascriptInterface
    public int getAttachedObject(int windowHandle, String key, String defaultValue) {return mCoreMod.getAttachedObject(windowHandle, key, defaultValue);}

    @JavascriptInterface
    public void invokeAction (int sessionToken, String action) {
        mCoreMod.invokeAction(sessionToken, action);
    }

    @JavascriptInterface
    public void setViewScale(int sessionToken, float newScale, float x, float y) {
        mCoreMod.setViewScale(sessionToken, newScale, x, y);
    }

    @JavascriptInterface
    public void moveViewPosition(int sessionToken, float deltaX, float deltaY) {
        mCoreMod.moveViewPosition(sessionToken, deltaX, deltaY);
    }

    @JavascriptInterface
    public int moveViewByXDelta(int sessionToken, float deltaX) {
        return mCoreMod.moveViewByXDelta(sessionToken, deltaX);
    }

    @JavascriptInterface
    public int moveViewByYDelta(int sessionToken, float deltaY) {
        return mCoreMod.moveViewByYDelta(sessionToken, deltaY);
    }

    @JavascriptInterface
    public void signInTutor(String roomName) {
        Log.d("CoreModInterface", "signInTutor");

        mCoreMod.signInTutor(roomName);

    }

    @JavascriptInterface
    public void signOutTutor() {
        Log.d("CoreModInterface", "");

        mCoreMod.signOutTutor();
    }



    @JavascriptInterface
    public void respondToSurvey(int fetchType, int backupId, String password) {
        mCoreMod.respondToSurvey(fetchType, backupId, password);
    }

    @JavascriptInterface
    public void signInStudent(String password) {
        mCoreMod.signInStudent(password);
    }

    @JavascriptInterface
    public void signOutStudent() {
        mCoreMod.signOutStudent();
    }

    @JavascriptInterface
    public int createMessagingQuery(int node, int correspondentToken, String caption) {
        JavaScriptNotifiable object = new JavaScriptNotifiable();

        int returnedToken = mCoreMod.createMessagingQuery(node, correspondentToken, caption, object);

        object.setToken(returnedToken);

        return returnedToken;
    }

    @JavascriptInterface
    public void closeMessagingQuery(int queryToken) {
        mCoreMod.closeMessagingQuery(queryToken);
    }

    @JavascriptInterface
    public void execMessagingQuery(int queryToken) {
        mCoreMod.execMessagingQuery(queryToken);
    }

    @JavascriptInterface
    public int getMessageCount(int queryToken) {
        return mCoreMod.getMessageCount(queryToken);
    }

    @JavascriptInterface
    public int getMessageKey(int queryToken, int index) {
        return mCoreMod.getMessageKey(queryToken, index);
    }

    @JavascriptInterface
    public void eraseMessage(int queryToken, int index) {
        mCoreMod.eraseMessage(queryToken, index);
    }

    @JavascriptInterface
    public int getIndexedCount(int queryToken) {
        return mCoreMod.getIndexedCount(queryToken);
    }

    @JavascriptInterface
    public int getIndexForPos(int queryToken, int index) {
        return mCoreMod.getIndexForPos(queryToken, index);
    }

    @JavascriptInterface
    public void eraseIndexed (int queryToken, int index){
        mCoreMod.eraseIndexed(queryToken, index);
    }

    @JavascriptInterface
    public int getTaggedIntAt(int token, int tag, int index, int defaultValue) {
        return mCoreMod.getTaggedIntAt(token, tag, index, defaultValue);
    }

    @JavascriptInterface
    public boolean getTaggedBoolAt(int token, int tag, int index, boolean defaultValue) {
        return mCoreMod.getTaggedBoolAt(token, tag, index, defaultValue);
    }

    @JavascriptInterface
    public String getTaggedStringAt(int token, int tag, int index, String defaultValue) {
        return mCoreMod.getTaggedStringAt(token, tag, index, defaultValue);
    }


    /**
     * Creates a core thumbnail and returns its token. setToken returns the value it stores, so the
     * notifiable records the token and the method returns it in one step. The anonymous notifiable
     * replaces the default forwarding: it handles only notification 36 and drops every other type
     * before it reaches the page. For 36 it turns the image into a Base64 PNG in mBitmaps and
     * forwards the notification under the session token, so the page answers with
     * getThumbnail(sessionToken).
     */
    @JavascriptInterface
    public int createThumbnailForSession(final int sessionToken) {

        JavaScriptNotifiable notification = new JavaScriptNotifiable() {
            @SuppressWarnings("SpellCheckingInspection")
            @Override
            public void onNotification(int notificationType, int error, int context, int extra) {
                // 36: thumbnail data available
                if (notificationType == 36) {
                    // token is the inherited field filled by setToken. While it is still -2, or
                    // any other negative value, the notification is discarded.
                    int thumbnailToken = token;
                    if (thumbnailToken < 0) {
                        Log.e("CoreModInterface", "Thumbnail token invalid: " + thumbnailToken);
                        return;
                    }

                    try {
                        // Width and height default to 64 by 40 when the tags are missing.
                        // Otherwise they are the values startThumbnail wrote, rounded down to
                        // multiples of 4.
                        int width = getCoreMod().getTaggedInt(thumbnailToken, 34, 64);
                        int height = getCoreMod().getTaggedInt(thumbnailToken, 35, 40);
                        byte[] imageBlob = getCoreMod().getTaggedBlob(thumbnailToken, 292, new byte[]{});
                        if (imageBlob.length == 0) {
                            // Bitmap can not be created yet (no image data)
                            return;
                        }

                        // RGB_565 stores 2 bytes per pixel, so a 64 by 40 image needs exactly 64 *
                        // 40 * 2 = 5120 bytes. Any other length is rejected before
                        // copyPixelsFromBuffer, which needs the buffer to cover the whole bitmap.
                        // Both early returns skip the page notification.
                        if (imageBlob.length != width * height * 2) {
                            // Data size is not the right one
                            return;
                        }

                        // The blob is copied in as raw RGB_565 pixels, then re-encoded as lossless
                        // PNG, where the quality value is ignored. It is then Base64-encoded
                        // without line breaks so the string can go to the page unchanged.
                        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(imageBlob));
                        ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayBitmapStream);
                        String base64Image = Base64.encodeToString(byteArrayBitmapStream.toByteArray(), Base64.NO_WRAP);
                        // The bitmap is recycled once encoded. Only the Base64 string is kept,
                        // replacing any earlier image for the same session.
                        bitmap.recycle();
                        mBitmaps.put(sessionToken, base64Image);

                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(e);
                    }
                    // Also reached after an exception, so the page may be notified while
                    // getThumbnail still returns the previous image or null.
                    notification(sessionToken, notificationType, error, context, extra);
                }
            }
        };


        // getUserID() is -1 until a User object is bound or setUserToken runs; the second
        // createThumbnail argument is an empty string.
        return notification.setToken(mCoreMod.createThumbnail(getUserID(), "", notification));
    }

    /**
     * Static, like the map, so it empties the image cache for every bridge. The
     * session-to-thumbnail table keeps its entries, and closeThumbnail still works afterwards.
     */
    @JavascriptInterface
    public static void clearBitmaps() {

        mBitmaps.clear();
    }


    /**
     * Returns the latest Base64 PNG for the session, or null if none was stored or it has been
     * removed or cleared.
     */
    @JavascriptInterface
    public String getThumbnail(int sessionToken) {

        return mBitmaps.get(sessionToken);
    }

    /**
     * Drops the cached image, and if a thumbnail was recorded for the session, closes it in the
     * core and forgets the mapping. SparseIntArray.get returns 0 for a missing key, so 0 means no
     * thumbnail.
     */
    @JavascriptInterface
    public void closeThumbnail(int sessionToken) {
        mBitmaps.remove(sessionToken);

        int thumbnailToken = mSessionToThumbnail.get(sessionToken);
        if (thumbnailToken != 0) {
            mCoreMod.closeThumbnail(thumbnailToken);
            mSessionToThumbnail.delete(sessionToken);
        }

    }

    /**
     * -1 is ignored, so the page cannot clear the user token this way; only unbind resets it.
     */
    @JavascriptInterface
    public void setUserToken(int userToken) {

        if (userToken != -1)
           mUserToken = userToken;

    }

    /**
     * Makes sure the session has a thumbnail object, then attaches it with the requested size and
     * refresh interval. A session token of -1 is ignored.
     */
    @JavascriptInterface
    public void startThumbnail(final int sessionToken, int width, int height, int interval) throws CoreMissingException {

        if (sessionToken == -1) {
            return;
        }

        int thumbnailToken = mSessionToThumbnail.get(sessionToken);

        if (thumbnailToken == 0) {
            thumbnailToken = createThumbnailForSession(sessionToken);
            // Recorded before the readiness check, so a thumbnail that is not ready yet is reused
            // on the next call instead of a second one being created.
            mSessionToThumbnail.put(sessionToken, thumbnailToken);
        }

        // A negative thumbnail token passes this check, so it still gets the tag writes and the
        // attach call below.
        if (!isThumbnailReadyToAttach(thumbnailToken)) {
            // Thumbnail can not be attached yet
            return;
        }

        // Width and height are rounded down to a multiple of 4
        getCoreMod().setTaggedInt(thumbnailToken, 34, 4 * (width / 4));
        // A request for 130 by 75, for example, is stored as 128 by 72, and the notification
        // handler reads these values back as the expected image size.
        getCoreMod().setTaggedInt(thumbnailToken, 35, 4 * (height / 4));
        // The interval goes into its tag before attachThumbnail, so all three values are in place
        // when the attach happens.
        getCoreMod().setTaggedInt(thumbnailToken, 76, interval);
        getCoreMod().attachThumbnail(thumbnailToken, sessionToken);
    }

    @JavascriptInterface
    public boolean isThumbnailReadyToAttach(int thumbnailToken) throws CoreMissingException {
        // True for a negative token or when the core reports status 0 or 4. Any other status makes
        // startThumbnail return without attaching. The status can be queried twice per call.
        return thumbnailToken < 0 || getThumbnailStatus(thumbnailToken) == 0 ||
                getThumbnailStatus(thumbnailToken) == 4;
    }


    /**
     * Detaches only a recorded, positive thumbnail whose status is neither 3 nor 4. The mapping
     * and cached image stay, so startThumbnail can reattach the same thumbnail and getThumbnail
     * keeps returning the last image.
     */
    @JavascriptInterface
    public void stopThumbnail(int sessionToken) {

        if (sessionToken != -1) {
            int thumbnailToken = mSessionToThumbnail.get(sessionToken);
            if (thumbnailToken > 0 &&
                    getThumbnailStatus(thumbnailToken) != 3
                    && getThumbnailStatus(thumbnailToken) != 4) {
                getCoreMod().detachThumbnail(thumbnailToken);
            }
        }

    }

    @JavascriptInterface
    public int getThumbnailStatus(int thumbToken) {
        return mCoreMod.getThumbnailStatus(thumbToken);
    }

    @JavascriptInterface
    public int createInventory(int node, String caption) {
        JavaScriptNotifiable object = new JavaScriptNotifiable();

        int returnedToken = mCoreMod.createInventory(node, caption, object);

        object.setToken(returnedToken);

        return returnedToken;

    }

    @JavascriptInterface
    public void closeInventory(int token) {
        mCoreMod.closeInventory(token);
    }

    @JavascriptInterface
    public void attachInventory(int token, int windowId) {
        mCoreMod.attachInventory(token, windowId);
    }

    @JavascriptInterface
    public void detachInventory(int token) {
        mCoreMod.detachInventory(token);
    }

    @JavascriptInterface
    public int getInventoryStatus(int token){
        return mCoreMod.getInventoryStatus(token);
    }

    @JavascriptInterface
    public void refreshInventory(int token){
        mCoreMod.refreshInventory(token);
    }

    @JavascriptInterface
    public int createPinQuery(int node, int correspondentToken, String caption) {
        JavaScriptNotifiable object = new JavaScriptNotifiable();

        int returnedToken = mCoreMod.createPinQuery(node, correspondentToken, caption, object);

        object.setToken(returnedToken);

        return returnedToken;
    }

    @JavascriptInterface
    public void closePinQuery(int queryToken) {
        mCoreMod.closePinQuery(queryToken);
    }
    
    @JavascriptInterface
    public void execPinQuery(int queryToken) { mCoreMod.execPinQuery(queryToken); }

    @JavascriptInterface
    public int getPinQueryStatus(int queryToken) {
        return mCoreMod.getPinQueryStatus(queryToken);
    }
    
    @JavascriptInterface
    public int createActivity(int sessionToken, int windowId, String name) {
        JavaScriptNotifiable object = new JavaScriptNotifiable();

        int returnedToken = mCoreMod.createActivity(sessionToken, windowId, name, object);

        object.setToken(returnedToken);

        return returnedToken;
    }

    @JavascriptInterface
    public void closeActivity(int token){
        mCoreMod.closeActivity(token);
    }

    @JavascriptInterface
    public void adviseDevice(int token, int windowId, String value){
        mCoreMod.adviseDevice(token, windowId, value);
    }

    /**
     * Group objects get a forwarding notifiable like sessions; removeGroup and removeGroupFromRoom
     * both release them through the same core call.
     */
    @JavascriptInterface
    public int addGroup(String groupJson) {

        JavaScriptNotifiable object = new JavaScriptNotifiable();

        int returnedToken = mCoreMod.addGroup(groupJson, object);

        object.setToken(returnedToken);

        return returnedToken;
    }

    @JavascriptInterface
    public void removeGroup(int token) {
        mCoreMod.removeGroup(token);
    }

    /**
     * Makes the same core call as getListedNode.
     */
    @JavascriptInterface
    public int getTokenAtIndex(int token, int index) {
       return mCoreMod.getListedNode(token, index);
    }

    /**
     * Reads tag 13 at the given index, with "default" as the core fallback. "NULL" is returned
     * only when the core call throws.
     */
    @JavascriptInterface
    public String getTaggedStringAtIndex(int groupToken, int index) {
        Log.d("getTaggedStringAtIndex", "roomListToken: " + groupToken);
        String name = "NULL";
        try {
            name = mCoreMod.getTaggedStringAt(groupToken, 13, index, "default");
        } catch (Exception ignore) {}

        return name;
    }

    /**
     * This one-argument overload always passes node 0 to the core.
     */
    @JavascriptInterface
    public int getListSize(int token){
        Log.d("COreInterface getListSize", "listToken: " + token);
        return mCoreMod.getListSize(token, 0);
    }

    /**
     * Adding and removing clients map to groupNode and degroupNode, with the group passed as the
     * first, parent argument.
     */
    @JavascriptInterface
    public void addClientToGroup(int group, int tokenToAdd) {
        Log.d("CoreInterface groupNode", "parentToken: " + group + " : childToken:" + tokenToAdd);
        mCoreMod.groupNode(group,tokenToAdd );
    }

    @JavascriptInterface
    public void removeClientFromGroup(int group, int tokenToRemove) {
        Log.d("CoreInterface groupNode", "parentToken: " + group + " : childToken:" + tokenToRemove);
        mCoreMod.degroupNode(group,tokenToRemove );
    }

    @JavascriptInterface
    public void removeGroupFromRoom(int token) {
        mCoreMod.removeGroup(token);
    }

    @JavascriptInterface
    public int createQandA(int node, String caption) {
        JavaScriptNotifiable object = new JavaScriptNotifiable();

        int returnedToken = mCoreMod.createQandA(node, caption, object);

        object.setToken(returnedToken);

        return returnedToken;
    }

    @JavascriptInterface
    public int acceptQandA(int node, String caption) {
        JavaScriptNotifiable object = new JavaScriptNotifiable();

        int returnedToken = mCoreMod.acceptQandA(node, caption, object);

        object.setToken(returnedToken);

        return returnedToken;
    }

    @JavascriptInterface
    public void rejectQandA(int node, String error) {
        mCoreMod.rejectQandA(node, error);
    }

    @JavascriptInterface
    public void closeQandA(int qandAToken) {
        mCoreMod.closeQandA(qandAToken);
    }

    @JavascriptInterface
    public void attachQandA(int qandAToken, int windowId) {
        mCoreMod.attachQandA(qandAToken, windowId);
    }

    @JavascriptInterface
    public void detachQandA(int qandAToken) {
        mCoreMod.detachQandA(qandAToken);
    }

    @JavascriptInterface
    public int getQandAStatus(int qandAToken) {
        return mCoreMod.getQandAStatus(qandAToken);
    }

    @JavascriptInterface
    public void sendQandACommand(int qandAToken, int command, String data) {
        mCoreMod.sendQandACommand(qandAToken, command, data);
    }

    @JavascriptInterface
    public void sendSelectGroupResponse(int qandAToken, String error) { mCoreMod.sendSelectGroupResponse(qandAToken, error); }

    @JavascriptInterface
    public void resetEnrolledStudentForQandA(int qandAToken){
        mCoreMod.resetEnrolledStudentsForQandA(qandAToken);
    }

    @JavascriptInterface
    public void enrollStudentForQandA(int qandAToken, int token){
        mCoreMod.enrolStudentForQandA(qandAToken, token);
    }

    @JavascriptInterface
    public void startQandAMode(int qandAToken, int bounceMode){
        mCoreMod.startQandAMode(qandAToken, bounceMode);
    }

    @JavascriptInterface
    public void startQuestion(int qandAToken){
        mCoreMod.startQuestion(qandAToken);
    }

    @JavascriptInterface
    public void markStudent(int qandAToken, int studentToken, boolean marked ){
        mCoreMod.markStudent(qandAToken, studentToken, marked);
    }

    @JavascriptInterface
    public void bounce(int qandAToken) {mCoreMod.bounce(qandAToken);}

    @JavascriptInterface
    public void nextRound(int qandAToken) { mCoreMod.nextRound(qandAToken);}

    @JavascriptInterface
    public void endQandAMode(int qandAToken) { mCoreMod.endQandAMode(qandAToken); }

    /**
     * Preferences file behind setLocalStorage and getLocalStorage. It is separate from the
     * "Configuration" file that bind writes the shared path to.
     */
    private static final String PREFS_NAME = "NSSTutorPrefs";
    /**
     * File and key under which bind("DropBox") commits the shared path read from the core.
     */
    public static final String SHARED_PREFS_NAME = "Configuration";
    public static final String SHARED_PREFS_PATH_KEY = "SharedPath";

    /**
     * commit writes synchronously, so a following getLocalStorage sees the new value.
     */
    @JavascriptInterface
    public void setLocalStorage(String key, String value) {
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Answers through functionCallback instead of a return value. The stored string, or "{}" when
     * the key is absent, is pasted as fcnName's argument; getLocalStorage("k", "onLoad") with
     * nothing stored runs onLoad({}). Stored values therefore need to be JavaScript source, such
     * as JSON text.
     */
    @JavascriptInterface
    public void getLocalStorage(String key, String fcnName) {
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String result = settings.getString(key, "{}");
        functionCallback(fcnName, result);
    }

    /**
     * Sync storage uses the same preferences file, so a key written by either pair is visible to
     * both.
     */
    @JavascriptInterface
    public void setSyncStorage(String key, String value) {
        setLocalStorage(key, value);
    }

    @JavascriptInterface
    public void getSyncStorage(String key, String fcnName) {
        getLocalStorage(key, fcnName);
    }

    /**
     * Returns the first non-loopback address of the requested family, in interface enumeration
     * order, upper-cased. Any exception, or no matching address, yields "".
     */
    @JavascriptInterface
    public static String getIPAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = addr instanceof Inet4Address;
                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                // For IPv6 the zone after % is cut, so FE80::1%WLAN0 becomes
                                // FE80::1; an address without % is returned whole.
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                return delim<0 ? sAddr : sAddr.substring(0, delim);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Returns the SSID of the current Wi-Fi connection. A missing WifiManager, null info or any
     * other exception is logged, and "" is returned.
     */
    @JavascriptInterface
    public String getWifiSSID() {
        String ssid = "";
        try {
            WifiManager wm = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm.getConnectionInfo();
            // WifiInfo reports a textual SSID inside double quotes; every quote character is
            // removed.
            ssid = info.getSSID().replace("\"", "");
        } catch (Exception e) {
            Log.e(e);
        }
        return ssid;
    }

    @JavascriptInterface
    public void sendSessionCommand(int sessionToken,String parameter) {
        // Always sends command 2 with the page's parameter; this method offers no way to choose
        // another command.
        mCoreMod.sendSessionCommand(sessionToken, 2, parameter);
    }

    /**
     * Opens the tutor viewer for a session; -1 does nothing. The callbacks object is stored in the
     * static BasicSurfaceViewActivity.mInterface before startActivity, so the activity can find it
     * when it starts. It hands the viewer this bridge as its core, and when the viewer finishes it
     * clears the static field and destroys the CoreView it was given.
     */
    @JavascriptInterface
    public void watchStudent(int sessionToken) {
        if(sessionToken != -1){
            Intent intent = new Intent(mContext, TutorSurfaceViewActivity.class);
            intent.putExtras(BundleUtils.getSessionBundle(sessionToken));
            BasicSurfaceViewActivity.mInterface = new SurfaceViewActivity.AdvancedSurfaceViewInterface() {
                // CoreView supplied by the viewer through setCoreView, kept so onFinished can
                // destroy it.
                private CoreView mCoreView;
                @Override
                public void onFinished() {
                    // Cleared so the static field no longer references this bridge once the viewer
                    // has ended.
                    BasicSurfaceViewActivity.mInterface = null;
                    if (mCoreView != null) {
                        mCoreView.destroy();
                        mCoreView = null;
                    }
                    System.gc();
                }

                @Override
                public CoreInterfaceable getCoreMod() {
                    try {
                        return CoreModInterface.this;
                    } catch (Exception e) {
                        Log.e(e);
                    }
                    return null;
                }

                @Override
                public void onPause(int sessionToken) {}
                @Override
                public void onResume() {}
                @Override
                public void onUserExit() {}
                @Override
                public void onError() {
                    try {
                        // The error callback only shows a toast; it does not close the viewer
                        // itself.
                        Toast.makeText(mContext, R.string.theDisplayYouAreTryingToViewIsIncompatibleWithThisDevice, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Log.e(e);
                    }
                }


                @Override
                public void onShowChat(SurfaceViewActivity activity, int sessionId, View.OnTouchListener listener,
                                       int actionBarHeight, int previousHeight) {
                }

                @Override
                public void onSendMessage(SurfaceViewActivity activity, int sessionId, View.OnTouchListener listener,
                                          int actionBarHeight, int previousHeight) {
                }

                @Override
                public void onClientDisconnected() { }

                @Override
                public void onSendFeedback(SurfaceViewActivity activity, View.OnTouchListener listener,
                                           int actionBarHeight, int previousHeight) {
                }

                @Override
                public void styleActionBarPanel(View view) { }

                @Override
                public void onScreensizeChange(int width, int height) { }

                @Override
                public AbstractSurfaceViewActivityWStateAndKeyboard.OnKeyboardListenable getKeyboardListenable() {
                    return null;
                }

                @Override
                public OverlayFragment getOverlay() {
                    return null;
                }


                @Override
                public void setCoreView(CoreView coreView) {
                    mCoreView = coreView;
                }
            };
            mContext.startActivity(intent);
        }
    }

    @JavascriptInterface
    public void refreshTutor(){
        mCoreMod.refreshTutor();
    }

    /**
     * Finds the apps that could view the file and returns the icon of the first one that has an
     * icon, as a Base64 PNG. It returns null when no activity resolves or none has an icon. The
     * MIME type from getIntentFromPath decides which apps match.
     */
    @JavascriptInterface
    public String getBitmapForFileType(String path){
        Intent intent = getIntentFromPath(path);
        // With flags 0 all matching activities are listed, and their list order decides whose icon
        // is used.
        List<ResolveInfo> activities = mContext.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo info : activities) {
            Drawable icon = info.loadIcon(mContext.getPackageManager());
            if (icon != null) {
                Bitmap bitmap = drawableToBitmap(icon);

                // get our image encoded in Base64
                ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayBitmapStream);
                return Base64.encodeToString(byteArrayBitmapStream.toByteArray(), Base64.NO_WRAP);
            }
        }
        return null;
    }




    /**
     * A BitmapDrawable's own bitmap is returned directly. Any other drawable is drawn at its
     * intrinsic size onto a new ARGB_8888 bitmap.
     */
    @JavascriptInterface
    public Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Builds the viewing intent through FileUtils with the fileProvider string resource. An
     * ActivityNotFoundException from startActivity is passed to the caller.
     */
    @JavascriptInterface
    public void open (String path) throws ActivityNotFoundException{
        Intent intent = FileUtils.getIntentFromPath(mContext, mContext.getString(R.string.fileProvider), path);
        mContext.startActivity(intent);


    }

    @JavascriptInterface
    public static Intent getIntentFromPath(String path) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri = Uri.fromFile(new File(path));

        String type = getFiletypeFromURI(uri);
        if (type == null) {
            try {
                String fileExt = getFileExtension(uri.getPath());
                intent.setDataAndType(uri, "application/" + fileExt);
            } catch (Exception e) {
                intent.setData(uri);
            }
        } else {
            intent.setDataAndType(uri, type);
        }

        return intent;
    }

    /**
     * Returns the text after the last dot. With no dot, lastIndexOf gives -1, so the whole string
     * comes back.
     */
    @JavascriptInterface
    public static String getFileExtension(String s) {
        return s.substring(s.lastIndexOf(".") + 1);
    }

    @JavascriptInterface
    public static String getFiletypeFromURI(Uri uri) {
        String type;

        // The name-based table of URLConnection is tried on the full Uri string first.
        // getFileType's own lists are the fallback, and null means neither knew the extension.
        if ((type = URLConnection.guessContentTypeFromName(uri.toString())) == null) {

            type = getFileType(uri.toString());
        }
        return type;

    }

    /**
     * Classifies by the last dot-separated part of the string, ignoring case. A name with no dot
     * returns null.
     */
    @JavascriptInterface
    private static String getFileType(String name) {
        String[] items = name.split("\\.");
        if (items.length <= 1) {
            return null;
        }
        String ext = items[items.length -1];

        // An entry such as MPEG-4 matches only an extension spelled exactly that way.
        String[] allVideoFilesHandles = {"AAF", "3GP", "GIF", "ASF", "Divx", "AVCHD", "AVI", "CAM", "DAT","DSHv", "FLV", "M1V", "M2V", "FLA", "FLR", "SOL",  "M4V", "mkv",
                "WRAP", "MNG", "mov", "MPEG", "mpg", "mpe", "MPEG-4", "mp4", "MXF", "ROQ", "NSV", "Ogg", "RM", "SVI", "SMI", "SWF", "WMV"};

        String[] allAudioFilesHandles = {"3gp","aac", "act", "AIFF", "ALAC", "amr", "Au", "awb", "dct", "dss", "dvf", "flac", "gsm", "iklax", "IVS",
                "m4a", "m4p", "mmf", "mp3", "mpc", "msv", "ogg", "Opus", "ra", "raw", "TTA", "vox", "wav", "wv", "wma"};

        for (int i = 0; i < allVideoFilesHandles.length; i++){
            if (ext.equalsIgnoreCase(allVideoFilesHandles[i])){
                return  "video/*";
            }
        }

        for (int i = 0; i < allAudioFilesHandles.length; i++){
            if (ext.equalsIgnoreCase(allAudioFilesHandles[i])){
                return  "audio/*";
            }
        }

        return  null;
    }

    /**
     * Writes 5 into tags 417 and 425 of the licence-server token. NativeService must provide a
     * CoreLicenseServer; otherwise ServiceMissingException reaches the caller.
     */
    @JavascriptInterface
    public void setLimitedUser(boolean limitedUser) throws NativeService.ServiceMissingException {
        Log.e("CoreModInterface", "setLimitedUser");

        NativeService.getInstance();
        int licenseToken = ((CoreLicenseServer) NativeService.getLicenseServer()).mToken;

        mCoreMod.setTaggedInt(licenseToken, 417, 5);
        mCoreMod.setTaggedInt(licenseToken, 425, 5);
    }


    /**
     * Returns Settings.Secure.ANDROID_ID. A device ID handed to saveLicenceInfo has its dashes
     * stripped before decryptValue builds the IV from it.
     */
    @JavascriptInterface
    public String getDeviceID() {
        return  Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Reads the stored licence from the licence-server token into a JSON object for the page. It
     * also overwrites mLicenseToken with that token, so a later updateLicence writes to the same
     * object. A JSON or core failure leaves the result as "".
     */
    @JavascriptInterface
    public String getStoredLicence() {
        String result = "";

        try {

            NativeService.getInstance();
            mLicenseToken = ((CoreLicenseServer) NativeService.getLicenseServer()).mToken;
            // Productization is bound with no notifiable, only so tag 75 can be read for
            // ProductCode; it is unbound once the object is built.
            int product = mCoreMod.bind("Productization", null);

            JSONObject licenseInfo = new JSONObject();

            licenseInfo.put("Name", mCoreMod.getTaggedString(mLicenseToken, 13, "dft"));
            licenseInfo.put("Organisation", mCoreMod.getTaggedString(mLicenseToken, 414, "dft"));
            licenseInfo.put("ExpiryDate", mCoreMod.getTaggedString(mLicenseToken, 418, "dft"));
            licenseInfo.put("Licensee", mCoreMod.getTaggedString(mLicenseToken, 416, "dft"));
            licenseInfo.put("SerialNumber", mCoreMod.getTaggedString(mLicenseToken, 96, "dft"));
            licenseInfo.put("Email", mCoreMod.getTaggedString(mLicenseToken, 415, "dft"));
            // The password is never read back; the page always receives the string "undefined".
            licenseInfo.put("Password", "undefined");
            licenseInfo.put("LicensedCount", mCoreMod.getTaggedInt(mLicenseToken, 417, 0));
            licenseInfo.put("Authorisation", mCoreMod.getTaggedString(mLicenseToken, 11, "dft"));
            licenseInfo.put("ProductCode", mCoreMod.getTaggedInt(product, 75, 0));
            licenseInfo.put("Manufacturer", mCoreMod.getTaggedString(((DeviceStatus) NativeService.getDevice()).mToken, 423, "dft"));
            licenseInfo.put("Model", mCoreMod.getTaggedString(((DeviceStatus) NativeService.getDevice()).mToken, 424, "dft"));
            licenseInfo.put("Platform", mCoreMod.getTaggedInt(((DeviceStatus) NativeService.getDevice()).mToken, 86, 0));
            licenseInfo.put("DeviceSerialNumber", mCoreMod.getTaggedString(((DeviceStatus) NativeService.getDevice()).mToken, 96, "dft"));
            licenseInfo.put("LicenceVersion", mCoreMod.getTaggedInt(mLicenseToken, 419, 0));

            // A tag 4 value of 0 is reported as 18, and any other value n as n + 16. So 1 gives
            // 17, and 2 also gives 18.
            if(mCoreMod.getTaggedInt(mLicenseToken, 4, 0) == 0){
                licenseInfo.put("LicenceType", 18);
            }else{
                licenseInfo.put("LicenceType", mCoreMod.getTaggedInt(mLicenseToken, 4, 0) + 16);
            }

            Log.i("COREMODINTERFACE", "GET STORED LICENCE START LOGGING");

            Log.i("CoreModInterface", "stored licence loaded");

            mCoreMod.unbind(product);

            result = licenseInfo.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (CoreMissingException e) {
            Log.e(e);
        }

        return result;
    }

    @JavascriptInterface
    public void abortLicenceRegistration() {
        Log.v("CoremodInterface", "abortLicenceRegistration");
    }

    /**
     * Decrypts a licence blob and stores it through updateLicence. By position, decryptValue
     * hashes licenseInfo into the key, uses deviceID without dashes for the IV, and decrypts
     * secretWord as Base64 ciphertext. Every key read below is required: a missing one throws
     * JSONException, which, like any decryption failure, is only logged, and nothing is stored.
     */
    @JavascriptInterface
    public void saveLicenceInfo(String licenseInfo, String deviceID, String secretWord) {
        Log.e("SAVE LICENCE INFO", "SAVE LICENCE INFO");
        try {
            String decryptedString = decryptValue(licenseInfo, deviceID.replace("-", ""), secretWord);

            JSONObject licenceObject = new JSONObject(decryptedString);
            Log.e("JSONOBJECT", "JSONOBJECT parsed");

            int licenceVersion = licenceObject.getInt("LicenceVersion");
            int licenceType = licenceObject.getInt("LicenceType");
            String serialNo = licenceObject.getString("SerialNumber");
            String licenseeName = licenceObject.getString("LicenseeName");
            String authorisation = licenceObject.getString("Authorisation");
            String name = licenceObject.getString("Name");
            String organisation = licenceObject.getString("Organisation");
            String email = licenceObject.getString("Email");
            int quantity = licenceObject.getInt("Quantity");
            String expiryDate = licenceObject.getString("ExpiryDate");
            int productCode = licenceObject.getInt("ProductCode");
            String productVersion = licenceObject.getString("ProductVersion");
            String deviceIdentifier = licenceObject.getString("DeviceIdentifier");

            // Fields are passed in updateLicence's parameter order, which puts productCode before
            // quantity, unlike the order they were read.
            updateLicence(licenceVersion, licenceType, serialNo, licenseeName,
                    authorisation, name, organisation,
                    email, productCode, quantity, expiryDate, deviceIdentifier, productVersion);
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Decrypts with AES in CBC mode and PKCS7 padding. The key is the SHA-256 of m's bytes in the
     * default charset, and the IV is deviceID parsed as a GUID into 16 bytes, so deviceID must
     * hold at least 32 hex digits once dashes are removed. encodedStringData is Base64-decoded
     * before decryption, and the plaintext is read as UTF-8. A wrong key, IV or padding surfaces
     * as one of the declared exceptions.
     */
    @JavascriptInterface
    public static String decryptValue(String m, String deviceID,
                                      @SuppressWarnings("SpellCheckingInspection") String encodedStringData)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException, ShortBufferException, NoSuchProviderException, IOException {
        // Dashes are removed here too, so callers may pass the ID with or without them.
        String iVString = deviceID.replace("-", "");
        byte[] iV = guidToByteArray(iVString.toUpperCase());
        byte[] encodedData = Base64.decode(encodedStringData, Base64.DEFAULT);
        String secret = m;
        byte[] key = getHash(secret.getBytes());

        Cipher decrypt = Cipher.getInstance("AES/CBC/PKCS7Padding");

        // SecretKeySpec takes the 32-byte hash, making this AES-256, and CBC needs exactly the 16
        // IV bytes guidToByteArray produces.
        decrypt.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(iV));

        byte[] decryptedBytes = decrypt.doFinal(encodedData);
        String decryptedString = new String(decryptedBytes, "UTF-8");

        return decryptedString;

    }

    /**
     * Returns the 32-byte SHA-256 digest of data. If the algorithm is unavailable, it returns an
     * empty array instead of throwing.
     */
    @JavascriptInterface
    public static byte[] getHash(byte[] data) throws UnsupportedEncodingException {
        byte[] returnData;
        try {
            @SuppressWarnings("SpellCheckingInspection")
            MessageDigest sha256Digest = MessageDigest.getInstance("SHA-256");
            sha256Digest.update(data);
            returnData = sha256Digest.digest();
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            returnData = new byte[0];
        }
        return returnData;
    }


    /**
     * Converts 32 hex digits into 16 bytes, with the first three GUID fields in little-endian
     * order. Only the first 32 characters are read, and a shorter string throws
     * StringIndexOutOfBoundsException. A non-hex character counts as -1 from Character.digit.
     */
    @JavascriptInterface
    public static byte[] guidToByteArray(String guid) {
        byte[] byteArrayGuid = new byte[16];

        // Convert hex pairs to bytes
        for(int i = 0; i < 32; i += 2)
            byteArrayGuid[i/2] = (byte)((Character.digit(guid.charAt(i), 16) << 4) + Character.digit(guid.charAt(i+1), 16));

        // Reverse the first four bytes
        for(int i=0;i<4;i++) {
            // The first four bytes are rebuilt from the hex pairs read backwards. For 00112233…, i
            // = 0 reads characters 6 and 7 (33), then 22, 11 and 00, so bytes 0 to 3 become 33 22
            // 11 00.
            int cur = 7-i*2;
            byteArrayGuid[i]=(byte)((byte)16*(byte)Character.digit(guid.charAt(cur-1),16)+(byte)Character.digit(guid.charAt(cur),16));
        }

        // Swap bytes 4/5 and 6/7
        byte fixFirst = byteArrayGuid[4];
        // The two swaps reverse the next two 2-byte fields, so 44 55 66 77 becomes 55 44 77 66;
        // bytes 8 to 15 keep their order.
        byteArrayGuid[4] = byteArrayGuid[5];
        byteArrayGuid[5] = fixFirst;

        byte fixSecond = byteArrayGuid[6];
        byteArrayGuid[6] = byteArrayGuid[7];
        byteArrayGuid[7] = fixSecond;

        return byteArrayGuid;
    }


    /**
     * Writes the licence fields into tags of mLicenseToken and asks the core to apply them. These
     * are the same tags getStoredLicence reads for name, organisation, email, expiry, licensee,
     * serial, count and authorisation. mLicenseToken must already come from bind("Licensing") or
     * getStoredLicence.
     */
    @JavascriptInterface
    public void updateLicence(int licenseVersion, int licenseType, String serialNumber,
                              String licensee, String authorisation, String name, String organisation,
                              String email, int productCode, int quantity, String expiryDate,
                              String deviceIdentifier, String productVersion){
        Log.e("UPDATE LICENCE INFO", "UPDATE LICENCE INFO");

        mCoreMod.setTaggedString(mLicenseToken, 13, name);
        mCoreMod.setTaggedString(mLicenseToken, 414, organisation);
        mCoreMod.setTaggedString(mLicenseToken, 415, email);
        mCoreMod.setTaggedString(mLicenseToken, 418, expiryDate);
        mCoreMod.setTaggedString(mLicenseToken, 416, licensee);
        mCoreMod.setTaggedString(mLicenseToken, 96, serialNumber);
        mCoreMod.setTaggedInt(mLicenseToken, 417, quantity);
        mCoreMod.setTaggedString(mLicenseToken, 11, authorisation);


        // getStoredLicence reports tag 4 through its +16 mapping, so a type of 1 stored here is
        // read there as 17.
        mCoreMod.setTaggedInt(mLicenseToken, 4, licenseType);

        // Runs after every tag write, so the core sees the complete set of values.
        mCoreMod.updateLicence(mLicenseToken);

        Log.v("CoreModInterface", "UPDATE LICENCE START LOGGING");
        Log.v("CoreModInterface", "updateLicense licenceVersion: " + licenseVersion);
        Log.v("CoreModInterface", "updateLicense licenceType: " + licenseType);
        Log.v("CoreModInterface", "updateLicense licenseeName: " + licensee);
        Log.v("CoreModInterface", "updateLicense name: " + name);
        Log.v("CoreModInterface", "updateLicense email: " + email);
        Log.v("CoreModInterface", "updateLicense quantity: " + quantity);
        Log.v("CoreModInterface", "updateLicense expiryDate: " + expiryDate);
        Log.v("CoreModInterface", "updateLicense deviceIdentifier: " + deviceIdentifier);
        Log.v("CoreModInterface", "updateLicense productVersion: " + productVersion);
        Log.v("CoreModInterface", "UPDATE LICENCE END LOGGING");
    }

    @JavascriptInterface
    public String getLocale() {
        Log.v("getLocale", "getLocale: " + Locale.getDefault().getLanguage());

        // Only the language code of the default locale is returned, such as "en", without region
        // or script.
        return Locale.getDefault().getLanguage();
    }

    @JavascriptInterface
    public String getProductVersion() {
        Log.v("getProductVersion", "getProductVersion");

        return mContext.getResources().getString(com.zalmetix.library.R.string.productVersion);
    }

    @JavascriptInterface
    public String getProductShortName() {
        Log.v("getProductShortName", "getProductShortName");
        return mContext.getResources().getString(R.string.shortProductName);
    }

    @JavascriptInterface
    public String getLongProductName() {
        Log.v("getLongProductName", "getLongProductName");
        return mContext.getResources().getString(R.string.longProductName);
    }

    /**
     * Loads licensing/locales/<name>/messages.json from the assets; "de", for example, reads
     * licensing/locales/de/messages.json. It returns null when the file cannot be opened or read.
     */
    @JavascriptInterface
    public String loadJSONFromAsset(String localeJSONFile) {
        Log.v("loadJSONFromAsset", "loadJSONFromAsset");
        String json = null;
        InputStream is = null;
        try {
            is = mContext.getAssets().open("licensing/locales/" + localeJSONFile + "/messages.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    @JavascriptInterface
    public void console(String message) {
        Log.d("console", "message: " + message);
    }

    /**
     * Gathers device details for the page from the device token's tags. ServiceMissingException
     * from NativeService reaches the caller, while a JSONException returns whatever was added so
     * far.
     */
    @JavascriptInterface
    public String getBuildSpecs() throws NativeService.ServiceMissingException {


        JSONObject buildObject = new JSONObject();

        try {
            buildObject.put("Manufacturer", mCoreMod.getTaggedString(((DeviceStatus) NativeService.getDevice()).mToken, 423, "dft"));
            buildObject.put("Model", mCoreMod.getTaggedString( ((DeviceStatus) NativeService.getDevice()).mToken, 424, "dft"));
            // The platform number is turned into a name, so 10 gives "Android".
            buildObject.put("Platform", getFriendlyPlatformString(mCoreMod.getTaggedInt( ((DeviceStatus) NativeService.getDevice()).mToken, 86, 0)));
            buildObject.put("DeviceSerialNumber", mCoreMod.getTaggedString(((DeviceStatus) NativeService.getDevice()).mToken, 96, "dft"));

        } catch (JSONException e) {
            Log.e(e);
        }

        return buildObject.toString();
    }

    /**
     * Any value outside 1 to 12 gives "Unavailable", including 0, the default getBuildSpecs passes
     * when the tag is missing.
     */
    @JavascriptInterface
    public String getFriendlyPlatformString(int value) {
        String platformString = "Unavailable";

        switch (value) {
            case 1: platformString="Windows16";break;
            case 2: platformString="Windows95";break;
            case 3: platformString="OS2";break;
            case 4: platformString="Windows";break;
            case 5: platformString="WindowsCE";break;
            case 6: platformString="Linux";break;
            case 7: platformString="Unix";break;
            case 8: platformString="Mac";break;
            case 9: platformString="IOS";break;
            case 10: platformString="Android";break;
            case 11: platformString="Chrome";break;
            case 12: platformString="WindowsRT";break;
            default: break;
        }

        return platformString;
    }

    /**
     * Reads tag 31 of the tutor token. It returns "" when the tag is absent or NativeService
     * reports no tutor.
     */
    @JavascriptInterface
    public String getOEMName() {

        try {
            return mCoreMod.getTaggedString(NativeService.getTutor().mToken, 31, "");
        } catch (NativeService.ServiceMissingException e) {
            e.printStackTrace();
        }

        return "";
    }

    @SuppressWarnings("EmptyMethod")
    @JavascriptInterface
    public void revokeReward(int studentToken){
    }

    @SuppressWarnings("EmptyMethod")
    @JavascriptInterface
    public void giveReward(int studentToken){
    }

    @SuppressWarnings("EmptyMethod")
    @JavascriptInterface
    public void transferFile(int studentToken){
    }


    @SuppressWarnings("EmptyMethod")
    @JavascriptInterface
    public void onLicenceReturn(int licenceToken, String iPADComponent) {
    }

    @SuppressWarnings("EmptyMethod")
    @JavascriptInterface
    public void unlockClient(int studentToken) {
    }

    @SuppressWarnings("EmptyMethod")
    @JavascriptInterface
    public void lockClient(int studentToken) {
    }

    @SuppressWarnings("EmptyMethod")
    @JavascriptInterface
    public void clearAllRewards(int studentToken) {
    }

    @SuppressWarnings("EmptyMethod")
    @JavascriptInterface
    public void flushLogging() {
    }

    //endregion

    //region Class definitions

    public class JavaScriptNotifiable implements Notifiable {

         // init token to an unreachable value
        public int token = -2;

        /**
         * Only a name other than "Default" turns on notification logging, so passing "Default" to
         * the second constructor behaves like the first.
         */
        private String mName = "Default";

       public JavaScriptNotifiable()
        {
        }

        public JavaScriptNotifiable(String name)
        {
            mName = name;
        }

        /**
         * Stores and returns the token, so callers can record it and return it in one expression.
         * Until this is called, token stays -2.
         */
        public int setToken(int token) {
            this.token = token;

            return token;
        }

        /**
         * Forwards every notification to the page through the outer notification(), which posts it
         * to mHandler; the class is non-static so it can reach that method.
         * createThumbnailForSession overrides this to cache images first.
         */
        @Override
        public void onNotification(int notificationType, int error, int context, int extra) {
            if(mName.equals("Default") == false)
            {
                // The log label joins the name and current token, such as "createSession: 12",
                // before the notification values.
                Log.logNotification(mName + ": " + token, notificationType, error, context, extra);
            }
            notification(token, notificationType, error, context, extra);
        }
    }
    //endregion

}
