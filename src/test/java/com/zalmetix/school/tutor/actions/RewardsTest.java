/*
 * Gives, takes and clears rewards through the Rewards overlay and checks two things. The first is
 * the reward items the core records, with their RewardChange values. The second is the grid texts,
 * where a student with rewards gets an 'x N' label just before the name. It also checks that a
 * tile with that label keeps the same height as one without, before and after the left menu
 * switches the grid's layout.
 */
package com.zalmetix.school.tutor.actions;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.GridView;

import com.zalmetix.decatur.CoreMod;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.TutorHost;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class RewardsTest extends GridActionTest
{
    /** Bob gets two rewards and loses one, his tile as high as the others as thumbnail and icon; a confirmed Clear takes the last one away. */
    @Test
    public void rewardsAreGivenTakenAndCleared() throws Exception
    {
        select(1);
        reward(R.id.addReward);
        reward(R.id.addReward);
        reward(R.id.removeReward);
        // Two adds and one remove leave mBob at 1, and the other tiles show no count.
        assertEquals(asList("Ann", "x 1", "Bob", "Cy"), grid());
        GridView tiles = mHost.top().findViewById(R.id.gridView);
        // Tile 0 has no reward label and tile 1 has one, yet both must be the same height.
        assertEquals(tiles.getChildAt(0).getHeight(), tiles.getChildAt(1).getHeight());
        // The left menu entry tagged 1 switches the grid's presentation, and the grid is looked up
        // again afterwards rather than reused.
        mHost.top().findViewById(R.id.leftMenu).findViewWithTag(1).performClick();
        mHost.pass(100);
        tiles = mHost.top().findViewById(R.id.gridView);
        assertEquals(tiles.getChildAt(0).getHeight(), tiles.getChildAt(1).getHeight());

        mHost.clickIcon("Rewards");
        mHost.click(R.id.clearReward);
        assertEquals(asList("Are you sure?", "Cancel", "OK"), TutorHost.visibleTexts(mHost.top()));
        // OK confirms the Clear and records a fourth item for mBob with change -1, which takes his
        // remaining reward.
        mHost.clickForResult(R.id.ok);
        assertEquals(asList(mBob, mBob, mBob, mBob), sessions("reward"));
        assertEquals(asList(1, 1, -1, -1), changes());
        // The reward buttons are gone, so the overlay closed after the clear.
        assertNull(mHost.top().findViewById(R.id.addReward));
        assertEquals(asList("Ann", "Bob", "Cy"), grid());
    }

    /** With nothing selected everyone is rewarded; Clear needs confirming; a count never goes below 0. */
    @Test
    public void clearNeedsConfirmationAndCountsStopAtZero() throws Exception
    {
        reward(R.id.addReward);
        assertEquals(asList(mAnn, mBob, mCy), sessions("reward"));
        mHost.clickIcon("Rewards");
        mHost.click(R.id.clearReward);
        // Cancel leaves the count at the three items from the add above.
        mHost.clickForResult(R.id.cancel);
        assertEquals(3, CoreMod.sent("reward").size());
        mHost.click(R.id.background);

        select(0);
        reward(R.id.removeReward);
        reward(R.id.removeReward);
        reward(R.id.addReward);
        // Trace for mAnn: the add for everyone makes 1, and the first remove makes 0. The second
        // remove is still sent as -1 but the count stays at 0. The last add makes 1, so the grid
        // shows x 1 for her, where an unclamped count would have shown no label.
        assertEquals(asList(1, 1, 1, -1, -1, 1), changes());
        assertEquals(asList("x 1", "Ann", "x 1", "Bob", "x 1", "Cy"), grid());
    }

    private void reward(int button)
    {
        mHost.clickIcon("Rewards");
        mHost.click(button);
        // Each reward click is followed by a pass so the sent item and the grid label are in place
        // before asserts.
        mHost.pass(100);
    }

    private List<String> grid()
    {
        return TutorHost.visibleTexts(mHost.top().findViewById(R.id.gridView));
    }

    private static List<Object> changes() throws Exception
    {
        List<Object> changes = new ArrayList<>();
        for (CoreMod.Sent sent : CoreMod.sent("reward"))
        {
            // RewardChange is read with its JSON type, so ints compare equal to the Integer values
            // in asList(1, -1).
            changes.add(new org.json.JSONObject(sent.mData).get("RewardChange"));
        }
        return changes;
    }
}
