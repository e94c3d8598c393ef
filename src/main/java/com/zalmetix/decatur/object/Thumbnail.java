/*
 * Manages per-session screen captures through shared static maps. resume floors the requested size
 * to multiples of 4, reads the update interval and calls start for every connected student; start
 * creates a Core thumbnail for the session on first use, records it in sThumbnails and attaches it
 * when it is free. Each capture reaches a ThumbnailNotifiable, which decodes the RGB565 blob into
 * an ARGB bitmap in sBitmaps and tells the listener. A non-null sListener marks capture as
 * running, so onSessionConnected only adds sessions between resume and pause. pause detaches but
 * keeps the tokens for a later resume, while recycle forgets everything without calling the Core.
 */
package com.zalmetix.decatur.object;

import android.graphics.Bitmap;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.CoreMod;
import com.zalmetix.decatur.Notifiable;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.school.tutor.service.NativeService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Thumbnails of the connected students' screens. The Core captures them; the latest image of each
 * session is kept here as a bitmap.
 */
public class Thumbnail
{
    /**
     * Used whenever no session reports a usable screen size.
     */
    private static final float DEFAULT_RATIO = 1.6f;

    /** Thumbnail token per session token. */
    private static Map<Integer, Integer> sThumbnails = Collections.synchronizedMap(new HashMap<Integer, Integer>());
    /** Latest image per session token. */
    private static Map<Integer, Bitmap>  sBitmaps    = Collections.synchronizedMap(new HashMap<Integer, Bitmap>());

    /** Null while paused. */
    private static volatile OnThumbnailUpdatedListenable sListener;
    /**
     * Size and interval from the last resume, applied to every thumbnail attached afterwards,
     * including those for students who connect later.
     */
    private static int            sWidth;
    private static int            sHeight;
    private static int            sInterval;
    private static volatile float sRatio = DEFAULT_RATIO;

    /** Forget every thumbnail; their tokens belong to a Core that is gone. */
    public static void recycle()
    {
        sListener = null;
        sThumbnails.clear();
        sBitmaps.clear();
    }

    /** Stop capturing: every attached thumbnail is detached. */
    public static void pause() throws CoreMissingException
    {
        CoreMod stCore = NativeService.getInstance().getCoreMod();
        sListener = null;
        List<Integer> stThumbnails;
        synchronized (sThumbnails)
        {
            // Copied under the map's lock, which walking a synchronized map's values needs; the
            // Core calls then run outside the lock.
            stThumbnails = new ArrayList<>(sThumbnails.values());
        }
        for (int aThumbnail : stThumbnails)
        {
            // 3 and 4 are detaching and detached.
            int stStatus = stCore.getThumbnailStatus(aThumbnail);
            // Thumbnails already on their way off are left alone, and all tokens stay in
            // sThumbnails for reuse.
            if (stStatus != 3 && stStatus != 4)
            {
                stCore.detachThumbnail(aThumbnail);
            }
        }
    }

    /**
     * Capture every connected student at this size, at the configured interval. Each new image
     * goes to the listener, which replaces the previous one.
     */
    public static void resume(OnThumbnailUpdatedListenable pListener, int pWidth, int pHeight) throws CoreMissingException
    {
        NativeService stService = NativeService.getInstance();
        CoreMod stCore = stService.getCoreMod();
        // The Core wants sizes in multiples of 4.
        sWidth = 4 * (pWidth / 4);
        sHeight = 4 * (pHeight / 4);
        sInterval = new Configuration(stService).getThumbnailUpdateFrequency();
        sListener = pListener;

        CoreList stStudents = NativeService.getStudentList();
        for (int aIndex = 0; aIndex < stStudents.getCount(); ++aIndex)
        {
            int stSession = stCore.getSessionForNode(stStudents.getTokenAtIndex(aIndex));
            // -1 means no session; only status 3, connected, starts capture.
            if (stSession != -1 && stCore.getSessionStatus(stSession) == 3)
            {
                start(stService, stSession);
            }
        }
    }

    /** A student connected: capture it too, unless capture is paused. */
    static void onSessionConnected(int pSession)
    {
        // A null listener means paused or recycled, so nothing is attached.
        if (sListener == null)
        {
            return;
        }
        try
        {
            start(NativeService.getInstance(), pSession);
        }
        catch (CoreMissingException pCoreMissingException)
        {
            Log.e(pCoreMissingException);
        }
    }

    /** Attach the session's thumbnail, made on first use, when it is free to attach (status 0 or 4). */
    private static void start(CoreInterfaceable pCoreInterfaceable, int pSession) throws CoreMissingException
    {
        CoreMod stCore = pCoreInterfaceable.getCoreMod();
        Integer stThumbnail = sThumbnails.get(pSession);
        if (stThumbnail == null)
        {
            ThumbnailNotifiable stNotifiable = new ThumbnailNotifiable(pSession);
            stThumbnail = stCore.createThumbnail(pCoreInterfaceable.getUserID(), "", stNotifiable);
            // The Notifiable learns its token only after createThumbnail returns; until then
            // mThumbnail is -1 and notifications are dropped.
            stNotifiable.mThumbnail = stThumbnail;
            sThumbnails.put(pSession, stThumbnail);
        }

        int stStatus = stCore.getThumbnailStatus(stThumbnail);
        // Any other status leaves the thumbnail as it is, so a repeated resume does not attach it
        // twice.
        if (stStatus != 0 && stStatus != 4)
        {
            return;
        }
        // Size and interval are written before attach; the size tags are what the Notifiable reads
        // back to decode each image.
        stCore.setTaggedInt(stThumbnail, 34, sWidth);
        stCore.setTaggedInt(stThumbnail, 35, sHeight);
        stCore.setTaggedInt(stThumbnail, 76, sInterval);
        stCore.attachThumbnail(stThumbnail, pSession);
    }

