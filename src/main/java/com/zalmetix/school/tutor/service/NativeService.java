/*
 * Runs the tutor app's native core inside a service. start builds a core, passes it configuration
 * read from resources, and creates the tutor-side core objects, the license handler and a Wi-Fi
 * receiver; stop tears these down and posts the core's shutdown last. Other code reaches the
 * running service through static getters that go through getInstance and throw a typed missing
 * exception when the service or the requested object is absent. Chats are kept in one map keyed by
 * session token, filled when this side starts a chat or a student's request arrives, and emptied
 * on disconnects. The Wi-Fi receiver reports connection changes and signal level to the device
 * status object.
 */
package com.zalmetix.school.tutor.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.CoreMod;
import com.zalmetix.decatur.CoreModImpl;
import com.zalmetix.decatur.Notifiable;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.ActiveTransferList;
import com.zalmetix.decatur.object.Chat;
import com.zalmetix.decatur.object.ChatContainer;
import com.zalmetix.decatur.object.ChatElement;
import com.zalmetix.decatur.object.ChatMemberData;
import com.zalmetix.decatur.object.Client;
import com.zalmetix.decatur.object.ClientSession;
import com.zalmetix.decatur.object.CoreLicense;
import com.zalmetix.decatur.object.CoreLicenseManual;
import com.zalmetix.decatur.object.CoreLicenseServer;
import com.zalmetix.decatur.object.CoreList;
import com.zalmetix.decatur.object.CoreRegister;
import com.zalmetix.decatur.object.CoreRoom;
import com.zalmetix.decatur.object.CoreSurvey;
import com.zalmetix.decatur.object.CoreTutor;
import com.zalmetix.decatur.object.DeviceStatus;
import com.zalmetix.decatur.object.FileExplorer;
import com.zalmetix.decatur.object.QandASession;
import com.zalmetix.decatur.object.RoomList;
import com.zalmetix.decatur.object.Session;
import com.zalmetix.decatur.object.StudentList;
import com.zalmetix.decatur.object.Thumbnail;
import com.zalmetix.library.common.service.NativeWrappingService;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.fragment.signIn.SignInFragment;
import com.zalmetix.school.tutor.utils.NotificationAdapter;
import com.zalmetix.school.tutor.utils.NotificationIcon;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CoreInterfaceable by handing out the core held in mCoreModImpl, so the core objects
 * built in start can be constructed with this service as their context.
 */
public class NativeService extends NativeWrappingService implements CoreInterfaceable {

    /** The languages whose help pages ship in assets/. */
    private static final String[] SUPPORTED_COUNTRY_CODES = {"en"};

    /**
     * ServiceMissingException extends CoreMissingException, so a catch for CoreMissingException
     * also catches every missing-object exception declared below, which all descend from it.
     */
    public static class ServiceMissingException extends CoreMissingException {
        private static final long serialVersionUID = -2067717573387872866L;

    }

    /**
     * Extends Exception directly, outside the core-missing chain, so a catch for
     * CoreMissingException does not catch it.
     */
    public static class CoreResourceMissingException extends Exception {
        private static final long serialVersionUID = -8024655594904050623L;

    }

    public static class TutorMissingException extends ServiceMissingException {
        private static final long serialVersionUID = -6920504839590827381L;
    }

    /**
     * Thrown by getRoom while no room has been stored through setRoom.
     */
    public static class RoomMissingException extends TutorMissingException {
        private static final long serialVersionUID = -69950405001672860L;
    }

    public static class DeviceMissingException extends TutorMissingException {
        private static final long serialVersionUID = -2194887972583740501L;
    }

    /**
     * Thrown by getRegister and getSurvey when the service lacks that object.
     */
    public static class SurveyMissingException extends TutorMissingException {
        private static final long serialVersionUID = -6920504839590827381L;
    }

    /**
     * Created in start and cleared in the last step of stop; while it is null or its core is not
     * initialised, both getters below throw CoreMissingException.
     */
    private CoreModImpl mCoreModImpl;


