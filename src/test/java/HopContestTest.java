import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The hop contest (event 59), solo and versus, played by keys: the countdown, the first key that
 * starts the car, presses ranked by the height the car is at (updateCarPhysics), and the end of
 * the contest (updateHop). The hop has no nitro: only the dance events call updateNitro.
 *
 * carValues is the player's car as initState lays it out: 0 state (6 on the road, 7 in the air),
 * 2 height, 3 highest point, 4 vertical speed, 5 bounce speed, 6 out when negative, 7 presses
 * left (a ranked press costs 2, a miss 1). Heights are in 48ths of an inch.
 */
public class HopContestTest
{
    /**
     * Starts the game on a new phone whose descriptor turns the cheat codes on (LRCheats true) and
     * plays to the main menu: English and sound on or off at the prompt when they come, a key to
     * cut the intro.
     */
    static Emulator withCheats(boolean sound) throws Exception
    {
        return Emulator.toMainMenu(Emulator.newPhone(), Emulator.jad("LRCheats", "true"), sound);
    }

    /** A new game with sound on, the first car, a solo hop, and its first press in the air. */
    static Emulator toFirstHop() throws Exception
    {
        final Emulator emulator = Emulator.toMainMenu(Emulator.newPhone(), MenusTest.JAD, true);
        MenusTest.buyFirstCar(emulator);
        startHop(emulator, false);
        final int[] car = (int[]) emulator.field("carValues");
        emulator.press(Emulator.FIRE);
        Emulator.waitFor("the first hop", 20000, () -> car[2] > 0);
        return emulator;
    }

    /**
     * From the venues (menu 63): Downtown, versus or solo on the Mode entry, Hop, fire on its page
     * once loaded, then waits for "Go!".
     */
    static void startHop(final Emulator emulator, boolean versus) throws Exception
    {
        emulator.choose("Downtown");
        emulator.waitMenu(16, 20000);
        if (versus)
        {
            emulator.choose("Mode");
            emulator.waitMenu(16, 20000);
        }
        assertEquals(versus ? 1 : 0, emulator.number("playMode"));
        emulator.choose("Hop");
        Emulator.waitFor("the hop page loaded", 20000, () -> emulator.screen.screenState == 7 && emulator.flag("eventLoaded"));
        emulator.press(Emulator.FIRE);
        emulator.waitForState(8, 5000);
        Emulator.waitFor("Go!", 20000, () -> emulator.flag("inRace"));
    }

    /** The rank the code gives a press at height: 4 up to 192, 3 up to 384, 2 up to 576, 1 up to 768. */
    static int rank(int height)
    {
        return height <= 192 ? 4 : height <= 384 ? 3 : height <= 576 ? 2 : height <= 768 ? 1 : 0;
    }

    static final String[] RANK_TEXTS = {"Bad timing!", "OK", "Good!", "Great!", "Perfect!"};

    /**
     * Waits until the car falls through from..to and presses fire, as a player watching it would.
     * Returns the height the game ranked the press at, after checking the rank, its text and what
     * it costs or brings; -1 when the contest ended first.
     */
    static int pressFalling(final Emulator emulator, final int from, final int to) throws Exception
    {
        final int[] car = (int[]) emulator.field("carValues");
        // A frame moves the car up to 150 near the road, so this looks more often than a frame.
        long end = System.currentTimeMillis() + 20000;
        while (!(car[0] == 7 && car[4] < 0 && car[2] >= from && car[2] <= to && emulator.number("boostTimer") == 0))
        {
            if (emulator.flag("roundOver"))
            {
                return -1;
            }
            assertTrue("the car falling through " + from + ".." + to, System.currentTimeMillis() < end);
            Thread.sleep(2);
        }
        final int left = car[7];
        int progress = emulator.number("progress");
        emulator.display.keyPressed(Emulator.FIRE);
        Emulator.waitFor("the press counted", 20000, () -> car[7] != left);
        emulator.display.keyReleased(Emulator.FIRE);
        int height = emulator.number("pressHeight");
        int rank = rank(height);
        assertEquals("rank at height " + height, rank, emulator.number("carState"));
        assertEquals(RANK_TEXTS[rank], emulator.field("titleText"));
        assertEquals("presses left", left - (rank > 0 ? 2 : 1), car[7]);
        // Gains are damped as progress rises; a miss costs 256; progress stays in 0..3584.
        int points = new int[] {-256, 10, 18, 32, 45}[rank];
        if (points > 0 && progress > 2688)
        {
            points >>= 1;
        }
        else if (points > 0 && progress > 1792)
        {
            points = points * 3 >> 2;
        }
        assertEquals("progress", Math.max(0, Math.min(3584, progress + points)), emulator.number("progress"));
        return height;
    }