    /** The latest image of a session, or null when there is none yet. */
    public static Bitmap getBitmap(int pSession)
    {
        return sBitmaps.get(pSession);
    }

    /** Work out the common width/height ratio from the connected students' screen sizes. */
    public static void generateRatio()
    {
        try
        {
            CoreMod stCore = NativeService.getInstance().getCoreMod();
            CoreList stStudents = NativeService.getStudentList();
            float stSum = 0;
            int stCount = 0;
            for (int aIndex = 0; aIndex < stStudents.getCount(); ++aIndex)
            {
                int stSession = stCore.getSessionForNode(stStudents.getTokenAtIndex(aIndex));
                if (stSession == -1)
                {
                    continue;
                }
                int stWidth = stCore.getTaggedInt(stSession, 180, 0);
                int stHeight = stCore.getTaggedInt(stSession, 181, 0);
                if (stWidth > 0 && stHeight > 0)
                {
                    stSum += (float) stWidth / stHeight;
                    ++stCount;
                }
            }
            // This is the mean of the per-session ratios, e.g. 1920x1080 (1.778) and 1280x800
            // (1.6) give 1.689; sessions without a size are skipped. On a missing Core, sRatio
            // keeps its old value.
            sRatio = stCount == 0 ? DEFAULT_RATIO : stSum / stCount;
        }
        catch (CoreMissingException pCoreMissingException)
        {
            Log.e(pCoreMissingException);
        }
    }

    /** Width divided by height of the thumbnails. */
    public static float getRatio()
    {
        return sRatio;
    }

    /** Turns a new capture (CN 36) into the session's bitmap: RGB565 in tag 292, sized by tags 34 and 35. */
    private static class ThumbnailNotifiable implements Notifiable
    {
        private final int mSession;
        private int       mThumbnail = -1;

        ThumbnailNotifiable(int pSession)
        {
            mSession = pSession;
        }

        @Override
        public void onNotification(int pNotification, int pError, int pContext, int pExtra)
        {
            if (pNotification != 36 || mThumbnail == -1)
            {
                return;
            }
            try
            {
                CoreMod stCore = NativeService.getInstance().getCoreMod();
                // Falls back to 64 x 40 when the size tags are unset.
                int stWidth = stCore.getTaggedInt(mThumbnail, 34, 64);
                int stHeight = stCore.getTaggedInt(mThumbnail, 35, 40);
                byte[] stImage = stCore.getTaggedBlob(mThumbnail, 292, new byte[0]);
                // A frame whose length does not match the size, e.g. anything but 5120 bytes for
                // 64 x 40, is dropped and the previous bitmap stays.
                if (stImage.length == 0 || stImage.length != stWidth * stHeight * 2)
                {
                    return;
                }

                // RGB565, little-endian as the engine writes it, widened to ARGB.
                int[] stPixels = new int[stWidth * stHeight];
                for (int i = 0; i < stPixels.length; i++)
                {
                    // The & 0xff masks stop Java's signed bytes from spreading ones into the high
                    // bits.
                    int stPixel = (stImage[2 * i] & 0xff) | (stImage[2 * i + 1] & 0xff) << 8;
                    // Each channel is shifted to the top of its byte, e.g. bytes 1F F8 give 0xF81F
                    // and then 0xFFF800F8; the low bits stay zero, so full red is 0xF8 and not
                    // 0xFF.
                    stPixels[i] = 0xff000000 | (stPixel & 0xf800) << 8 | (stPixel & 0x07e0) << 5 | (stPixel & 0x001f) << 3;
                }
                Bitmap stBitmap = Bitmap.createBitmap(stPixels, stWidth, stHeight, Bitmap.Config.ARGB_8888);
                // Stored before the listener runs, so getBitmap already returns the new image
                // inside onThumbnailUpdated.
                sBitmaps.put(mSession, stBitmap);

                OnThumbnailUpdatedListenable stListener = sListener;
                if (stListener != null)
                {
                    // The ratio is an integer percent, e.g. 64 x 40 gives 160, and the last
                    // argument is the student's node, not the session.
                    stListener.onThumbnailUpdated(stWidth, stHeight, 100 * stWidth / stHeight, stCore.getNodeForSession(mSession));
                }
            }
            catch (CoreMissingException pCoreMissingException)
            {
                Log.e(pCoreMissingException);
            }
        }
    }

    public static class OnThumbnailUpdatedListenable
    {
        /**
         * @param pRatio       Width per height, in percent.
         * @param pClientToken The student's node.
         */
        public void onThumbnailUpdated(int pWidth, int pHeight, int pRatio, int pClientToken)
        {
        }
    }
}
