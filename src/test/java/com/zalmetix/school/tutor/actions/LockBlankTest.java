/*
 * Checks the Lock, Unlock, Blank All and Unblank All icons in two ways. The first is the update
 * items each icon makes the core send, read through sessions and last with the values under keys
 * 226 and 223. The second is the icons' activated, enabled and alpha states. SENT is cleared
 * between steps so each assertion sees only one action's sends.
 */
package com.zalmetix.school.tutor.actions;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalmetix.decatur.CoreMod;
import com.zalmetix.school.tutor.R;

import org.junit.Test;

public class LockBlankTest extends GridActionTest
{
    /** Lock with nothing selected locks every screen and stays marked; Unlock on Bob unlocks only him. */
    @Test
    public void lockAllThenUnlockOne() throws Exception
    {
        mHost.clickIcon("Lock");
        // Nothing is selected, so every connected student gets exactly one update, in tile order.
        assertEquals(asList(mAnn, mBob, mCy), sessions("update"));
        assertEquals(true, last("update", "226"));
        // Locking everyone marks the Lock icon activated, and unlocking one student later leaves
        // that mark on.
        assertTrue(mHost.icon("Lock").isActivated());

        CoreMod.SENT.clear();
        select(1);
        mHost.clickIcon("Unlock");
        // Tile position 1 is mBob, so only his session receives the unlock.
        assertEquals(asList(mBob), sessions("update"));
        assertEquals(false, last("update", "226"));
        assertTrue(mHost.icon("Lock").isActivated());
    }

    /** Lock still reaches only the selected student after the Message overlay has been closed. */
    @Test
    public void selectionOutlivesAnOverlay()
    {
        select(1);
        mHost.clickIcon("Message");
        // The Message overlay is opened and dismissed with the selection in place, and the
        // selection must survive it.
        mHost.click(R.id.background);
        mHost.clickIcon("Lock");
        assertEquals(asList(mBob), sessions("update"));
        // Lock on a selection does not mark the icon, unlike Lock with nothing selected.
        assertFalse(mHost.icon("Lock").isActivated());
    }

    /** Blank All unlocks and blanks every screen whatever is selected, then turns into Unblank All, which unblanks them. */
    @Test
    public void blankAllThenUnblankAll() throws Exception
    {
        select(0);
        mHost.clickIcon("Blank All");
        // Each student gets two updates, grouped student by student, and the selected tile changes
        // nothing. The last record, mCy's second, carries both keys read below.
        assertEquals(asList(mAnn, mAnn, mBob, mBob, mCy, mCy), sessions("update"));
        assertEquals(true, last("update", "223"));
        assertEquals(false, last("update", "226"));

        CoreMod.SENT.clear();
        mHost.clickIcon("Unblank All");
        // Unblank sends a single update per student, whose last one has false under 223.
        assertEquals(asList(mAnn, mBob, mCy), sessions("update"));
        assertEquals(false, last("update", "223"));
        // The icon is looked up again under its Blank All label once everything is unblanked.
        mHost.icon("Blank All");
    }

    /** While all are blanked, Lock and Unlock are dimmed and disabled, and a Lock All is undone. */
    @Test
    public void lockIsOffWhileBlanked()
    {
        mHost.clickIcon("Lock");
        // Lock runs first, so the blank can be seen to clear its activated mark.
        mHost.clickIcon("Blank All");
        assertFalse(mHost.icon("Lock").isEnabled());
        assertFalse(mHost.icon("Unlock").isEnabled());
        // The alpha is compared to 0.2 within 0.01 to allow for float rounding.
        assertEquals(0.2f, mHost.icon("Lock").getAlpha(), 0.01f);
        assertFalse(mHost.icon("Lock").isActivated());

        mHost.clickIcon("Unblank All");
        assertTrue(mHost.icon("Lock").isEnabled());
        assertTrue(mHost.icon("Unlock").isEnabled());
    }
}
