/*
 * Base Android service that keeps one static running instance and lets callers start, restart or
 * stop it with callbacks. While the service is launching, start listeners queue up in
 * startService. onCreate runs the subclass start(), then, under the same list lock, marks the
 * instance running and fires and clears the queue. A single static finish listener fires from
 * onDestroy after the running flag drops, which is how startOrRestartService chains a new start
 * onto a stop. The instance also offers acquire and release pairs for Wi-Fi, multicast and power
 * locks, plus static app-restart and device-ID helpers.
 */
package com.zalmetix.library.common.service;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.zalmetix.decatur.log.Log;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Extend this class to get automatic 'running' service behaviour with easy cleanup and 'isRunning' support
 */
public abstract class NativeWrappingService extends Service
{
    public static interface ServiceStartedLifecycleListener
    {
        public void onCreated();
    }

    public static interface ServiceFinishedLifecycleListener
    {
        public void onDestroyed();
    }

    private static final String TAG = "NativeWrappingServ";

    /**
     * Listeners waiting for the next onCreate. The list object is also the lock that pairs the
     * started check in startService with the notify-and-clear in handleOnCreate, so a caller
     * either sees the service running and is called at once, or is queued before the drain.
     */
    private static final List<ServiceStartedLifecycleListener> sStartListeners = Collections.synchronizedList(new ArrayList<NativeWrappingService.ServiceStartedLifecycleListener>());

    /**
     * Only one finish listener is held and each setter replaces the previous one; onDestroy clears
     * it after calling it, so each registration fires at most once.
     */
    private static ServiceFinishedLifecycleListener sServiceFinishedListener;

    /**
     * Local binder that returns the service itself; onBind hands the same binder to every client.
     */
    private class NativeBinder extends Binder
    {
        NativeWrappingService getService()
        {
            return NativeWrappingService.this;
        }
    }

    private IBinder mBinder = new NativeBinder();

    /**
     * Set in handleOnCreate and never set back to null here, so isServiceStarted must also check
     * mRunning.
     */
    protected static NativeWrappingService mInstance;

    protected Handler mHandler;

    /**
     * True from the end of creation until onDestroy; it is set to true inside the sStartListeners
     * lock.
     */
    private boolean mRunning = false;

    @Override
    public IBinder onBind(Intent intent)
    {
        Log.d(TAG, "onBind()");
        return mBinder;
    }

    public static void setOnServiceFinishedListener(ServiceFinishedLifecycleListener listener)
    {
        sServiceFinishedListener = listener;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.d(TAG, "onStartCommand()");
        // START_NOT_STICKY: if the system kills the process, the service is not recreated until
        // something starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.d(TAG, "onCreate()");
        handleOnCreate();
    }

    /**
     * Subclasses may override this. The handler binds to the thread running onCreate, which is the
     * main thread, and start() finishes before any listener is told the service is up.
     */
    protected void handleOnCreate()
    {
        mHandler = new Handler();
        mInstance = this;

        start();
        Log.appInfo(this);

        // Listeners run while the lock is held; a listener that calls startService on this thread
        // re-enters the lock, sees the service running and is called directly without touching the
        // list.
        synchronized (sStartListeners)
        {
            mRunning = true;
            for (ServiceStartedLifecycleListener l : sStartListeners)
            {
                l.onCreated();
            }
            // Each queued listener gets exactly one onCreated; anyone starting later is called
            // directly by startService.
            sStartListeners.clear();
        }
    }

    @Override
    public boolean stopService(Intent name)
    {
        Log.d(TAG, "stopService()");
        return super.stopService(name);
    }

