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
     * bought with its stock parts, the given rank points (rankPoints) and money, no event won.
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
        // Car 0: owned (ownedParts 0) and option 0 of each part type owned and installed.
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
        emulator.choose("Play");
        emulator.waitMenu(8, 20000);
        emulator.choose("Events");
        emulator.waitMenu(63, 20000);
    }

    /** Presses in time until the contest ends; the last height is the car's best. */
    static void hopToTheEnd(final Emulator emulator) throws Exception
    {
        int[] car = (int[]) emulator.field("carValues");
        emulator.press(Emulator.FIRE);
        while (car[7] > 0 && HopContestTest.pressFalling(emulator, 0, 250) >= 0)
        {
        }
        Emulator.waitFor("the end", 20000, () -> emulator.flag("roundOver"));
    }

    static void waitForPrompt(final Emulator emulator) throws Exception
    {
        Emulator.waitFor("the key prompt", 20000, () -> emulator.number("countdown") <= 0);
    }

    @Test
    public void aWinShowsTheNewRecordAndRankUpThenTheTallyAndSavesTheCareer() throws Exception
    {
        // One rank point short of Weekend rider, $100 short of the $10000 objective.
        File phone = career(31, 9900);
        final Emulator emulator = Emulator.toMainMenu(phone, MenusTest.JAD, false);
        final GameScreen screen = emulator.screen;
        toVenues(emulator);
        HopContestTest.startHop(emulator, false);
        hopToTheEnd(emulator);
        assertTrue(emulator.flag("roundWon"));
        int progress = emulator.number("progress");
        int level = emulator.number("crowdLevel");
        waitForPrompt(emulator);
        // The car goes on up after the target and lands; its highest point is the record.
        int[] car = (int[]) emulator.field("carValues");
        assertTrue(car[6] < 0);
        int best = car[3];
        int score = emulator.number("accumulatedScore") + emulator.number("pendingScore");

        // Fire: the first hop record of the career, and rank points from the press meter.
        emulator.press(Emulator.FIRE);
        emulator.waitForState(17, 5000);
        assertTrue("New record!", emulator.flag("newRecord"));
        int credits = 31 + (progress >> 8);
        assertEquals(credits, emulator.number("rankPoints"));
        assertEquals("inches", best / 48 / 12, emulator.number("bestHopFeet"));
        assertEquals(best / 48 % 12, emulator.number("bestHopInches"));

        // Fire: the record is saved; then the new rank, with the events it opens.
        emulator.press(Emulator.FIRE);
        emulator.waitForState(32, 5000);
        byte[] saved = read("3");
        assertEquals("hop record kept", 1, saved[18]);
        assertEquals(best / 48 / 12, saved[19]);
        assertEquals(best / 48 % 12, saved[20]);
        assertEquals("Your new rank is Weekend rider. Versus events are open at Downtown!  New events are open!", MenusTest.page());

        // Fire: the tally counts up. Score plus the win bonus, times the crowd (7 + crowdLevel
        // tenths); the money, then the car's respect.
        emulator.press(Emulator.FIRE);
        emulator.waitForState(9, 5000);
        Emulator.waitFor("the tally done", 20000, () -> emulator.number("tallyStep") == 7);
        int won = (score + 500) * (7 + level) / 10;
        assertEquals(won, emulator.number("computedScore"));
        assertEquals(9900 + won, emulator.number("money"));
        int respect = ((won >> 10) + (progress >> 8)) * 3;
        assertEquals(respect, ((int[]) emulator.field("carRespect"))[0]);
        assertEquals("next challenge unlocked", 1, ((byte[]) emulator.field("eventProgress"))[0]);
        assertTrue("objective: have $10000", emulator.flag("achievementsChanged"));

        // Fire: back to the events, the career and the objective saved.
        emulator.press(Emulator.FIRE);
        emulator.waitMenu(16, 20000);
        byte[] career = read("1");
        assertEquals(credits, int32(career, 4));
        assertEquals(9900 + won, int32(career, 8));
        assertEquals(respect, int32(career, 24));
        assertEquals("Downtown's solo hop at level 1", 1, career[60]);
        assertEquals(0, career[61]);
        saved = read("3");
        assertEquals("earnedMask bit 12", 1 << 12, int32(saved, 6) & 1 << 12);
        assertFalse("no second level from one win", ((byte[]) emulator.field("eventProgress"))[0] > 1);
        assertEquals(3, screen.screenState);
    }

    @Test
    public void aLossPaysTheScoreOnlyAndBackOnTheTallyRetries() throws Exception
    {
        final Emulator emulator = Emulator.toMainMenu(career(0, 300), MenusTest.JAD, false);
        final GameScreen screen = emulator.screen;
        toVenues(emulator);
        HopContestTest.startHop(emulator, false);
        int[] car = (int[]) emulator.field("carValues");
        // Late presses: each is only OK, and the car never gets near 28 inches.
        emulator.press(Emulator.FIRE);
        while (car[7] > 0 && HopContestTest.pressFalling(emulator, 700, 768) >= 0)
        {
        }
        Emulator.waitFor("the end", 20000, () -> emulator.flag("roundOver"));
        assertFalse(emulator.flag("roundWon"));
        assertEquals("Time's up!", emulator.field("titleText"));
        assertTrue(car[3] < 28 * 48);
        waitForPrompt(emulator);
        int score = emulator.number("accumulatedScore") + emulator.number("pendingScore");
        int level = emulator.number("crowdLevel");

        // No record screen and no rank points for a loss: straight to the tally, with a tip.
        emulator.press(Emulator.FIRE);
        emulator.waitForState(9, 5000);
        Emulator.waitFor("the tally done", 20000, () -> emulator.number("tallyStep") == 7);
        assertEquals(300 + score * (7 + level) / 10, emulator.number("money"));
        assertEquals(0, emulator.number("rankPoints"));
        assertEquals(0, ((byte[]) emulator.field("eventProgress"))[0]);
        assertEquals(0, ((int[]) emulator.field("carRespect"))[0]);
        assertTrue(MenusTest.page(), MenusTest.page().startsWith("Tip: better hydraulics"));

        // Back (Retry) starts the same hop again.
        emulator.press(Emulator.SOFT_LEFT);
        emulator.waitForState(8, 5000);
        assertEquals(24, car[7]);
        assertFalse(emulator.flag("inRace"));
        assertEquals(8, screen.screenState);
    }
}