    /**
     * Throws rather than returning null, so callers can use the result directly; isCoreStarted
     * turns the throw into false.
     */
    @Override
    public CoreMod getCoreMod() throws CoreMissingException {
        if (mCoreModImpl == null || !mCoreModImpl.isCoreInititialised())
            throw new CoreMissingException();
        else
            return mCoreModImpl.getCoreMod();
    }

    @Override
    public int getUserID() throws CoreMissingException {
        if (mCoreModImpl == null || !mCoreModImpl.isCoreInititialised())
            throw new CoreMissingException();
        else
            return mCoreModImpl.getUserID();
    }

    /**
     * Returns the default locale's language code when it matches an entry of
     * SUPPORTED_COUNTRY_CODES, ignoring case, and "en" otherwise; with a German locale "de" is not
     * listed, so the result is "en".
     */
    public static String getCountryCode() {
        final String country = Locale.getDefault().getLanguage();

        boolean supported = false;
        for (final String code : SUPPORTED_COUNTRY_CODES) {
            if (code.equalsIgnoreCase(country)) {
                supported = true;
            }
        }

        if (!supported) {
            return "en";
        }

        return country;
    }

    /**
     * Filled in start; each stays null if start stops early on a missing core, which is why stop
     * null-checks them and the static getters throw.
     */
    private CoreTutor mTutor;
    private RoomList mRoomList;
    private CoreList mStudentList;
    private CoreList mActiveTransferList;
    private QandASession mQandASession;
    private DeviceStatus mDevice;
    private ConnectivityManager mConnectivityManager;
    private CoreRegister mCoreRegister;

    private CoreSurvey mCoreSurvey;

    /**
     * Both are set to the app's internal files directory in start; they stay empty strings until
     * then.
     */
    public static String STORE_DIRECTORY = "";
    public static String LOG_DIRECTORY = "";


    /**
     * Intent action that killStudent broadcasts for each running student process it finds.
     */
    private static final String BROADCAST_STOP_STUDENT = "com.zalmetix.school.student.receiver.ShutdownReceiver";

    public static final String CONFIGURATION = "configuration";
    public static final String PERSISTED_SHARE_PATH = "SHARE_PATH";
    public static final String PERSISTED_TEAMS = "PERSISTED_TEAMS";

    private CoreRoom mRoom;
    /**
     * Only one of mLicenseManual and mLicenseServer is created in start, chosen by the licenceType
     * resource.
     */
    CoreLicense mLicense;
    CoreLicenseManual mLicenseManual;
    CoreLicenseServer mLicenseServer;

    /**
     * Starts at -1 and is handed out as is by getLicenseToken.
     */
    private int mLicenseToken = -1;

    /**
     * Passed to the core at init, so every task the core posts is run through this service's
     * mHandler.
     */
    private CoreModImpl.Handler mCoreHandler = new CoreModImpl.Handler() {
        @Override
        public void post(final Runnable task) {
            mHandler.post(task);
        }
    };

    /**
     * Any signal from the core, whatever its code and uri, kills this app's own process.
     */
    private CoreMod.SignalHandler mCoreSignalHandler = new CoreMod.SignalHandler() {
        @Override
        public void onSignal(int code, String uri) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    };