    @Override
    public void onDestroy()
    {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
        // stop() runs before the Wi-Fi lock release and before the running flag drops, so
        // isServiceStarted still reports true during the subclass teardown.
        stop();

        // A failing release is logged rather than thrown, so the flag reset, listener cleanup and
        // finish callback below still happen.
        try
        {
            releaseWifiLock();
        } catch (Exception e)
        {
            Log.e(e);
        }

        // The flag drops before the finish listener runs, so a listener that calls startService,
        // as the one from startOrRestartService does, launches a new service instead of being told
        // it is already running.
        mRunning = false;
        sStartListeners.clear();
        if (sServiceFinishedListener != null)
        {
            sServiceFinishedListener.onDestroyed();
            // Cleared after the call, so a finish listener registered from inside onDestroyed does
            // not survive.
            sServiceFinishedListener = null;
        }
    }

    public abstract void start();

    public abstract void stop();

    /**
     * When running, this replaces any registered finish listener with one that starts the service
     * again, then asks the system to stop it; the new start happens only once onDestroy fires.
     * When not running, it simply starts.
     */
    public static void startOrRestartService(final Context context, final ServiceStartedLifecycleListener listener, final Class<? extends NativeWrappingService> nativeServiceClass)
    {
        if (isServiceStarted())
        {
            Log.d(TAG, "Restarting...");
            NativeWrappingService.setOnServiceFinishedListener(new NativeWrappingService.ServiceFinishedLifecycleListener()
            {
                @Override
                public void onDestroyed()
                {
                    Log.d(TAG, "Service stopped - starting again...");
                    NativeWrappingService.startService(context, listener, nativeServiceClass);
                }
            });
            context.stopService(new Intent(context, nativeServiceClass));
        } else
        {
            startService(context, listener, nativeServiceClass);
        }
    }

    public static void startService(Context context, ServiceStartedLifecycleListener listener, final Class<? extends NativeWrappingService> nativeServiceClass)
    {
        startService(context, listener, null, nativeServiceClass);
    }

