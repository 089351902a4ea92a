import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * After a contest: the new record screen (state 17), rank up (32), the tally (9,
 * updateStepState) and what the career keeps: money, rank points, the event's level, the car's
 * respect, objectives and records, saved in record stores 1 (saveState) and 3 (saveProgress).
 */
public class ResultsTest
{
    static void write(String store, byte[] record) throws Exception
    {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        if (rs.getNumRecords() == 0)
        {
            rs.addRecord(record, 0, record.length);
        }
        else
        {
            rs.setRecord(1, record, 0, record.length);
        }
        rs.closeRecordStore();
    }

    static byte[] read(String store) throws Exception
    {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try
        {
            return rs.getRecord(1);
        }
        finally
        {
            rs.closeRecordStore();
        }
    }

    static int int32(byte[] b, int at)
    {
        return (b[at] & 255) << 24 | (b[at + 1] & 255) << 16 | (b[at + 2] & 255) << 8 | b[at + 3] & 255;
    }

    /**
     * A phone with a career as saveState writes it (store 1, 78 bytes): the Bomb '49 (car 0)
     * bought with its stock parts, the given rank points (credits) and money, no event won.
     */
    static File career(int credits, int money) throws Exception
    {
        File phone = Emulator.newPhone();
        Emulator.start(phone, MenusTest.JAD);
        byte[] r = new byte[78];
        r[0] = 1;
        r[1] = 78;
        r[2] = 0;
        for (int i = 0; i < 4; i++)
        {
            r[4 + i] = (byte) (credits >> 24 - 8 * i);
            r[8 + i] = (byte) (money >> 24 - 8 * i);
        }
        // Car 0: owned (frameData 0) and option 0 of each part type owned and installed.
        r[12] = 1;
        r[14] = 1;
        r[15] = 1;
        r[16] = 1;
        r[17] = 1;
        r[18] = 1;
        write("1", r);
        return phone;
    }

    /** From the main menu of a saved career: Play opens the garage, Events the venues. */
    static void toVenues(Emulator emulator) throws Exception
    {
        MenusTest.choose(emulator, "Play");
        MenusTest.waitMenu(emulator, 8);
        MenusTest.choose(emulator, "Events");
        MenusTest.waitMenu(emulator, 63);
    }

    /** Presses in time until the contest ends; the last height is the car's best. */
    static void hopToTheEnd(final Emulator emulator) throws Exception
    {
        int[] car = (int[]) emulator.field("carValues");
        emulator.press(Emulator.FIRE);
        while (car[7] > 0 && HopContestTest.pressFalling(emulator, 0, 250) >= 0)
        {
        }
        MenusTest.waitFor("the end", () -> HopContestTest.flag(emulator, "boosted"));
    }

    static void waitForPrompt(final Emulator emulator) throws Exception
    {
        MenusTest.waitFor("the key prompt", () -> HopContestTest.number(emulator, "countdown") <= 0);
    }

