import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The dance events of a venue, each played from a new career to its end by keys: the dance lanes
 * (Dance, solo), the follow sequence (Dance, versus), the bonus round with nitro (Freestyle),
 * the mixed rounds (Showdown) and free practice. The test reads the screen's fields to see what a
 * player sees (the arrow in the head lane, the rival's shown sequence, the car's height) and to
 * assert; it never sets one.
 *
 * Each test starts on a new phone; the game's statics survive between starts in this JVM, as they
 * would not on a phone, so the sound prompt comes only at the first start.
 */
public class DanceContestsTest
{
    /** Directions 0..3 as the game reads them (up, down, left, right) and the keys for them. */
    static final int[] ARROWS = {Emulator.UP, Emulator.DOWN, Emulator.LEFT, Emulator.RIGHT};

    /**
     * A new career on a new phone up to the loaded event: language and sound prompt (no sound)
     * when they come, Play, the welcome text, buy the first car, Downtown; then the codes typed on
     * the events menu (1-3-3-7 opens versus, 1-9-9-7 great presses), versus chosen with the Mode
     * entry, the event, and its goal page until loading ends.
     */
    static Emulator toEvent(boolean versus, String codes, String event) throws Exception
    {
        final Emulator emulator = Emulator.toMainMenu(Emulator.newPhone(), Emulator.jad("LRCheats", "true"), false);
        emulator.chooseUpOrDown("Play");
        emulator.waitForState(24, 5000);
        emulator.press(Emulator.FIRE);
        emulator.waitMenu(57, 10000);
        emulator.press(Emulator.FIRE);
        emulator.waitForState(14, 5000);
        emulator.press(Emulator.FIRE);
        emulator.waitMenu(63, 10000);
        emulator.chooseUpOrDown("Downtown");
        emulator.waitMenu(16, 10000);
        emulator.typeCode(codes);
        if (versus)
        {
            emulator.chooseUpOrDown("Mode");
            emulator.waitMenu(16, 10000);
        }
        emulator.chooseUpOrDown(event);
        emulator.waitForState(7, 5000);
        Emulator.waitFor("the event loaded", 20000, () -> emulator.number("loadStep") == 18);
        return emulator;
    }

    /** Fire on the loaded event's page starts it (state 8). */
    static void start(Emulator emulator) throws Exception
    {
        emulator.press(Emulator.FIRE);
        emulator.waitForState(8, 5000);
    }

    /**
     * The head lane wants a move, the beat has time left for a press to land in it, and nothing
     * was pressed in it yet.
     */
    static boolean headLaneOpen(Emulator emulator) throws Exception
    {
        byte[] lanes = (byte[]) emulator.field("laneStates");
        int timer = emulator.number("timer");
        return emulator.flag("inRace") && !emulator.flag("isRunning") && emulator.number("boostTimer") <= 0
            && lanes[emulator.number("laneOffset")] >= 0 && !emulator.flag("moveHit")
            && !emulator.flag("moveFailed") && timer > 200 && timer < 600;
    }

    /** The round's result is up (won when roundWon): fire once it has shown, then the results. */
    static void toResults(final Emulator emulator) throws Exception
    {
        Emulator.waitFor("the result shown", 10000, () -> emulator.number("countdown") <= 0);
        emulator.press(Emulator.FIRE);
        Emulator.waitFor("the results", 5000, () -> emulator.screen.screenState == 17 || emulator.screen.screenState == 9);
        if (emulator.screen.screenState == 17)
        {
            emulator.press(Emulator.FIRE);
            emulator.waitForState(9, 5000);
        }
    }

    /**
     * One step of a follow sequence round: while the rival shows the sequence its moves are noted
     * in shown; fire cuts a hint short; on the player's turn the next direction of the sequence
     * is pressed and its judging awaited.
     */
    static void followStep(final Emulator emulator, int[] shown) throws Exception
    {
        int phase = emulator.number("phase");
        if (phase == 1)
        {
            int step = emulator.number("stepIndex");
            if (step > 0 && step <= shown.length)
            {
                shown[step - 1] = emulator.number("opponentMove");
            }
        }
        else if (phase == 2 && emulator.flag("stateStarted"))
        {
            emulator.press(Emulator.FIRE);
        }
        else if (phase == 4 && emulator.flag("stateStarted"))
        {
            byte[] codes = (byte[]) emulator.field("patternCodes");
            final int step = emulator.number("stepIndex");
            emulator.press(ARROWS[codes[step]]);
            Emulator.waitFor("the step judged", 2000,
                () -> emulator.number("stepIndex") != step || emulator.number("phase") != 4);
        }
    }

