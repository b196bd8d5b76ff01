/*
 * Drives DiceMidlet in MicroEmulator's headless host, starting it with a memory or file record
 * store. Each test reaches screens through commands, keys, pointer presses and direct calls on the
 * MIDlet. It then checks what a recording Graphics captures from the canvas, or the two ints saved
 * in the "State" store. Screen changes happen on the emulator's event thread, so the helpers poll:
 * screenAfter waits for a new Displayable, painted waits past "Loading...", and settle lets queued
 * events finish. Every test must call start first, because the helpers and the @After hook use the
 * fields it sets.
 */
package dice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Runs DiceMidlet in MicroEmulator's headless host and drives it as a user does.
 */
public class DiceMidletTest
{
    /**
     * Positions in the "Select Type" list, which are also the type saved as the first int of the
     * state record.
     */
    private static final int D20 = 5;
    private static final int D100 = 6;
    private static final int TWO_D6 = 7;
    private static final int FOUR_D6 = 8;
    private static final int FOUR_D6_BEST_3 = 9;

    /**
     * Set by start and replaced on every start; endWithoutSaving dereferences m_midlet, so a test
     * that never starts would fail there.
     */
    private DiceMidlet    m_midlet;
    private DisplayAccess m_display;

    /**
     * Runs before any MIDlet starts, so "file" stores created across the tests land in one fresh
     * directory and never in the real home.
     */
    @BeforeClass
    public static void keepRecordStoresInTemporaryHome() throws Exception
    {
        // MicroEmulator reads user.home once, for its "--rms file" store
        System.setProperty("user.home",
            Files.createTempDirectory("dice-home").toString());
    }

    @After
    public void endWithoutSaving()
    {
        // so that the next start does not destroy, and save, this MIDlet
        m_midlet.notifyDestroyed();
    }

    @Test
    public void startShowsD20RolledAtOnce() throws Exception
    {
        DiceCanvas canvas = start("memory");
        // A single D20 paints one 160-wide image and no total string.
        assertEquals("img160|", painted(canvas));

        use("Exit");
        int[] state = savedState();
        assertEquals(D20, state[0]);
        // The saved roll for a D20 is one face index, so it lies in 0 to 19.
        assertTrue(state[1] >= 0 && state[1] < 20);
    }

    @Test
    public void rollAnimatesAndEndsOnTheLastRoll() throws Exception
    {
        // A roll is started three ways: by the Roll command, the FIRE key and a pointer press.
        // After each, the new canvas is kept because showDice replaces the screen.
        DiceCanvas canvas = showType(start("memory"), D100);
        use("Roll");
        canvas = rollEndsOnTheLastRoll(canvas);
        m_display.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        canvas = rollEndsOnTheLastRoll(canvas);
        m_display.pointerPressed(10, 40);
        rollEndsOnTheLastRoll(canvas);
    }

    @Test
    public void changeShowsTheTypeListAndTheChosenDice() throws Exception
    {
        DiceCanvas canvas = start("memory");
        use("Change");
        // The list is a new Displayable, so waiting for anything other than the canvas finds it.
        List list = (List) screenAfter(canvas);
        assertEquals("Select Type", list.getTitle());
        assertEquals(10, list.size());
        assertEquals("D100", list.getString(D100));
        assertEquals("4 D6 (best 3)", list.getString(FOUR_D6_BEST_3));
        // The list opens preselected on the type now shown.
        assertEquals(D20, list.getSelectedIndex());

        list.setSelectedIndex(TWO_D6, true);
        // Sending SELECT_COMMAND acts as a user picking the highlighted item.
        m_midlet.commandAction(List.SELECT_COMMAND, list);
        canvas = (DiceCanvas) screenAfter(list);
        assertTrue(painted(canvas).matches("Total: \\d+\\|img80\\|img80\\|"));

        // LEFT reopens the same list, now preselected on the newly chosen type.
        m_display.keyPressed(canvas.getKeyCode(Canvas.LEFT));
        assertEquals(TWO_D6, ((List) screenAfter(canvas)).getSelectedIndex());
    }

    @Test
    public void totalsOfSeveralDice() throws Exception
    {
        DiceCanvas canvas = showType(start("memory"), D100);
        // tens die shows 4, ones die 7; both showing 0 (the tenth face) is 100
        canvas = showRoll(canvas, 3 * 10 + 6);
        // Roll 36 gives tens digit 3 and ones digit 6, shown as faces 4 and 7, so 40 + 7 = 47.
        // Roll 99 shows 0 on both dice, which counts as 100.
        assertEquals("Total: 47|img80|img80|", painted(canvas));
        canvas = showRoll(canvas, 9 * 10 + 9);
        assertEquals("Total: 100|img80|img80|", painted(canvas));

        // four D6 showing 2, 6, 1 and 4
        int roll = ((1 * 6 + 5) * 6 + 0) * 6 + 3;
        // The roll is read in base 6, one digit per die, each digit being the face minus one: 399
        // has digits 1, 5, 0, 3, so the faces are 2, 6, 1, 4. Four D6 total 13, and best 3 drops
        // the 1, giving 12.
        canvas = showRoll(showType(canvas, FOUR_D6), roll);
        assertTrue(painted(canvas).startsWith("Total: 13|"));
        canvas = showRoll(showType(canvas, FOUR_D6_BEST_3), roll);
        assertTrue(painted(canvas).startsWith("Best 3: 12|"));
    }

    @Test
    public void aboutShowsItsAlert() throws Exception
    {
        DiceCanvas canvas = start("memory");
        use("About");
        Alert about = (Alert) screenAfter(canvas);
        assertEquals("About Dice", about.getTitle());
        assertNotNull(about.getImage());
    }