    /**
     * When already running, listener is called immediately on the caller's thread and
     * finishListener is ignored. Otherwise both are stored, so listener must be non-null on either
     * path.
     */
    public static void startService(Context context, ServiceStartedLifecycleListener listener, ServiceFinishedLifecycleListener finishListener, final Class<? extends NativeWrappingService> nativeServiceClass)
    {
        synchronized (sStartListeners)
        {
            if (isServiceStarted())
            {
                Log.d(TAG, "Service Started - continuing...");
                listener.onCreated();
            } else
            {
                Log.d(TAG, "Starting Service...");
                sStartListeners.add(listener);
                sServiceFinishedListener = finishListener;

                // From Android O on, a background start must use startForegroundService, and the
                // platform expects the service to call startForeground soon after.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    context.startForegroundService(new Intent(context, nativeServiceClass));
                } else
                {
                    context.startService(new Intent(context, nativeServiceClass));
                }
            }
        }
    }

    /**
     * When running, the listener is stored and fired from onDestroy after stopSelf takes effect.
     * When not running it is called at once, so it must be non-null in that case.
     */
    public static void stopService(ServiceFinishedLifecycleListener listener)
    {
        Log.d(TAG, "Stopping Service...");
        if (isServiceStarted())
        {
            sServiceFinishedListener = listener;
            mInstance.stopSelf();
        } else
        {
            listener.onDestroyed();
        }
    }

    public static boolean isServiceStarted()
    {
        return mInstance != null && mInstance.mRunning;
    }

    public static boolean isExternalStorageWritable()
    {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount returns false.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Restarts an app after a crash.  Uses the package manager to restart
     *
     * @param context - a Context; finished as well if it is an Activity.
     */
    public static void restartAppAfterCrash(Context context)
    {
        Intent nextActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // NEW_TASK is required because the context may not be an Activity.
        nextActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(nextActivity);
        if (context instanceof Activity)
        {
            ((Activity) context).finish();
        }

        // Ends the process at once with status 0; nothing after it runs and no further lifecycle
        // callbacks such as onDestroy are delivered.
        Runtime.getRuntime().exit(0);
    }

    protected String getDialogSettings()
    {
        return null;
    }

    public static void restartApp(Activity activity)
    {
        activity.finish();
        startFirstActivity(activity);
    }

    public static void startFirstActivity(Context context)
    {
        context.startActivity(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private WifiManager.WifiLock mWifiLock;

    /**
     * Does nothing when the Wi-Fi service is unavailable. Of the locks below, this is the only one
     * onDestroy releases.
     */
    public void aquireWifiLock()
    {
        WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiMgr != null)
        {
            mWifiLock = wifiMgr.createWifiLock("TutorWifiLock");
            mWifiLock.acquire();
        }
    }

    public void releaseWifiLock()
    {
        if (mWifiLock != null)
        {
            mWifiLock.release();
            mWifiLock = null;
        }
    }

    private WifiManager.MulticastLock mMulticastLock;

    public void aquireMulticastLock()
    {
        final WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiMgr != null)
        {
            // The lock tag is the runtime subclass's class name.
            mMulticastLock = wifiMgr.createMulticastLock(getClass().getName());
            mMulticastLock.acquire();
        }
    }

    public void releaseMulticastLock()
    {
        if (mMulticastLock != null)
        {
            mMulticastLock.release();
            mMulticastLock = null;
        }
    }

    private PowerManager.WakeLock mCpuLock;

    public void aquireCpuLock()
    {
        final PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if (pm != null)
        {
            // PARTIAL_WAKE_LOCK keeps the CPU running while the screen may turn off.
            mCpuLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
            mCpuLock.acquire();
        }
    }

    public void releaseCpuLock()
    {
        if (mCpuLock != null)
        {
            mCpuLock.release();
            mCpuLock = null;
        }
    }

    private PowerManager.WakeLock mScreenLock;

    public void aquireScreenLock()
    {
        final PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if (pm != null)
        {
            // SCREEN_DIM_WAKE_LOCK keeps the screen on but lets it dim.
            mScreenLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "MyScreenWakelockTag");
            mScreenLock.acquire();
        }
    }

    public void releaseScreenLock()
    {
        if (mScreenLock != null)
        {
            mScreenLock.release();
            mScreenLock = null;
        }
    }

    private PowerManager.WakeLock mBrightScreenLock;

    public void acquireBrightScreenLock()
    {
        final PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if (pm != null)
        {
            // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time instead of only keeping an
            // already-lit screen on.
            mBrightScreenLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "MyBrightScreenWakelockTag");
            mBrightScreenLock.acquire();
        }
    }

    public void releaseBrightScreenLock()
    {
        if (mBrightScreenLock != null)
        {
            mBrightScreenLock.release();
            mBrightScreenLock = null;
        }
    }

    public boolean isBrightScreenLockOn()
    {
        return mBrightScreenLock != null && mBrightScreenLock.isHeld();
    }

    /**
     * Requires handleOnCreate to have run, since it posts on mHandler. Each call posts its own
     * release 2000 ms later; a call made while an earlier release is pending does not push that
     * release back.
     */
    public void acquireBrightScreenLockForAWhile()
    {
        if (!isBrightScreenLockOn())
        {
            acquireBrightScreenLock();
        }

        mHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                releaseBrightScreenLock();
            }

        }, 2000);
    }

    public static String getDeviceID(Context context)
    {
        String created_id = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID may be null or empty. Then 64 random bits are written in base 12, which gives
        // a different ID on each call.
        if (TextUtils.isEmpty(created_id))
        {
            final SecureRandom random = new SecureRandom();
            created_id = new BigInteger(64, random).toString(12);
        }

        int desired = 12;
        // Shorter IDs are right-padded with '0' to 12 characters: "9a3f" becomes "9a3f00000000",
        // and forcing the second character then gives "923f00000000".
        if (created_id.length() < desired)
        {
            created_id = String.format("%-" + desired + "s", created_id);
            created_id = created_id.replace(' ', '0');
        }

        // Longer values keep only their first 12 characters.
        StringBuilder sb = new StringBuilder(created_id.substring(0, desired)); //make sure its only desired characters long
        sb.setCharAt(1, '2'); //set a uniform 2 as the second character

        return sb.toString();
    }
}