    @Test
    public void danceLanesArePlayedByTheShownArrowsToTheComboGoal() throws Exception
    {
        Emulator emulator = toEvent(false, "", "Dance");
        assertEquals("10 combo", GameScreen.menuLabels[0]);
        assertEquals("6 misses", GameScreen.menuLabels[1]);
        start(emulator);

        // A wrong arrow is a miss: it costs 512 and the lane's miss costs 256 more, with no
        // second miss counted.
        long end = System.currentTimeMillis() + 15000;
        while (!headLaneOpen(emulator))
        {
            assertTrue("a lane to press", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        byte[] lanes = (byte[]) emulator.field("laneStates");
        emulator.press(ARROWS[(lanes[emulator.number("laneOffset")] + 1) & 3]);
        assertEquals(1, emulator.number("misses"));
        assertTrue(emulator.flag("moveFailed"));
        Emulator.waitFor("the lane's end", 2000, () -> emulator.flag("isRunning"));
        assertEquals(1280 - 512 - 256, emulator.number("progress"));
        assertEquals(1, emulator.number("misses"));

        // Then the shown arrow, one press a beat, until the combo goal.
        end = System.currentTimeMillis() + 40000;
        while (!emulator.flag("roundOver"))
        {
            assertTrue("the combo goal in time", System.currentTimeMillis() < end);
            if (headLaneOpen(emulator))
            {
                lanes = (byte[]) emulator.field("laneStates");
                emulator.press(ARROWS[lanes[emulator.number("laneOffset")]]);
            }
            Thread.sleep(10);
        }
        assertTrue("won", emulator.flag("roundWon"));
        assertEquals(10, emulator.number("bestChain"));
        assertEquals(1, emulator.number("misses"));
        assertEquals("Goal reached!", emulator.field("titleText"));
        toResults(emulator);
    }

    @Test
    public void followSequenceRepeatsWhatTheRivalShowed() throws Exception
    {
        final Emulator emulator = toEvent(true, "1337", "Dance");
        assertEquals("4 moves", GameScreen.menuLabels[0]);
        assertEquals("6 misses", GameScreen.menuLabels[1]);
        start(emulator);
        assertTrue("versus", emulator.flag("versus"));

        // The rival shows the four moves of the sequence; the player enters their directions.
        int[] shown = new int[4];
        byte[] moves = null;
        long end = System.currentTimeMillis() + 30000;
        while (!emulator.flag("roundOver"))
        {
            assertTrue("the sequence done in time", System.currentTimeMillis() < end);
            if (emulator.number("phase") == 4)
            {
                moves = (byte[]) emulator.field("patternMoves");
            }
            followStep(emulator, shown);
            Thread.sleep(10);
        }
        assertEquals(4, moves.length);
        for (int i = 0; i < 4; i++)
        {
            assertEquals("the rival showed step " + i, moves[i], shown[i]);
        }
        assertTrue("won", emulator.flag("roundWon"));
        assertEquals(4, emulator.number("bestChain"));
        assertEquals(0, emulator.number("misses"));
        toResults(emulator);
    }

    @Test
    public void bonusRoundWithNitroOnceEightyPointsAreBanked() throws Exception
    {
        final Emulator emulator = toEvent(false, "1997", "Freestyle");
        assertEquals("10 combo", GameScreen.menuLabels[0]);
        assertEquals("6 misses", GameScreen.menuLabels[1]);
        start(emulator);
        assertTrue("great presses", emulator.screen.greatPresses);

        // Great presses bank 4 points each. Letting a lane pass when the combo is at 9 keeps the
        // goal off until 80 points are banked (9 + 9 + 2 presses), which starts nitro.
        boolean nitro = false;
        int up = 0, skipped = -1;
        long end = System.currentTimeMillis() + 90000;
        while (!emulator.flag("roundOver"))
        {
            assertTrue("the combo goal in time", System.currentTimeMillis() < end);
            if (emulator.number("nitroTimer") > 0 && !nitro)
            {
                nitro = true;
                assertEquals(80, emulator.number("nitroCharge"));
                assertEquals(2, emulator.number("misses"));
            }
            int lane = emulator.number("laneOffset");
            if (lane != skipped)
            {
                skipped = -1;
            }
            if (headLaneOpen(emulator) && lane != skipped)
            {
                if (!nitro && emulator.number("chain") == 9)
                {
                    skipped = lane;
                }
                else
                {
                    // Up from the rest pose and down back to it: each press changes the move.
                    emulator.press(ARROWS[up++ & 1]);
                }
            }
            Thread.sleep(10);
        }
        assertTrue("nitro ran", nitro);
        assertTrue("nitro counts for the objectives", emulator.screen.boostActive);
        assertTrue("won", emulator.flag("roundWon"));
        assertEquals(10, emulator.number("bestChain"));
        toResults(emulator);
    }

    @Test
    public void mixedRoundsOfHopAndFollowUntilTheShowdownIsWon() throws Exception
    {
        final Emulator emulator = toEvent(true, "13371997", "Showdown");
        GameScreen screen = emulator.screen;
        assertEquals("3 rounds", GameScreen.menuLabels[0]);
        assertEquals("6 misses", GameScreen.menuLabels[1]);
        start(emulator);

        // Each round is a hop duel or a follow sequence, as the game draws it. Hops: a press while
        // the car is low (great presses count then) bounces it higher than the rival's.
        String played = "";
        int round = -1;
        int[] shown = new int[16];
        long end = System.currentTimeMillis() + 180000;
        while (!emulator.flag("showdownOver"))
        {
            assertTrue("three rounds in time, played" + played, System.currentTimeMillis() < end);
            if (emulator.number("showdownStep") == 3 && !emulator.flag("roundOver"))
            {
                boolean hop = emulator.flag("hopEvent");
                if (round != emulator.number("lapsDone"))
                {
                    round = emulator.number("lapsDone");
                    played += hop ? " hop" : " follow";
                }
                if (hop)
                {
                    int[] car = (int[]) emulator.field("carValues");
                    if (emulator.flag("inRace") && emulator.number("boostTimer") == 0
                        && (!emulator.flag("isRunning") || car[2] <= screen.levelTopLimit))
                    {
                        emulator.press(Emulator.FIRE);
                    }
                }
                else
                {
                    followStep(emulator, shown);
                }
            }
            Thread.sleep(10);
        }
        assertTrue("won the showdown, played" + played, emulator.flag("roundWon"));
        assertEquals(3, emulator.number("lapsDone"));
        assertEquals("You win the showdown!", emulator.field("titleText"));
        toResults(emulator);
    }

    @Test
    public void freePracticeTakesMovesUntilItIsQuitFromThePause() throws Exception
    {
        final Emulator emulator = toEvent(false, "", "Practice");
        start(emulator);
        // Any key cuts the wait before the start short.
        emulator.press(Emulator.FIRE);
        assertTrue(emulator.flag("inRace"));
        assertEquals(0, emulator.number("currentMove"));
        emulator.press(Emulator.UP);
        assertEquals(1, emulator.number("currentMove"));
        emulator.press(Emulator.UP);
        assertEquals(5, emulator.number("currentMove"));
        // Left from there needs hydraulics of level 2: the pose stays and the game says why.
        emulator.press(Emulator.LEFT);
        assertEquals(5, emulator.number("currentMove"));
        assertEquals("Can't do that move now!", emulator.field("titleText"));
        assertEquals("Needs better hydraulics!", emulator.field("errorText"));

        // Practice has no goal: it ends from the pause menu, Quit event, confirmed.
        emulator.press(Emulator.SOFT_LEFT);
        emulator.waitForState(15, 5000);
        emulator.chooseUpOrDown("Quit event");
        emulator.waitForState(13, 5000);
        emulator.press(Emulator.FIRE);
        emulator.waitMenu(16, 10000);
    }
}
