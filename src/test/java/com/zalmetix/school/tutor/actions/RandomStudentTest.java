/*
 * Checks the Random Student action. A short run of names is shown to one sound, and then one
 * student is picked to another sound and left selected, so the next Message or Lock reaches just
 * that student. Robolectric's media player shadow is given a length for each sound, and every
 * player created is recorded. That lets tests check which sound played, or that none did, and the
 * case where nobody is connected to pick.
 */
package com.zalmetix.school.tutor.actions;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.TextView;

import com.zalmetix.decatur.CoreMod;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.service.NativeService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

public class RandomStudentTest extends GridActionTest
{
    /**
     * Filled by the create listener in creation order, so index 0 is the first sound played and
     * the last index the latest.
     */
    private final List<ShadowMediaPlayer> mPlayers = new ArrayList<>();

    @Before
    public void hearSounds()
    {
        // Robolectric's media player needs media info registered for every data source it will
        // open, so both sounds are registered by their raw resource URI in this package.
        for (int sound : new int[] {R.raw.studentselected, R.raw.studentpicked})
        {
            // The MediaInfo arguments give each sound a 500 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + sound), new ShadowMediaPlayer.MediaInfo(500, 0));
        }
        // Each new player's shadow is kept, which lets the tests read its source resource id.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(shadow));
    }

    /** Random Student names candidates to the selected sound, then selects one student to the picked sound. */
    @Test
    public void randomStudentIsPicked()
    {
        mHost.clickIcon("Random Student");
        // At 300 the name view is still showing, with one of the three connected names.
        mHost.pass(300);
        assertTrue(name().matches("Ann|Bob|Cy"));
        assertEquals(R.raw.studentselected, mPlayers.get(0).getSourceResId());

        // By 3000 the name view is gone and the newest player used the picked sound.
        mHost.pass(3000);
        assertNull(mHost.top().findViewById(R.id.randomSelectStudentName));
        assertEquals(R.raw.studentpicked, mPlayers.get(mPlayers.size() - 1).getSourceResId());
        mHost.clickIcon("Message");
        assertTrue(heading().matches("Sending to (Ann|Bob|Cy)"));
    }

    /** Once the pick is selected, the tutor's tap decides the selection: Lock reaches only the student tapped. */
    @Test
    public void tapAfterPickDecidesSelection()
    {
        mHost.clickIcon("Random Student");
        mHost.pass(3000);
        mHost.clickIcon("Lock");
        // The pick is random and Lock reveals it. The tile tapped next always differs from the
        // pick: tile 1 if mAnn was picked, otherwise tile 0.
        int tapped = sessions("update").equals(asList(mAnn)) ? 1 : 0;
        CoreMod.SENT.clear();
        GridView grid = mHost.top().findViewById(R.id.gridView);
        grid.performItemClick(grid.getChildAt(tapped), tapped, tapped);
        mHost.pass(100);
        mHost.clickIcon("Lock");
        // Tile 0 is mAnn and tile 1 is mBob. Lock reaching only the tapped student shows the tap
        // replaced the picked selection rather than adding to it.
        assertEquals(asList(tapped == 0 ? mAnn : mBob), sessions("update"));
    }

    /** With tutor sounds off the pick is silent; with nobody connected nothing is picked. */
    @Test
    public void silentPickAndNobodyToPick() throws Exception
    {
        // Sound is switched off through the service's Q&A session before the pick, so no player
        // may be created at all.
        NativeService.getInstance().getQandASession().setTutorSoundEnabled(false);
        mHost.clickIcon("Random Student");
        mHost.pass(3000);
        assertTrue(mPlayers.isEmpty());

        for (int session : new int[] {mAnn, mBob, mCy})
        {
            CoreMod.studentDisconnect(session);
        }
        mHost.clickIcon("Random Student");
        mHost.pass(300);
        // With all three disconnected, no name view appears.
        assertNull(mHost.top().findViewById(R.id.randomSelectStudentName));
        mHost.clickIcon("Message");
        // Message still counts 3 students, so nothing was left selected by the failed pick.
        assertEquals("Sending to 3 students", heading());
    }

    private String name()
    {
        return ((TextView) mHost.top().findViewById(R.id.randomSelectStudentName)).getText().toString();
    }
}