    @Test
    public void aWinShowsTheNewRecordAndRankUpThenTheTallyAndSavesTheCareer() throws Exception
    {
        // One rank point short of Weekend rider, $100 short of the $10000 objective.
        File phone = career(31, 9900);
        final Emulator emulator = MenusTest.toMainMenu(phone, false);
        final GameScreen screen = emulator.screen;
        toVenues(emulator);
        HopContestTest.startHop(emulator, false);
        hopToTheEnd(emulator);
        assertTrue(HopContestTest.flag(emulator, "bonusActive"));
        int progress = HopContestTest.number(emulator, "progress");
        int level = HopContestTest.number(emulator, "playerLevel");
        waitForPrompt(emulator);
        // The car goes on up after the target and lands; its highest point is the record.
        int[] car = (int[]) emulator.field("carValues");
        assertTrue(car[6] < 0);
        int best = car[3];
        int score = HopContestTest.number(emulator, "accumulatedScore") + HopContestTest.number(emulator, "pendingScore");

        // Fire: the first hop record of the career, and rank points from the press meter.
        emulator.press(Emulator.FIRE);
        emulator.waitForState(17, 5000);
        assertTrue("New record!", HopContestTest.flag(emulator, "hasBonusLife"));
        int credits = 31 + (progress >> 8);
        assertEquals(credits, HopContestTest.number(emulator, "credits"));
        assertEquals("inches", best / 48 / 12, HopContestTest.number(emulator, "bestCombo"));
        assertEquals(best / 48 % 12, HopContestTest.number(emulator, "bestMoves"));

        // Fire: the record is saved; then the new rank, with the events it opens.
        emulator.press(Emulator.FIRE);
        emulator.waitForState(32, 5000);
        byte[] saved = read("3");
        assertEquals("hop record kept", 1, saved[18]);
        assertEquals(best / 48 / 12, saved[19]);
        assertEquals(best / 48 % 12, saved[20]);
        assertEquals("Your new rank is Weekend rider. Versus events are open at Downtown!  New events are open!", MenusTest.page());

        // Fire: the tally counts up. Score plus the win bonus, times the crowd (7 + playerLevel
        // tenths); the money, then the car's respect.
        emulator.press(Emulator.FIRE);
        emulator.waitForState(9, 5000);
        MenusTest.waitFor("the tally done", () -> HopContestTest.number(emulator, "menuItemCount") == 7);
        int won = (score + 500) * (7 + level) / 10;
        assertEquals(won, HopContestTest.number(emulator, "computedScore"));
        assertEquals(9900 + won, HopContestTest.number(emulator, "totalScore"));
        int respect = ((won >> 10) + (progress >> 8)) * 3;
        assertEquals(respect, ((int[]) emulator.field("itemCosts"))[0]);
        assertEquals("next challenge unlocked", 1, ((byte[]) emulator.field("cardGrid"))[0]);
        assertTrue("objective: have $10000", HopContestTest.flag(emulator, "achievementsChanged"));

        // Fire: back to the events, the career and the objective saved.
        emulator.press(Emulator.FIRE);
        MenusTest.waitMenu(emulator, 16);
        byte[] career = read("1");
        assertEquals(credits, int32(career, 4));
        assertEquals(9900 + won, int32(career, 8));
        assertEquals(respect, int32(career, 24));
        assertEquals("Downtown's solo hop at level 1", 1, career[60]);
        assertEquals(0, career[61]);
        saved = read("3");
        assertEquals("earnedMask bit 12", 1 << 12, int32(saved, 6) & 1 << 12);
        assertFalse("no second level from one win", ((byte[]) emulator.field("cardGrid"))[0] > 1);
        assertEquals(3, screen.screenState);
    }

    @Test
    public void aLossPaysTheScoreOnlyAndBackOnTheTallyRetries() throws Exception
    {
        final Emulator emulator = MenusTest.toMainMenu(career(0, 300), false);
        final GameScreen screen = emulator.screen;
        toVenues(emulator);
        HopContestTest.startHop(emulator, false);
        int[] car = (int[]) emulator.field("carValues");
        // Late presses: each is only OK, and the car never gets near 28 inches.
        emulator.press(Emulator.FIRE);
        while (car[7] > 0 && HopContestTest.pressFalling(emulator, 700, 768) >= 0)
        {
        }
        MenusTest.waitFor("the end", () -> HopContestTest.flag(emulator, "boosted"));
        assertFalse(HopContestTest.flag(emulator, "bonusActive"));
        assertEquals("Time's up!", emulator.field("titleText"));
        assertTrue(car[3] < 28 * 48);
        waitForPrompt(emulator);
        int score = HopContestTest.number(emulator, "accumulatedScore") + HopContestTest.number(emulator, "pendingScore");
        int level = HopContestTest.number(emulator, "playerLevel");

        // No record screen and no rank points for a loss: straight to the tally, with a tip.
        emulator.press(Emulator.FIRE);
        emulator.waitForState(9, 5000);
        MenusTest.waitFor("the tally done", () -> HopContestTest.number(emulator, "menuItemCount") == 7);
        assertEquals(300 + score * (7 + level) / 10, HopContestTest.number(emulator, "totalScore"));
        assertEquals(0, HopContestTest.number(emulator, "credits"));
        assertEquals(0, ((byte[]) emulator.field("cardGrid"))[0]);
        assertEquals(0, ((int[]) emulator.field("itemCosts"))[0]);
        assertTrue(MenusTest.page(), MenusTest.page().startsWith("Tip: better hydraulics"));

        // Back (Retry) starts the same hop again.
        emulator.press(Emulator.SOFT_LEFT);
        emulator.waitForState(8, 5000);
        assertEquals(24, car[7]);
        assertFalse(HopContestTest.flag(emulator, "inRace"));
        assertEquals(8, screen.screenState);
    }
}