    @Test
    public void soloHopRanksEachPressByHeightAndEndsWhenTheCarReachesTheTarget() throws Exception
    {
        final Emulator emulator = Emulator.toMainMenu(Emulator.newPhone(), MenusTest.JAD, false);
        final GameScreen screen = emulator.screen;
        MenusTest.buyFirstCar(emulator);
        startHop(emulator, false);
        assertTrue(emulator.flag("hopEvent"));
        assertFalse(emulator.flag("versus"));
        assertEquals("the goal: Downtown's first solo hop, 28 inches", 28 * 48, emulator.number("goalHeight"));
        final int[] car = (int[]) emulator.field("carValues");
        assertArrayEquals("on the road, waiting for a key", new int[] {6, 19, 0, 0, 300, 300, 1, 24, 0}, car);

        // Nothing moves before the first key; fire starts the car.
        Thread.sleep(300);
        assertEquals(0, car[3]);
        emulator.press(Emulator.FIRE);
        Emulator.waitFor("the first hop", 20000, () -> car[2] > 0);

        // A press high up is a miss; then one press in each band, from OK to Perfect, each
        // retried once when the car falls past the band before the press lands.
        Set<Integer> ranks = new HashSet<Integer>();
        ranks.add(rank(pressFalling(emulator, 850, 1100)));
        int[][] bands = {{700, 768}, {520, 576}, {330, 384}, {0, 150}};
        for (int band = 0; band < bands.length; band++)
        {
            int height = pressFalling(emulator, bands[band][0], bands[band][1]);
            if (height >= 0 && rank(height) != band + 1)
            {
                height = pressFalling(emulator, bands[band][0], bands[band][1]);
            }
            if (height >= 0)
            {
                ranks.add(rank(height));
            }
        }
        while (pressFalling(emulator, 0, 250) >= 0)
        {
        }
        assertEquals(new HashSet<Integer>(java.util.Arrays.asList(0, 1, 2, 3, 4)), ranks);

        // The target reached ends the contest as a win; the key prompt waits for fire.
        assertTrue(car[3] >= 28 * 48);
        assertTrue(emulator.flag("roundWon"));
        assertEquals("Target reached!", emulator.field("titleText"));
        Emulator.waitFor("the landing", 20000, () -> car[6] < 0);
        Emulator.waitFor("the prompt", 20000, () -> emulator.number("countdown") <= 0);
        assertEquals(8, screen.screenState);
        emulator.press(Emulator.FIRE);
        Emulator.waitFor("the results", 20000, () -> screen.screenState != 8);
    }

    @Test
    public void versusHopTheRivalHopsOnItsOwnAndTheHigherCarWins() throws Exception
    {
        final Emulator emulator = withCheats(false);
        final GameScreen screen = emulator.screen;
        MenusTest.buyFirstCar(emulator);
        // Versus needs the rank Weekend rider: the rank code 1-3-3-7.
        emulator.typeCode("1337");
        assertEquals("Rank Up: Weekend rider", screen.cheatText);
        // The car wears paint 6; the rival's car is the same with the paint six pages on.
        ((byte[]) emulator.field("installedParts"))[1] = 6;
        startHop(emulator, true);
        assertTrue(emulator.flag("hopEvent"));
        assertTrue(emulator.flag("versus"));
        assertEquals("the rival's paint", 0, emulator.number("rivalPaint"));
        final int[] car = (int[]) emulator.field("carValues");
        final int[] rival = (int[]) emulator.field("rivalCarValues");

        Emulator.waitFor("the rival's first hop", 20000, () -> rival[3] > 0);
        assertEquals("the player's car waits for a key", 0, car[3]);
        emulator.press(Emulator.FIRE);
        Emulator.waitFor("the first hop", 20000, () -> car[2] > 0);
        // Late presses keep the hops short, so the presses run out soon.
        while (car[7] > 0 && pressFalling(emulator, 600, 768) >= 0)
        {
        }
        Emulator.waitFor("both cars out, or the one behind out", 20000, () -> emulator.flag("roundOver"));
        boolean won = car[3] > rival[3];
        assertEquals(won, emulator.flag("roundWon"));
        assertEquals(won ? "You win!" : "You lose!", emulator.field("titleText"));
        assertTrue("the loser is out", won ? rival[6] < 0 : car[6] < 0);
    }
}