    @Test
    public void exitSavesTypeAndRollForTheNextStart() throws Exception
    {
        // A "file" store outlives the MIDlet, so the second start in this test can read what Exit
        // saved.
        showRoll(showType(start("file"), D100), 3 * 10 + 6);
        use("Exit");
        // The record holds the type, then the raw roll 36, not the shown total.
        assertArrayEquals(new int[] {D100, 36}, savedState());

        assertEquals("Total: 47|img80|img80|", painted(start("file")));
    }

    @Test
    public void resumeShowsTheSameRoll() throws Exception
    {
        DiceCanvas canvas = showType(start("memory"), D100);
        String shown = painted(canvas);
        // Pausing and restarting through MIDletAccess imitates the host suspending the MIDlet. A
        // new canvas appears, yet it must paint the same roll.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        assertEquals(shown, painted((DiceCanvas) screenAfter(canvas)));
    }

    private DiceCanvas start(String rms) throws Exception
    {
        // --usesystemclassloader loads the MIDlet with the test's class loader, which the cast to
        // DiceMidlet needs.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", rms, "dice.DiceMidlet"});
        m_midlet = (DiceMidlet) MIDletBridge.getCurrentMIDlet();
        m_display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Passing null returns the first screen that is set at all.
        return (DiceCanvas) screenAfter(null);
    }

    /** Chooses a dice type from the list that the LEFT key opens. */
    private DiceCanvas showType(DiceCanvas canvas, int type) throws Exception
    {
        m_display.keyPressed(canvas.getKeyCode(Canvas.LEFT));
        List list = (List) screenAfter(canvas);
        list.setSelectedIndex(type, true);
        m_midlet.commandAction(List.SELECT_COMMAND, list);
        return (DiceCanvas) screenAfter(list);
    }

    /** Shows a known roll the way the program restores one. */
    private DiceCanvas showRoll(DiceCanvas canvas, int roll) throws Exception
    {
        // A new canvas replaces the old one, so callers must use the returned canvas.
        m_midlet.setLastRoll(roll);
        m_midlet.showDice();
        return (DiceCanvas) screenAfter(canvas);
    }

    private void use(String label)
    {
        // Finds the command by label among those on the current screen; a missing label fails the
        // test.
        Vector commands = m_display.getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++)
        {
            Command command = ((CommandUI) commands.elementAt(i)).getCommand();
            if (command.getLabel().equals(label))
            {
                // Calls commandAction directly on the test thread rather than through the
                // emulator's event queue.
                m_midlet.commandAction(command, m_display.getCurrent());
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** Waits until the events sent to the display so far are handled. */
    private void settle() throws Exception
    {
        // callSerially runs after the events already queued, so the countdown shows that earlier
        // key and pointer events have been handled; the wait gives up after 5 seconds.
        final CountDownLatch done = new CountDownLatch(1);
        m_display.getDisplay().callSerially(new Runnable()
        {
            public void run()
            {
                done.countDown();
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private Displayable screenAfter(Displayable previous) throws Exception
    {
        // Polls 250 times at 20 ms, about 5 seconds, comparing by identity so a new screen of the
        // same class still counts.
        for (int wait = 0; wait < 250; wait++)
        {
            Displayable current = m_display.getCurrent();
            if (current != null && current != previous)
            {
                return current;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the screen did not change");
    }

    /** What the canvas paints once its images are loaded: strings and image widths. */
    private String painted(DiceCanvas canvas) throws Exception
    {
        for (int wait = 0; wait < 250; wait++)
        {
            final StringBuffer drawn = new StringBuffer();
            // Paints straight into a Graphics that records only strings and image widths; colour,
            // font and fill calls do nothing.
            canvas.paint(new Graphics()
            {
                public void drawString(String s, int x, int y, int anchor)
                {
                    drawn.append(s).append('|');
                }

                public void drawImage(Image image, int x, int y, int anchor)
                {
                    drawn.append("img").append(image.getWidth()).append('|');
                }

                public void setColor(int rgb) { }
                public void setFont(Font font) { }
                public void fillRect(int x, int y, int width, int height) { }
            });
            // The canvas paints only "Loading..." until its images are ready, so that result means
            // try again.
            if (!drawn.toString().equals("Loading...|"))
            {
                return drawn.toString();
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the images did not load");
    }

    /**
     * Checks that a roll just started animates, then ends on a roll that
     * the program shows again as its last roll; returns that screen.
     */
    private DiceCanvas rollEndsOnTheLastRoll(DiceCanvas canvas) throws Exception
    {
        // Settling first ensures a roll started by a key or pointer is under way; frames during
        // the animation show no total.
        settle();
        assertFalse(painted(canvas).startsWith("Total"));
        for (int wait = 0; wait < 250; wait++)
        {
            String rolled = painted(canvas);
            if (rolled.startsWith("Total"))
            {
                // Once a total appears, the animation has ended; redrawing from the stored last
                // roll must give the same text.
                m_midlet.showDice();
                canvas = (DiceCanvas) screenAfter(canvas);
                assertEquals(rolled, painted(canvas));
                return canvas;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the roll did not end");
    }

    private int[] savedState() throws Exception
    {
        // Opens the store without creating it, so a missing "State" store throws; record 1 holds
        // the type, then the roll.
        RecordStore store = RecordStore.openRecordStore("State", false);
        DataInputStream in = new DataInputStream(
            new ByteArrayInputStream(store.getRecord(1)));
        int[] state = {in.readInt(), in.readInt()};
        store.closeRecordStore();
        return state;
    }
}