    @Override
    public void start() {
        // The static recycle calls run before the new core and its objects exist.
        Client.recycle();
        CoreRoom.recycle();
        Thumbnail.recycle();

        SignInFragment.recycle();
        Log.e("NativeService", "ID: " + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        // Asks any running student process on this device to shut down before the tutor core
        // starts.
        killStudent(this);


        // Logs and the core store use internal storage, while the second storage path prefers the
        // app's external files directory plus "/decatur/"; getExternalFilesDir returns null when
        // shared storage is unavailable, so the internal directory plus "/decatur/" is used
        // instead.
        LOG_DIRECTORY = STORE_DIRECTORY = getFilesDir().getAbsolutePath();
        String storageDirectory;


        File externalStoragePath = getExternalFilesDir(null);
        if (externalStoragePath != null) {
            storageDirectory = externalStoragePath.getAbsolutePath() + "/decatur/";

        } else {
            storageDirectory = STORE_DIRECTORY + "/decatur/";
        }

        // A failed log setup is only logged, and start carries on.
        try {
            Log.init(LOG_DIRECTORY);
        } catch (IOException e1) {
            Log.e(e1);
        }

        // The product settings go to the core as one JSON string; if a put fails the exception is
        // printed and the keys added so far are still passed on.
        JSONObject jsonObject = new JSONObject();

        try {

            jsonObject.put("CharEncoding", this.getResources().getString(R.string.codepage));
            jsonObject.put("OemName", this.getResources().getString(R.string.oemName));
            jsonObject.put("ProductName", this.getResources().getString(R.string.productName));
            jsonObject.put("ProductShortname", this.getResources().getString(R.string.shortProductName));
            jsonObject.put("ProductVer", this.getResources().getString(R.string.productVersion));
            jsonObject.put("LicenceVersion", this.getResources().getString(R.string.licenseVersion));
            jsonObject.put("AcceptedLicenceTypes", this.getResources().getInteger(R.integer.licenceType));
            jsonObject.put("ProductCode", this.getResources().getInteger(R.integer.productCode));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        mCoreModImpl = new CoreModImpl();
        // mUserNotifiable is registered here, so chat requests from the core reach acceptChat.
        mCoreModImpl.init(2,STORE_DIRECTORY,storageDirectory,mCoreHandler, mCoreSignalHandler, mUserNotifiable, jsonObject.toString());

        // Both locks are taken once the core exists and are released in stop before the core dies.
        aquireWifiLock();
        aquireCpuLock();

        // getCoreMod throws if the core failed to initialise, which skips every object after that
        // point and goes to the catch that stops the service.
        try {
            mTutor = new CoreTutor(this);
            // Binds the core's "Groups" node; its notifiable only logs, and the returned binding
            // is handed to RoomList.
            mRoomList = new RoomList(this, getCoreMod().bind("Groups", new Notifiable() {

                @Override
                public void onNotification(int observerID, int notificationID, int param0, int param1) {
                    Log.logNotification("bind-groups", observerID, notificationID, param0, param1);
                }
            }));
            mStudentList = new StudentList(this);
            mActiveTransferList = new ActiveTransferList(this);
            mQandASession = new QandASession(this);
            mCoreRegister = new CoreRegister(this);
            mCoreSurvey = new CoreSurvey(this);
            mDevice = new DeviceStatus(this, this);
            mLicense = new CoreLicense(this);
            // A licenceType of 1 builds the server license and any other value builds the manual
            // one, so the getter for the other variant throws TutorMissingException.
            if (getResources().getInteger(R.integer.licenceType) == 1) {
                mLicenseServer = new CoreLicenseServer(this);
            } else {
                mLicenseManual = new CoreLicenseManual(this);
            }

            // Gives the core the localised messages under fixed indexes 0 to 9; an index here must
            // match the one the core uses for that message.
            getCoreMod().registerString(0, getResources().getString(R.string.youReceivedARewardForAnsweringCorrectly));
            getCoreMod().registerString(1, getResources().getString(R.string.youAnsweredCorrectlyAndDoNotNeedToAnswerAgain));
            getCoreMod().registerString(2, getResources().getString(R.string.youReceivedARewardForAnsweringCorrectlyAndWillNotBeAskedAnotherQuestion));
            getCoreMod().registerString(3, getResources().getString(R.string.youLostARewardForAnsweringIncorrect));
            getCoreMod().registerString(4, getResources().getString(R.string.youAnsweredIncorrectlyAndWontBeAskedAnotherQuestion));
            getCoreMod().registerString(5, getResources().getString(R.string.youLostARewardForAnsweringIncorrectlyAndWontBeAskedAnotherQuestion));
            getCoreMod().registerString(6, getResources().getString(R.string.youGainedARewardForAssessingSCorrectly));
            getCoreMod().registerString(7, getResources().getString(R.string.youLostARewardForAssessingSIncorrectly));
            getCoreMod().registerString(8, getResources().getString(R.string.youHaveBeenRandomlySelected));
            getCoreMod().registerString(9, getResources().getString(R.string.teamd));


        }
        catch (CoreMissingException e) {
            Log.e(e);
            // Nothing more starts: the service stops without listening to the network.
            stopSelf();
            return;
        }

        // Stores the share folder path under SHARE_PATH in the "configuration" preferences; a
        // missing core is only logged, and the receiver is still registered.
        try {
            setPersistedValue(PERSISTED_SHARE_PATH, FileExplorer.getFileExplorer(this).getDropboxPath());
        } catch (CoreMissingException e) {
            Log.e(e);
        }
        // Registered last, since the receiver calls mDevice, which exists only once the objects
        // above are built.
        registerFilters();
    }

    /**
     * Scans the running processes and sends the stop broadcast once for each process whose name
     * starts with the student package prefix.
     */
    public static void killStudent(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
            if (procInfo.processName.startsWith("com.zalmetix.school.student")) {
                context.sendBroadcast(new Intent(BROADCAST_STOP_STUDENT));
                Log.e("NativeService", "Killing Student");
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        Log.d("NativeService", "Starting Service...");
        NotificationIcon icon = NotificationAdapter.createTutorIcon(this);
        if(icon != null)
            startForeground(1, icon.getNotification());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void stop() {
        // Teardown order matters. The core objects are destroyed while the core is still alive,
        // then the locks and receiver are released, and only then is the core itself released. An
        // object that a failed start never made is skipped. Any exception aborts the rest of the
        // block and is only printed.
        try {
            synchronized (this) {
                FileExplorer.destroyAll();
                if (mTutor != null) mTutor.destroy();
                if (mRoomList != null) mRoomList.destroy();
                if (mStudentList != null) mStudentList.destroy();
                if (mActiveTransferList != null) mActiveTransferList.destroy();
                if (mQandASession != null) mQandASession.destroy();
                if (mLicense != null) mLicense.destroy();

                releaseCpuLock();
                releaseWifiLock();
                if (mDevice != null) {
                    mDevice.unbind();
                }

                try {
                    unregisterFilters();
                } catch (Exception e) {
                    Log.e(e);
                }

                // Clearing the field first makes getCoreMod and isCoreStarted fail from here on,
                // while the local copy lets the posted task call die on the core later, after stop
                // has returned.
                final CoreModImpl tempImpl = mCoreModImpl;
                mCoreModImpl = null;
                QandASession.recycle();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (tempImpl != null && tempImpl.isCoreInititialised())
                            tempImpl.die();
                    }
                });
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Casts the instance held by the superclass; throws when none is held, so callers never get
     * null.
     */
    public static NativeService getInstance() throws ServiceMissingException {
        if (mInstance == null) {
            throw new ServiceMissingException();
        }
        return (NativeService) mInstance;
    }

    /**
     * Never throws: a missing service is logged and reported as no room.
     */
    public static boolean doesRoomExist() {
        try {
            return getInstance().mRoom != null;
        } catch (ServiceMissingException e) {
            Log.w("NativeService", "Room doesn't exist because service is missing");
        }
        return false;
    }

    /**
     * RoomMissingException is a ServiceMissingException, so the declared throws clause covers both
     * the missing service and the missing room.
     */
    public static CoreRoom getRoom() throws ServiceMissingException {
        if (getInstance().mRoom == null) {
            throw new RoomMissingException();
        }
        return getInstance().mRoom;
    }

    public static DeviceStatus getDevice() throws ServiceMissingException {
        if (getInstance().mDevice == null) {
            throw new DeviceMissingException();
        }
        return getInstance().mDevice;
    }

    /**
     * Passing null clears the room, after which doesRoomExist returns false and getRoom throws;
     * with no service the value is dropped with a warning.
     */
    public static void setRoom(CoreRoom room) {
        try {
            getInstance().mRoom = room;
        } catch (ServiceMissingException e) {
            Log.w("NativeService", "Can't set room, Service missing");
        }
    }

    public static CoreTutor getTutor() throws ServiceMissingException {
        if (getInstance().mTutor == null) {
            throw new TutorMissingException();
        }
        return getInstance().mTutor;
    }

    /**
     * A missing service surfaces as ServiceMissingException from getInstance, and a list that
     * start never built as TutorMissingException.
     */
    public static RoomList getRoomList() throws ServiceMissingException {
        if (getInstance().mRoomList == null) {
            throw new TutorMissingException();
        }
        return getInstance().mRoomList;
    }

    public static CoreList getStudentList() throws ServiceMissingException {
        if (getInstance() == null || getInstance().mStudentList == null) {
            throw new TutorMissingException();
        }
        return getInstance().mStudentList;
    }

    public static CoreList getActiveTransferList() throws ServiceMissingException {
        if (getInstance() == null || getInstance().mActiveTransferList == null) {
            throw new TutorMissingException();
        }
        return getInstance().mActiveTransferList;
    }

    public static CoreLicense getLicense() throws ServiceMissingException {
        if (getInstance() == null || getInstance().mLicense == null) {
            throw new TutorMissingException();
        }
        return getInstance().mLicense;
    }

    /**
     * Throws TutorMissingException when licenceType selected the server license, since this object
     * is then never built.
     */
    public static CoreLicenseManual getLicenseManual() throws ServiceMissingException {
        if (getInstance() == null || getInstance().mLicenseManual == null) {
            throw new TutorMissingException();
        }
        return getInstance().mLicenseManual;
    }

    /**
     * Throws TutorMissingException when licenceType selected the manual license.
     */
    public static CoreLicenseServer getLicenseServer() throws ServiceMissingException {
        if (getInstance() == null || getInstance().mLicenseServer == null) {
            throw new TutorMissingException();
        }
        return getInstance().mLicenseServer;
    }

    /**
     * Keyed by session token; startChat and acceptChat add entries, and disconnects remove them.
     * getChats returns this live map, not a copy.
     */
    private HashMap<Integer, Chat> mChats = new HashMap<>();

    public Chat startChat(Client client)
            throws Resources.NotFoundException, CoreMissingException {
        return startChat(client.getSession());
    }

    public HashMap<Integer, Chat> getChats() {
        return mChats;
    }

    /**
     * Returns null when the session is not connected or already has a chat, so one session has at
     * most one chat here.
     */
    public Chat startChat(final Session session) throws Resources.NotFoundException,
            CoreMissingException {
        if (!session.isSessionConnected())
            return null;
        if (mChats.containsKey(session.getToken()))
            return null;

        Chat chat =
                new Chat(this, getResources().getString(R.string.chatWithTutor)) {

                    // Removes the map entry and the shared listener, cancels notification 22 and
                    // signals a session value change before the base disconnect runs.
                    @Override
                    public void disconnect() throws CoreMissingException {
                        mChats.remove(session.getToken());
                        session.removeListener(mChatConnectionStateListener);
                        NotificationIcon.cancelNotification(NativeService.getInstance(), 22);
                        ClientSession.callOnSessionValueChanged(1);
                        super.disconnect();
                    }

                    // Ends the chat once only one member is left; with this side and one student,
                    // removing the student leaves a size of 1 and triggers disconnect.
                    @Override
                    protected void removeMember(ChatMemberData data)
                            throws CoreMissingException {
                        super.removeMember(data);

                        if (getMembers().size() == 1) {
                            try {
                                disconnect();
                            } catch (CoreMissingException e) {
                                Log.e(e);
                            }
                        }
                    }
                };

        // Adds a first element whose text is chatStartedAtS filled with the current time,
        // formatted with the default locale.
        chat.addChatElement(ChatElement.getChatStartedAtElement(String.format(
                getInstance().getResources().getString(R.string.chatStartedAtS),
                new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss").format(new Date()))));
        chat.inviteSession(session.getToken());

        // The shared listener ends this chat if the session disconnects; disconnect removes it
        // again.
        session.addListener(mChatConnectionStateListener);
        mChats.put(session.getToken(), chat);
        ClientSession.callOnSessionValueChanged(1);
        return chat;
    }

    /**
     * Takes on a chat a student offers and keeps it with the chats started here; it ends when the
     * student leaves it or is ejected.
     */
    public Chat acceptChat(final int session, int chatId) throws CoreMissingException {
        // Unlike startChat, removing any member ends the chat, and the entry is keyed by the
        // session number the core passed in.
        Chat chat = ChatContainer.createChat(this, session, chatId);
        chat.addListener(new Chat.ChatListenable() {
            @Override
            public void onChatMemberRemoved(Chat accepted, ChatMemberData member) {
                mChats.remove(session);
                ClientSession.callOnSessionValueChanged(1);
                try {
                    accepted.disconnect();
                } catch (CoreMissingException e) {
                    Log.e(e);
                }
            }
        });
        mChats.put(session, chat);
        ClientSession.callOnSessionValueChanged(1);
        return chat;
    }

    /** The "User" node reports the chat requests (22) of sessions the app did not create. */
    private Notifiable mUserNotifiable = new Notifiable() {
        @Override
        public void onNotification(int notification, int error, int context, int extra) {
            // Only notification 22 is handled; extra is passed as the session and context as the
            // chat id.
            if (notification == 22)
                try {
                    acceptChat(extra, context);
                } catch (CoreMissingException e) {
                    Log.e(e);
                }
        }
    };

    /**
     * One listener serves every session; on disconnect it takes the session's chat out of the map
     * and disconnects it, and that chat's own disconnect then finds no entry left to remove.
     */
    Session.ConnectStatusListenable mChatConnectionStateListener =
            new Session.ConnectStatusListenable() {

                @Override
                public void onDisconnected(Session session, int connectionState) {
                    Chat chat = mChats.remove(session.getToken());
                    if (chat != null)
                        try {
                            chat.disconnect();
                        } catch (CoreMissingException e) {
                            Log.e(e);
                        }
                }
            };

    /**
     * Returns null for a disconnected client even if the map still holds a chat under its token.
     */
    public Chat getChat(Client client) {
        if (client.isSessionConnected())
            return mChats.get(client.getSessionToken());
        return null;
    }

    public Chat getChat(ClientSession session) {
        return mChats.get(session.getToken());
    }

    /**
     * A status of 1 or more counts as running; false when start never created the session.
     */
    public boolean isQandARunning() {
        return mQandASession != null && mQandASession.getQandAStatus() >= 1;
    }

    public QandASession getQandASession() {
        return mQandASession;
    }

    /**
     * Returns the first non-loopback address of the requested family, in interface enumeration
     * order, upper-cased; an IPv6 value such as "FE80::1%WLAN0" becomes "FE80::1". Any exception
     * or no match gives an empty string.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections
                    .list(NetworkInterface.getNetworkInterfaces());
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
                                int delim = sAddr.indexOf('%'); // drop IPv6 zone index suffix
                                return delim < 0 ? sAddr : sAddr.substring(0, delim);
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
     * ServiceMissingException is a CoreMissingException, so a missing service also yields false.
     */
    public static boolean isCoreStarted() {
        try {
            return getInstance().getCoreMod() != null;
        } catch (CoreMissingException e) {
            return false;
        }
    }

    /**
     * A missing register is reported as SurveyMissingException, the same type getSurvey uses.
     */
    public static CoreRegister getRegister() throws ServiceMissingException {
        if (getInstance() == null || getInstance().mCoreRegister == null) {
            throw new SurveyMissingException();
        }
        return getInstance().mCoreRegister;
    }

    public static CoreSurvey getSurvey() throws ServiceMissingException {
        if (getInstance() == null || getInstance().mCoreSurvey == null) {
            throw new SurveyMissingException();
        }
        return getInstance().mCoreSurvey;
    }

	/**
	 * Plays nothing when there is no Q&A session, or when tutor sound is off and ignoreRoomSound
	 * is false; getInstance throws if the service is gone.
	 */
	public void playSound(int res, boolean ignoreRoomSound) throws IllegalStateException, CoreMissingException {
		final QandASession session = NativeService.getInstance().getQandASession();
		if (session == null) {
			return;
		}
		if (!ignoreRoomSound && !session.getTutorSoundEnabled()) {
			return;
		}

		try {
			// MediaPlayer.create returns null when the resource can't be prepared, which is logged
			// and ends the call.
			MediaPlayer player = MediaPlayer.create(NativeService.getInstance(), res);
			if (player == null) {
				Log.e("NativeService", "Creating media player failed - codec for file type not installed?");
				return;
			}

			// The volume is read from the "VOLUME" preferences file under the key "VOLUME",
			// defaulting to 100.
			final SharedPreferences prefs = getApplicationContext().getSharedPreferences("VOLUME", Context.MODE_PRIVATE);

			int volume = prefs.getInt("VOLUME", 100);

			// Maps the stored 0-100 volume onto a logarithmic gain. For example, 0 gives
			// log(100)/log(100) = 1, so the gain is 0. A volume of 90 gives log(10)/log(100) =
			// 0.5, so the gain is 0.5. Volumes of 99 and 100 give log(1) = 0, so the gain is 1.
			final float log1 = (float) (Math.log(Math.max(1, 100 - volume)) / Math.log(100));
			player.setVolume(1 - log1, 1 - log1);

			// Each player releases itself when playback completes; a failure from start or setup
			// is caught and logged.
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(final MediaPlayer mp) {
					mp.reset();
					mp.release();
				}
			});
			player.start();
		} catch(Exception e) {
			Log.e(e);
		}
	}

    /**
     * Holds the last Wi-Fi state advised to the device; registerFilters sets it from the current
     * state, so a broadcast that finds the same state advises nothing.
     */
    private boolean mConnected = false;

    /**
     * Runs on each Wi-Fi state, network state or connectivity broadcast; while Wi-Fi is connected,
     * the signal level and SSID are sent every time, even if the connection did not change.
     */
    private BroadcastReceiver mNetworkLevelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
                    onWifiConnectedAction();

                    WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    int level = wm.getConnectionInfo().getRssi();
                    // An RSSI of 0 is replaced by 1 before calculateSignalLevel maps it to one of
                    // 100 levels, 0 to 99.
                    if (level == 0) {
                        level = 1;
                    }
                    level = WifiManager.calculateSignalLevel(level, 100);

                    mDevice.adviseWlan(level, wm.getConnectionInfo().getSSID());
                } else {
                    onWifiDisconnectedAction();
                }
            } catch (CoreMissingException e) {
                Log.e("NativeService", "Error advising network availability - Core missing");
            }
        }
    };

    /**
     * Must run after mDevice exists, because the receiver uses it as soon as it is registered.
     */
    private void registerFilters() {

        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // initialise wifi state
        mConnected = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkLevelReceiver, filter);
    }

