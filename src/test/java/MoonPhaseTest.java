/*
 * Runs the MIDlet through the emulator's headless launcher and then checks what reaches the
 * screen. It presses commands and keys as the device would, then waits for FW.current to change.
 * Drawn text is checked by rendering the expected string into a fresh image and comparing its
 * pixels with M.buffer at the spot where M should have drawn it. M's date and phase arithmetic is
 * also called directly. One emulator session is shared across tests through the static running
 * flag. Each test must therefore end back on the form, which is what start() waits for.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives the real MIDlet in MicroEmulator's headless mode, in this JVM, so that the test and the
 * emulator share FW and M and their static fields.
 */
public class MoonPhaseTest {
    private static final Font MEDIUM = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
            Font.SIZE_MEDIUM);
    private static final int WHITE = 0xFFFFFF;
    private static final int YELLOW = 0xFFFF80;
    private static final int MOON = 0xE1FF80;
    /**
     * Set once the emulator is up; the Exit test clears it so the next start() launches a new
     * MIDlet.
     */
    private static boolean running;

    @Before
    public void start() throws Exception {
        if (!running) {
            // FW.startApp skips setup while M.canvas is non-null, so after an Exit it must be
            // cleared or no new canvas and thread would be made.
            M.canvas = null;
            // Loading FW through the system class loader makes the emulator use the same FW and M
            // classes as this test, so their static fields are shared.
            Thread t = new Thread(() -> Headless.main(new String[] {"--appclassloader", "system", "FW"}));
            t.start();
            // join only waits for the launcher to return; every screen after that is polled with
            // await.
            t.join();
            await(() -> FW.current == M.canvas);
            await(() -> shows("Loading catalog...", 0, 0, Font.getDefaultFont(), 0x000000, WHITE));
            running = true;
        }
        // Every test starts here; the Show label also confirms that M has added its commands to
        // the form.
        await(() -> FW.current == FW.form && M.showcmd != null
                && "Show".equals(M.showcmd.getLabel()));
    }

    @Test
    public void startShowsTheForm() throws Exception {
        // start() has seen "Loading catalog..." before the form.
        assertEquals("Moon Phase 1.0", FW.form.getTitle());
        // The order must match the item indexes. Index 5 is the sign ChoiceGroup, between the hour
        // and minute fields and the offset fields.
        String[] labels = {"Month (1-12): ", "Day (1-31): ", "Year (1600-2400): ", "Hour (0-23): ",
                "Minute (0-59): ", "Time Zone (UTC Offset)", " H (0-14): ", " M (0/30): "};
        assertEquals(labels.length, FW.form.size());
        for (int i = 0; i < labels.length; i++)
            assertEquals(labels[i], FW.form.get(i).getLabel());
        // assertSame proves the form holds the very Command objects that show() and option()
        // press.
        assertSame(M.optcmd, command(FW.form, "Option"));
        assertSame(M.showcmd, command(FW.form, "Show"));
    }

    @Test
    public void showDrawsThePhaseTableThenTheMoon() throws Exception {
        // Table rows are drawn at whole multiples of the line height of M.G's font.
        int lh = M.G.getFont().getHeight();
        int w = M.buffer.getWidth();
        int h = M.buffer.getHeight();
        assertTrue(show("6", "20", "2010", "12", "0", false, "0", "0"));
        await(() -> shows("Waxing Gibbous 64.776%", 2, 10 * lh, MEDIUM, YELLOW, 0));
        assertTrue(shows("6-12-2010 11:15H", w / 5, lh, MEDIUM, WHITE, 0));
        // The shown times are 45 minutes apart but the age reads 44m, because the table's times
        // are cut to the minute.
        assertTrue(shows("8d 0h 44m ", w / 5, 6 * lh, MEDIUM, YELLOW, 0));
        assertTrue(shows("6-20-2010 12:00H", w / 5, 7 * lh, MEDIUM, YELLOW, 0));
        assertTrue(shows("7-11-2010 19:41H", w / 5, 8 * lh, MEDIUM, YELLOW, 0));
        key();
        // After one key the label moves to the bottom line, h - lh, in the moon colour.
        await(() -> shows("Waxing Gibbous 64.776%", 2, h - lh, MEDIUM, MOON, 0));
        // Waxing: lit from the right edge across the centre to the terminator.
        int r = Math.min(w, h) / 4;
        // For example, on a 240 by 320 screen r is 60, so the probes sit 30 px right and 54 px
        // left of centre.
        assertEquals(MOON, pixel(w / 2 + r / 2, h / 2));
        assertEquals(0, pixel(w / 2 - 9 * r / 10, h / 2));
        key();
        // A second key leaves the moon for the form.
        await(() -> FW.current == FW.form);
    }

    @Test
    public void badEntryAlertsThenReturnsToTheForm() throws Exception {
        assertFalse(show("13", "1", "2010", "0", "0", false, "0", "0"));
        assertEquals("Attention!", FW.alert.getTitle());
        assertEquals("Bad entry!", FW.alert.getString());
        // Dismissing the alert returns to the form, which the next test's start() waits for.
        back();
    }

    @Test
    public void optionHelpShowsTheHelpAlert() throws Exception {
        // Rows 0 to 3 of the options list are Help, About, Contact and Exit, as the tests below
        // use them.
        option(0);
        await(() -> FW.current == FW.alert && "Help".equals(FW.alert.getTitle()));
        back();
    }

    @Test
    public void optionAboutShowsTheAboutScreen() throws Exception {
        option(1);
        await(() -> shows("Moon Phase v.: 1.0", 2, 0,
                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE), 0xFF0000, WHITE));
        key();
        await(() -> FW.current == FW.form);
    }

    @Test
    public void optionContactShowsTheContactAlert() throws Exception {
        option(2);
        await(() -> FW.current == FW.alert && "Contact".equals(FW.alert.getTitle()));
        back();
    }

    @Test
    public void optionBackReturnsToTheForm() throws Exception {
        press(M.optcmd, FW.form);
        await(() -> FW.current == FW.options && command(FW.options, "Back") != null);
        // M has no field for the list's Back command, so it is found by its label.
        press(command(FW.options, "Back"), FW.options);
        await(() -> FW.current == FW.form);
    }

    @Test
    public void optionExitEndsTheMIDlet() throws Exception {
        option(3);
        // Cleared before the wait so that a timeout still leaves the next test to start a fresh
        // MIDlet.
        running = false;
        await(() -> MIDletBridge.getMIDletContext(FW.instance) == null);
    }

    @Test
    public void entryChecks() throws Exception {
        assertFalse(show("1", "32", "2010", "0", "0", false, "0", "0"));
        back();
        assertFalse(show("0", "1", "2010", "0", "0", false, "0", "0"));
        back();
        assertFalse(show("1", "0", "2010", "0", "0", false, "0", "0"));
        back();
        // 2000 is a leap year (divisible by 400) and accepts 2-29 below, but it has no 30th; 1900,
        // divisible by 100 and not 400, has no 29th.
        assertFalse(show("2", "30", "2000", "0", "0", false, "0", "0"));
        back();
        assertFalse(show("2", "29", "1900", "0", "0", false, "0", "0"));
        back();
        assertFalse(show("1", "1", "1599", "0", "0", false, "0", "0"));
        back();
        assertFalse(show("1", "1", "2401", "0", "0", false, "0", "0"));
        back();
        assertFalse(show("1", "1", "2010", "24", "0", false, "0", "0"));
        back();
        assertFalse(show("1", "1", "2010", "0", "60", false, "0", "0"));
        back();
        // The offset hour allows only 0 to 14 and the offset minute only 0 or 30, so each 15 is
        // rejected.
        assertFalse(show("1", "1", "2010", "0", "0", false, "15", "0"));
        back();
        assertFalse(show("1", "1", "2010", "0", "0", false, "0", "15"));
        back();
        // All-blank fields must be rejected rather than read as a valid date.
        assertFalse(show("", "", "", "", "", false, "", ""));
        back();
        // These accepted cases sit on the bounds: leap day, 23:59, the largest offset +14:30, and
        // the years 1600 and 2400.
        assertTrue(show("2", "29", "2000", "23", "59", false, "14", "30"));
        back();
        assertTrue(show("1", "1", "1600", "0", "0", true, "0", "0"));
        back();
        assertTrue(show("12", "31", "2400", "0", "0", false, "0", "0"));
        back();
    }

    @Test
    public void minusZoneShowsTimesEarlierThanPlus() throws Exception {
        int lh = M.G.getFont().getHeight();
        int x = M.buffer.getWidth() / 5;
        assertTrue(show("6", "20", "2010", "12", "0", false, "2", "0"));
        // With a +2 offset the new moon at 11:15 UT shows as 13:15, and with -2 as 9:15, so the
        // table is in local time.
        await(() -> shows("6-12-2010 13:15H", x, lh, MEDIUM, WHITE, 0));
        back();
        assertTrue(show("6", "20", "2010", "12", "0", true, "2", "0"));
        await(() -> shows("6-12-2010 9:15H", x, lh, MEDIUM, WHITE, 0));
        back();
    }

    @Test
    public void dateBefore2000StepsBackToItsNewMoon() throws Exception {
        int lh = M.G.getFont().getHeight();
        assertTrue(show("1", "20", "1999", "12", "0", false, "0", "0"));
        // published: new moon 17 January 1999, 15:46 UT; a minute later is within the error
        await(() -> shows("1-17-1999 15:47H", M.buffer.getWidth() / 5, lh, MEDIUM, WHITE, 0));
        back();
    }

    @Test
    public void phaseTimesMatchPublishedValues() throws Exception {
        // June 2010, as drawmoon estimates it: (6 / 12 + 2010 - 2000) * 12.3685 = 129.87
        Real k = new Real(129);
        // jde(k, 0) to jde(k, 3) give the four quarter phases of lunation k in order; jde(k + 1,
        // 0) is the next new moon.
        near("6-12-2010", 11 * 60 + 15, M.mdye(M.jde(k, 0)));
        near("6-19-2010", 4 * 60 + 29, M.mdye(M.jde(k, 1)));
        near("6-26-2010", 11 * 60 + 30, M.mdye(M.jde(k, 2)));
        near("7-4-2010", 14 * 60 + 35, M.mdye(M.jde(k, 3)));
        near("7-11-2010", 19 * 60 + 40, M.mdye(M.jde(new Real(130), 0)));
        // zc is a static field shared with the running MIDlet, so it is set to zero before ifrac
        // is called.
        M.zc = new Real();
        // The lit fraction is near 1 at the full-moon time and near 0 at the new-moon time.
        assertTrue(M.ifrac(6, 26, 2010, 11, 30).greaterThan(new Real("0.99")));
        assertTrue(M.ifrac(6, 12, 2010, 11, 15).lessThan(new Real("0.01")));
    }

    @Test
    public void calendarConversions() throws Exception {
        // Day 1.5 is noon on 1 January 2000, Julian Day 2451545.0.
        assertEquals("2451545.0", M.realtostring(M.jd(2000, 1, new Real("1.5"))));
        Real leapDay = M.jd(2000, 2, new Real(29));
        leapDay.add(new Real(1));
        // Adding one day to 29 February 2000 must give 1 March, so the leap day is counted.
        assertEquals(M.realtostring(M.jd(2000, 3, new Real(1))), M.realtostring(leapDay));
        assertEquals("1-31-2001 18:00H", roundTrip(2001, 1, 31, 18, 0));
        assertEquals("2-29-2000 12:00H", roundTrip(2000, 2, 29, 12, 0));
        assertEquals("3-1-2000 6:45H", roundTrip(2000, 3, 1, 6, 45));
    }

    @Test
    public void formats() throws Exception {
        assertEquals("12.0", M.realtostring(new Real(12)));
        // Whole values print with one decimal and others with three; 12.05 becomes 12.050.
        assertEquals("12.050", M.realtostring(new Real("12.05")));
        assertEquals("-3.250", M.realtostring(new Real("-3.25")));
        // 2.0625 days is 2 days plus 1.5 hours, so 2d 1h 30m, with a trailing space.
        assertEquals("2d 1h 30m ", M.dhm(new Real("2.0625")));
    }

    // ---- helpers ----

    private static DisplayAccess phone() {
        // Commands sent through DisplayAccess go to FW.commandAction as they would from a real
        // device.
        return MIDletBridge.getMIDletAccess(FW.instance).getDisplayAccess();
    }

    private static void press(Command c, Displayable d) {
        phone().commandAction(c, d);
    }

    private static void key() throws Exception {
        M.canvas.keyPressed('5');
        M.canvas.keyReleased('5');
        // Returns only once M.lastKey reads 0 again, so the next key is not sent too early.
        await(() -> M.lastKey == 0);
    }

    /** Fills the form and presses Show: true on the phase table, false on the Bad entry alert. */
    private static boolean show(String mm, String dd, String yy, String h1, String m1,
            boolean minus, String h2, String m2) throws Exception {
        fill(mm, dd, yy, h1, m1, minus, h2, m2);
        press(M.showcmd, FW.form);
        // Show leads to either the phase table on the canvas or the Bad entry alert.
        await(() -> FW.current == M.canvas || FW.current == FW.alert);
        return FW.current == M.canvas;
    }

    /** Back to the form from an alert, or from the phase table through the moon. */
    private static void back() throws Exception {
        if (FW.current == FW.alert) {
            press(Alert.DISMISS_COMMAND, FW.alert);
        } else {
            // The phase table needs two keys: one to reach the moon and one to leave it.
            key();
            key();
        }
        await(() -> FW.current == FW.form);
    }

    private static void option(int row) throws Exception {
        press(M.optcmd, FW.form);
        // Waits until the list is built with all four rows before choosing one.
        await(() -> FW.current == FW.options && FW.options.size() == 4);
        FW.options.setSelectedIndex(row, true);
        // A List fires SELECT_COMMAND for its chosen row; here it is sent by hand after setting
        // the selection.
        press(List.SELECT_COMMAND, FW.options);
    }

    private static int pixel(int x, int y) {
        int[] p = new int[1];
        M.buffer.getRGB(p, 0, 1, x, y, 1, 1);
        // The mask drops alpha so colours compare as 24-bit RGB, like the constants above.
        return p[0] & 0xFFFFFF;
    }

    private static String roundTrip(int y, int m, int d, int h, int mi) throws Exception {
        Real day = new Real(d);
        day.add(M.dfrac(h, mi));
        return M.mdye(M.jd(y, m, day));
    }

    /** mdye drops the seconds, so a minute either way of the published time is within error. */
    private static void near(String date, int minutes, String shown) {
        // For example, "6-12-2010 11:15H" loses its H and splits on the space and colon into
        // 6-12-2010, 11 and 15, so got is 675 minutes.
        String[] p = shown.substring(0, shown.length() - 1).split(" |:");
        assertEquals(shown, date, p[0]);
        int got = Integer.parseInt(p[1]) * 60 + Integer.parseInt(p[2]);
        assertTrue(shown, Math.abs(got - minutes) <= 1);
    }

    private static void fill(String mm, String dd, String yy, String h1, String m1, boolean minus,
            String h2, String m2) {
        // The values and ids are parallel arrays. The sign is a ChoiceGroup, so it is set apart
        // from the text fields.
        String[] v = {mm, dd, yy, h1, m1, h2, m2};
        int[] id = {M.mmid, M.ddid, M.yyid, M.h1id, M.m1id, M.h2id, M.m2id};
        for (int i = 0; i < id.length; i++)
            ((TextField) FW.form.get(id[i])).setString(v[i]);
        ((ChoiceGroup) FW.form.get(M.tzid)).setSelectedIndex(minus ? M.subval : M.addval, true);
    }

    /** The command of d with that label, from the emulator's own list of d's commands. */
    private static Command command(Displayable d, String label) {
        try {
            // getCommands is not public on the emulator's Displayable, so it is reached by
            // reflection.
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            for (Object c : (Vector<?>) m.invoke(d))
                if (label.equals(((Command) c).getLabel()))
                    return (Command) c;
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** True when text, drawn on a plain background as given, matches M.buffer where it stands. */
    private static boolean shows(String text, int x, int y, Font f, int color, int background) {
        int w = f.stringWidth(text);
        int h = f.getHeight();
        Image ref = Image.createImage(w, h);
        Graphics g = ref.getGraphics();
        g.setColor(background);
        g.fillRect(0, 0, w, h);
        g.setColor(color);
        g.setFont(f);
        g.drawString(text, 0, 0, Graphics.TOP | Graphics.LEFT);
        int[] want = new int[w * h];
        int[] got = new int[w * h];
        ref.getRGB(want, 0, w, 0, 0, w, h);
        // Reads the same w by h area of M.buffer at (x, y). A single differing pixel fails the
        // match, so position, font and both colours must be exact.
        M.buffer.getRGB(got, 0, w, x, y, w, h);
        for (int i = 0; i < want.length; i++)
            if ((want[i] & 0xFFFFFF) != (got[i] & 0xFFFFFF))
                return false;
        return true;
    }

    private static void await(BooleanSupplier done) throws Exception {
        // Polls 100 times, 100 ms apart, so a step gets about 10 seconds before the test fails.
        for (int i = 0; i < 100; i++) {
            if (done.getAsBoolean())
                return;
            Thread.sleep(100);
        }
        fail("timed out");
    }
}
