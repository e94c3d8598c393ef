/*
 * Connects a student session's remote screen to a GL surface in the app. moveToState(3) creates
 * the Core view once, routes the Core's perform requests onto the GL thread, attaches the view,
 * adds an input device only for a show, and tells the lifecycle listener on the main thread.
 * moveToState(6) or destroy tears this down in reverse order. New-frame notifications and local
 * changes to scale, pan, monitor or colour depth invalidate the view listeners, and render then
 * draws through updateView. mToken is -1 whenever no view is open; render, sizing and close check
 * it first.
 */
package com.zalmetix.decatur.object;

import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.CoreMod;
import com.zalmetix.decatur.CoreModImpl;
import com.zalmetix.decatur.Notifiable;
import com.zalmetix.decatur.PerformFacilitator;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Wrapper around a Core view of a student's screen, drawn into a GL surface.
 * <p>The Core draws on the GL thread: it asks for turns there through the GL handler, and
 * {@link #render()} draws the current frame. Input reaches the student only for a show (isShow),
 * never for a view-only watch.
 */
public class CoreView extends CoreInterfaceObject
{
    /**
     * Every perform request the Core raises is posted here, so the Core's drawing work runs on the
     * thread that owns the GL context.
     */
    private final CoreModImpl.Handler         mGlHandler;
    private final int                         mSession;
    private final boolean                     mIsShow;
    /** Input device of a show, -1 for none. */
    private int                               mHci           = -1;
    /**
     * Copy-on-write, so invalidate can iterate while listeners are being added from another
     * thread.
     */
    private final List<ViewListenable>        mViewListeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile because callers set it while the runnable posted to the main thread reads it.
     */
    private volatile CoreViewLifecycleListener mLifecycleListener;

    /** A new frame (CN 6) asks the view listeners to render. */
    private Notifiable mNotifiable = new Notifiable()
    {
        @Override
        public void onNotification(int pNotification, int pError, int pContext, int pExtra)
        {
            // Every other notification is ignored.
            if (pNotification == 6)
            {
                invalidate();
            }
        }
    };

    /**
     * @param pGlHandler Runs the Core's renderer turns on the GL thread.
     * @param pIsShow    False for a view-only watch.
     */
    public CoreView(CoreInterfaceable coreInterfaceable, CoreModImpl.Handler pGlHandler, int pSessionToken, boolean pIsShow)
    {
        super(coreInterfaceable);
        mGlHandler = pGlHandler;
        mSession = pSessionToken;
        mIsShow = pIsShow;
    }

    public void addViewListener(ViewListenable pListener)
    {
        if (!mViewListeners.contains(pListener))
        {
            mViewListeners.add(pListener);
        }
    }

    public void setLifecycleListener(CoreViewLifecycleListener pListener)
    {
        mLifecycleListener = pListener;
    }

    /**
     * 3 opens the view on the session; the lifecycle listener then hears startView on the main
     * thread. 6 closes it.
     */
    public void moveToState(int pState)
    {
        try
        {
            CoreMod stCore = getCoreMod();
            // The -1 check makes a repeated open a no-op while a view is open; after close resets
            // the token to -1, the view can be opened again.
            if (pState == 3 && mToken == -1)
            {
                mToken = stCore.createView(mSession, "", mNotifiable);
                // Each perform request from the Core is posted to the GL handler with its context,
                // and perform runs there in the handler's queue order.
                stCore.registerThread(mToken, new PerformFacilitator()
                {
                    @Override
                    public void onPerform(final int pContext)
                    {
                        mGlHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    getCoreMod().perform(pContext);
                                }
                                catch (CoreMissingException pCoreMissingException)
                                {
                                    Log.e(pCoreMissingException);
                                }
                            }
                        });
                    }
                });
                stCore.attachView(mToken, 0);
                if (mIsShow)
                {
                    // Only a show gets an input device; a watch leaves mHci at -1, so sendMouse
                    // and sendKey do nothing.
                    mHci = stCore.createHciDevice(mToken, "", null);
                    stCore.attachHciDevice(mHci, 0);
                }

                // Posted to the main looper rather than called here, so startView runs on the main
                // thread whichever thread calls moveToState.
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Read once into a local, so a listener cleared in between is not called
                        // through null.
                        CoreViewLifecycleListener stListener = mLifecycleListener;
                        if (stListener != null)
                        {
                            stListener.startView();
                        }
                    }
                });
            }
            else if (pState == 6)
            {
                close(stCore);
            }
        }
        catch (CoreMissingException pCoreMissingException)
        {
            Log.e(pCoreMissingException);
        }
    }

    /** Draw the current frame into the current GL context. Called on the GL thread. */
    public void render()
    {
        // Without an open view there is nothing to draw, for example for a frame that arrives
        // after close.
        if (mToken == -1)
        {
            return;
        }
        try
        {
            getCoreMod().updateView(mToken);
        }
        catch (CoreMissingException pCoreMissingException)
        {
            Log.e(pCoreMissingException);
        }
    }

    /** The surface's size; the Core fits the remote screen into it. The name is as callers spell it. */
    public void setWidthHeigh(int pWidth, int pHeight)
    {
        if (mToken == -1)
        {
            return;
        }
        try
        {
            // Tags 34 and 35 are both written before refitView, so the fit uses the new width and
            // height together.
            getCoreMod().setTaggedInt(mToken, 34, pWidth);
            getCoreMod().setTaggedInt(mToken, 35, pHeight);
            getCoreMod().refitView(mToken);
        }
        catch (CoreMissingException pCoreMissingException)
        {
            Log.e(pCoreMissingException);
        }
    }

    /** Zoom to pScale around the surface point (pX, pY). */
    public void setViewScale(float pScale, float pX, float pY) throws CoreMissingException
    {
        // The token is passed on unchecked, so callers need an open view here.
        getCoreMod().setViewScale(mToken, pScale, pX, pY);
        invalidate();
    }

    /** Pan by a distance in surface pixels. */
    public void moveViewPosition(float pDeltaX, float pDeltaY) throws CoreMissingException
    {
        getCoreMod().moveViewPosition(mToken, pDeltaX, pDeltaY);
        invalidate();
    }

    public int getMonitorCount() throws CoreMissingException
    {
        // Reads 1 monitor when the tag is unset.
        return getCoreMod().getTaggedInt(mToken, 216, 1);
    }

    /** 0-based. */
    public int getSelectedMonitor() throws CoreMissingException
    {
        return getCoreMod().getTaggedInt(mToken, 217, 0);
    }

    public void setSelectedMonitor(int pMonitor) throws CoreMissingException
    {
        getCoreMod().setTaggedInt(mToken, 217, pMonitor);
        invalidate();
    }

    /** 1 two colours, 2 sixteen, 3 256, 0 unlimited. */
    public int getColorDepth() throws CoreMissingException
    {
        return getCoreMod().getTaggedInt(mToken, 187, 0);
    }

    public void setColorDepth(int pDepth) throws CoreMissingException
    {
        getCoreMod().setTaggedInt(mToken, 187, pDepth);
        invalidate();
    }

    /** 1 watch, 0 share, 2 control; a show starts in control, a watch in watch. */
    public int getControlMode() throws CoreMissingException
    {
        // The default follows mIsShow, so an unset tag reads 2 for a show and 1 for a watch.
        return getCoreMod().getTaggedInt(mToken, 36, mIsShow ? 2 : 1);
    }

    public void setControlMode(int pMode) throws CoreMissingException
    {
        getCoreMod().setTaggedInt(mToken, 36, pMode);
    }

    /** Send Ctrl+Alt+Del (action 1) to the student. */
    public void sendCtrlAltDelete(int pSessionId) throws CoreMissingException
    {
        // Unlike sendMouse and sendKey, this does not check mHci, and it targets the session
        // passed in rather than mSession.
        getCoreMod().invokeAction(pSessionId, "{\"Action\":1}");
    }

    /** Move the student's pointer with these buttons down; ignored for a watch. */
    public void sendMouse(int pX, int pY, int pButtons) throws CoreMissingException
    {
        if (mHci != -1)
        {
            getCoreMod().sendMouseMove(mHci, pX, pY, pButtons);
        }
    }

    /** Pass a key, or the characters of a multiple event, to the student; ignored for a watch. */
    public void sendKey(KeyEvent pEvent) throws CoreMissingException
    {
        if (mHci == -1)
        {
            return;
        }
        // A multiple event with characters carries a character string as one event, so each
        // character is sent on its own. Any other event sends its key code, as down for
        // ACTION_DOWN and as up otherwise.
        if (pEvent.getAction() == KeyEvent.ACTION_MULTIPLE && pEvent.getCharacters() != null)
        {
            for (char aChar : pEvent.getCharacters().toCharArray())
            {
                getCoreMod().sendChar(mHci, aChar);
            }
        }
        else
        {
            getCoreMod().sendKey(mHci, pEvent.getKeyCode(), pEvent.getAction() == KeyEvent.ACTION_DOWN);
        }
    }

    /** The picture changed: ask the view listeners to render. */
    private void invalidate()
    {
        // Listeners get no frame data; they are only told to render again.
        for (ViewListenable aListener : mViewListeners)
        {
            aListener.onViewInvalidated();
        }
    }

    private void close(CoreMod pCore)
    {
        if (mToken == -1)
        {
            return;
        }
        // The input device goes first, then the perform route, then the view, reversing the open
        // order. mHci and mToken go back to -1, so a second close is a no-op and the view can be
        // reopened.
        if (mHci != -1)
        {
            pCore.detachHciDevice(mHci);
            pCore.closeHciDevice(mHci);
            mHci = -1;
        }
        pCore.unregisterThread(mToken);
        pCore.detachView(mToken);
        pCore.closeView(mToken);
        mToken = -1;
    }

    /** Close the Core view. */
    @Override
    public void destroy()
    {
        try
        {
            // Takes the same path as moveToState(6), so destroying a closed view does nothing.
            close(getCoreMod());
        }
        catch (CoreMissingException pCoreMissingException)
        {
            Log.e(pCoreMissingException);
        }
    }

    /** Told when the Core has a new frame; may be called on any thread. */
    public interface ViewListenable
    {
        void onViewInvalidated();
    }

    public interface CoreViewLifecycleListener
    {
        /** The view is open: size it and attach input. Called on the main thread. */
        void startView();
    }
}