    /**
     * unregisterReceiver throws if the receiver was never registered, for instance after start
     * stopped early; this is only logged.
     */
    private void unregisterFilters() {
        try {
            unregisterReceiver(mNetworkLevelReceiver);
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * mConnected changes only after the advice succeeds, so a failure leaves it false and the next
     * broadcast tries again.
     */
    private void onWifiConnectedAction() throws CoreMissingException {
        if (!mConnected) {
            synchronized (this) {
                try {
                    mDevice.adviseNetworkConnected();
                    mConnected = true;
                } catch (CoreMissingException e) {
                    Log.e(e);
                }
            }
        }
    }

    /**
     * Mirror of onWifiConnectedAction: mConnected stays true if the disconnect advice fails, so a
     * later broadcast retries.
     */
    private void onWifiDisconnectedAction() throws CoreMissingException {
        if (mConnected) {
            synchronized (this) {
                try {
                    mDevice.adviseNetworkDisconnected();
                    mConnected = false;
                } catch (CoreMissingException e) {
                    Log.e(e);
                }
            }
        }
    }

    /**
     * Writes to the "configuration" preferences with apply, which updates memory at once and saves
     * to disk asynchronously.
     */
    public void setPersistedValue(String key, String value) {
        SharedPreferences sharedPreferences = getSharedPreferences(CONFIGURATION, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Returns an empty string when the key was never stored.
     */
    public String getPersistedValue(String key) {
        SharedPreferences sharedPreferences = getSharedPreferences(CONFIGURATION, Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, "");
    }

    public int getLicenseToken() {
        return this.mLicenseToken;
    }
}
