/*
 * Computes and shows the Moon's phase for a date, local time and UTC offset typed into a form, on
 * a full-screen canvas whose picture is drawn into the static image buffer through the static
 * Graphics G and copied out by paint. run calls runApp, which draws a start screen, builds the
 * form and enters getentry; that loop takes one command at a time from FW.lastCommand, checks the
 * fields and calls drawmoon or optionmenu. drawmoon turns the input into a Julian day with jd,
 * steps the lunation number back until jde gives the new moon before it, and gets the quarter and
 * full moon times and ifrac's illuminated fraction. It renders two screens using mdye, dhm and
 * realtostring. All state is static; canvas, buffer and G must be set before run, and zc must be
 * set before drawmoon or ifrac.
 */
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Each screen is built by drawing into buffer through G and then calling repaint and
 * serviceRepaints, so nothing drawn appears until that pair runs.
 */
public class M extends GameCanvas implements Runnable {
    /**
     * Off-screen picture that paint copies to the display; the width and height of every layout
     * come from this image rather than from the canvas.
     */
    public static Image buffer;
    public static Random RNG;

    public M() {
        // Passing false keeps key events flowing to keyPressed and keyReleased, which the wait
        // loops depend on through lastKey.
        super(false);
        // Full-screen mode removes the title and command area, so the buffer can cover the whole
        // display.
        setFullScreenMode(true);
    }

    public void paint(Graphics g) {
        // The whole buffer is copied at the origin on every paint, so a partial redraw still shows
        // the complete last frame.
        g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    public void run() {
        try {
            // runApp does not return normally while getentry loops, so leaving this call means an
            // interrupt or an error.
            runApp();
        } catch (InterruptedException e) {
            // The host interrupts this thread when it ends the MIDlet.
        } catch (Exception e) {
            // Nothing runs the screens after this, so the error stays shown until it is dismissed.
            FW.alert = new Alert("Error", e.toString(), null, AlertType.ERROR);
            FW.alert.setTimeout(Alert.FOREVER);
            Display.getDisplay(FW.instance).setCurrent(FW.alert);
            FW.current = FW.alert;
        }
    }

    /**
     * lastKey holds the last key until a wait loop clears it. heldKey holds the key only while it
     * is held down.
     */
    public void keyPressed(int k) {
        lastKey = k;
        heldKey = k;
    }

    public void keyReleased(int k) {
        // Only heldKey is cleared here; lastKey keeps the key after release so a short tap is not
        // lost before a wait loop polls it.
        heldKey = 0;
    }

    public static M canvas;
    public static Graphics G;
    public static int lastKey;
    public static int heldKey;
    public static int[] IC;
    /**
     * The id fields hold the values FS.append returns in runApp and are passed back to
     * FS.getString and FS.selected in getentry; they are 0 until the form is built.
     */
    public static int mmid;
    public static int ddid;
    public static int yyid;
    public static int h1id;
    public static int m1id;
    public static int h2id;
    public static int m2id;
    public static int tzid;

    /**
     * getentry and optionmenu compare commands by reference, so only the instances added to a
     * screen can match; clicked holds the last command taken from FW.lastCommand.
     */
    public static Command optcmd, showcmd, clicked;
    /**
     * mm, dd, yy, h1 and m1 are the entered local date and time, h2 and m2 the zone offset, ht the
     * font height of the start screen, and addval and subval the two choice indexes; runApp also
     * reuses yy and dd as loop and y coordinate before the form is read.
     */
    public static int mm, dd, yy, h1, m1, h2, m2, ht, subval, addval;
    /**
     * zc is the zone offset as a fraction of a day, negated for minus zones; drawmoon adds it to
     * each event time and ifrac subtracts it from the entered time.
     */
    public static Real dy, zc;
    public static String s;

    /*
     * Horizontal offset of the arc at height y:
     * trunc(AddValue * sqrt(1 - (y / r)^2))
     */
    public static int arc(Real y, Real r, Real AddValue) throws Exception {
        // (y / r) squared is built from two separate quotients so y itself is never changed.
        // Example: y = 3, r = 5 gives 0.36, 1 - 0.36 = 0.64, sqrt 0.8, and with AddValue 10 the
        // result is 8.
        Real ry = new Real(y);
        ry.div(r);
        Real yr = new Real(y);
        yr.div(r);
        ry.mul(yr);
        Real one = new Real(1);
        one.sub(ry);
        one.sqrt();
        // AddValue is scaled in place, so each caller must pass a Real it does not reuse; plotarc
        // creates a new one per row.
        AddValue.mul(one);
        AddValue.trunc();
        return AddValue.toInteger();
    }

    /**
     * Draws one pixel per row of a half-ellipse with vertical semi-axis r and horizontal semi-axis
     * ry, centred on (x, y); adj 1 puts it right of x and -1 mirrors it to the left, and a
     * negative ry flips the side. Example: r = 4, ry = 2, adj 1 puts the middle row at x + 2 and
     * the top and bottom rows at x.
     */
    public static void plotarc(int x, int y, int r, int ry, int adj)
            throws Exception {
        int i;
        Real yy1;
        int ii;

        // 2r + 1 rows; y - i places positive i above the centre.
        for (i = (0 - r); i <= r; i++) {
            yy1 = new Real(i);
            ii = arc(yy1, new Real(r), new Real(ry));
            ii = ii * adj;
            // Every pixel uses the colour already set in G, so the caller chooses it before
            // plotting.
            G.fillRect(x + ii, y - i, 1, 1);
        }
    }

    /**
     * Day fraction of hours and minutes: (hr + mn / 60) / 24. Example: 18:30 gives 18.5 / 24 =
     * 0.770833; the same routine turns the zone offset into days.
     */
    public static Real dfrac(int hr, int mn) throws Exception {
        Real r = new Real(mn);
        r.div(new Real("60.000000"));
        r.add(new Real(hr));
        r.div(new Real("24.000000"));
        return r;
    }

    /**
     * Formats a number as its whole part, a point and at most three truncated decimals, with a
     * minus sign put in front when the value is negative.
     */
    public static String realtostring(Real r1) throws Exception {
        Real r2;
        Real r3;
        int i1;
        int i2;
        int i3;
        String rs;
        char ch;
        r3 = new Real(r1);
        r3.abs();
        r2 = new Real(r3);
        r2.trunc();
        i1 = r2.toInteger();
        r2 = new Real(r3);
        r2.frac();
        // Thousandths are truncated, not rounded: 12.3456 gives i1 = 12 and i2 = 345.
        r2.mul(new Real(1000));
        r2.trunc();
        i2 = r2.toInteger();
        rs = new StringBuffer().append(i1).toString();
        rs = new StringBuffer().append(rs).append('.').toString();
        // A zero fraction produces a single 0, so 5 prints as 5.0 rather than 5.000.
        if (i2 == 0) {
            ch = '0';
            rs = new StringBuffer().append(rs).append(ch).toString();
        } else {
            // pad the thousandths with leading zeros
            for (i3 = i2; i3 < 100; i3 *= 10) {
                ch = '0';
                rs = new StringBuffer().append(rs).append(ch).toString();
            }
            rs = new StringBuffer().append(rs).append(i2).toString();
        }
        // The sign test uses the original value, since r3 and r2 hold its absolute value.
        if (r1.lessThan(new Real(0))) {
            ch = '-';
            rs = new StringBuffer().append(String.valueOf(ch)).append(rs).toString();
        }
        return rs;
    }

    /**
     * Splits a span of days into whole days, hours and minutes, each truncated, for display as for
     * example 2d 18h 0m with a trailing space.
     */
    public static String dhm(Real r) throws Exception {
        String timestr = new String();
        int i1;
        int i2;
        int i3;
        Real r1 = new Real();
        String s1 = new String();
        r1 = new Real(r);
        // Hours come from the fraction of a day times 24, minutes from the fraction of that times
        // 60. Example: 2.75 days gives 2 days, 0.75 * 24 = 18 hours and 0 minutes.
        r1.frac();
        r1.mul(new Real(24));
        r = new Real(r);
        r.trunc();
        i1 = r.toInteger();
        r = new Real(r1);
        r.trunc();
        i2 = r.toInteger();
        r = new Real(r1);
        r.frac();
        r.mul(new Real(60));
        r.trunc();
        i3 = r.toInteger();
        s1 = new String("");
        s1 = new StringBuffer().append(s1).append(i1).toString();
        s1 = new StringBuffer().append(s1).append("d ").toString();
        timestr = new String(s1);
        s1 = new StringBuffer().append(timestr).append(i2).toString();
        s1 = new StringBuffer().append(s1).append("h ").toString();
        timestr = new String(s1);
        s1 = new StringBuffer().append(timestr).append(i3).toString();
        s1 = new StringBuffer().append(s1).append("m ").toString();
        timestr = new String(s1);
        return timestr;
    }

    /**
     * Returns -1 for a leap year and 0 otherwise, and getentry only compares the result with 0.
     * Examples: 2000 gives -1 (divisible by 400), 1900 gives 0 (divisible by 100 only), 2024 gives
     * -1.
     */
    public static int leap(int a) throws Exception {
        int b;

        if (a % 400 == 0)
            b = -1;
        else if (a % 100 == 0)
            b = 0;
        else if (a % 4 == 0)
            b = -1;
        else
            b = 0;
        return (b);
    }

    /**
     * Converts a Gregorian date, whose day may carry a time fraction, to a Julian day number.
     * Example: 2000, month 1, day 1.5 becomes year 1999, month 13, A = 19, x1 = -13, x2 = 2452653,
     * x3 = 428, and 2453081 + 1.5 - 13 - 1524.5 = 2451545.0.
     */
    public static Real jd(int year, int month, Real day) throws Exception {

        Real r1 = new Real();
        int A, x1, x2, x3;
        // January and February count as months 13 and 14 of the year before, so a leap day falls
        // at the end of the counted year.
        if (month <= 2) {
            year--;
            month += 12;
        }
        r1 = new Real(year);
        r1.div(new Real("100.000000"));
        r1.trunc();
        A = r1.toInteger();
        r1 = new Real(A);
        r1.div(new Real("4.000000"));
        r1.trunc();
        // x1 is the century correction 2 - A + trunc(A / 4); for year 1999 it is 2 - 19 + 4 = -13.
        x1 = 2 - A + r1.toInteger();
        r1 = new Real((year + 4716));
        r1.mul(new Real("365.250000"));
        r1.trunc();
        x2 = r1.toInteger();
        r1 = new Real((month + 1));
        r1.mul(new Real("30.600100"));
        r1.trunc();
        x3 = r1.toInteger();
        r1 = new Real(x2 + x3);
        r1.add(day);
        r1.add(new Real(x1));
        r1.sub(new Real("1524.500000"));
        return r1;
    }

    /**
     * Inverts jd and formats the result as month-day-year hour:minute followed by H, with the hour
     * unpadded and the minute padded to two digits. Example: 2451545.0 gives Z = 2451545, fr =
     * 0.5, A = 15, B = 2451558 then 2453082, C = 6715, D = 2452653, E = 14, day 1.5, so month 1,
     * year 2000, 12:00, printed as 1-1-2000 12:00H.
     */
    public static String mdye(Real jd) throws Exception {
        String timestr = new String();
        int day, month, year, hour, min;
        Real r1;
        Real fr;
        Real dayfrac;
        int A, B, C, D, E, Z;
        r1 = new Real(jd);
        // Adding 0.5 moves the day boundary to midnight, so Z is the civil day and fr the time of
        // day.
        r1.add(new Real("0.500000"));
        fr = new Real(r1);
        r1.trunc();
        Z = r1.toInteger();
        fr.frac();
        // Below this day number the century correction A is skipped and B is Z itself.
        if (Z < 2299161)
            B = Z;
        else {
            r1 = new Real(Z);
            r1.sub(new Real("1867216.250000"));
            r1.div(new Real("36524.250000"));
            r1.trunc();
            A = r1.toInteger();
            r1 = new Real(A);
            r1.div(new Real("4.000000"));
            r1.trunc();
            B = Z + 1 + A - r1.toInteger();
        }
        B = B + 1524;
        r1 = new Real(B);
        r1.sub(new Real("122.099998"));
        r1.div(new Real("365.250000"));
        r1.trunc();
        C = r1.toInteger();
        r1 = new Real(C);
        r1.mul(new Real("365.250000"));
        r1.trunc();
        D = r1.toInteger();
        r1 = new Real(B - D);
        r1.div(new Real("30.600100"));
        r1.trunc();
        E = r1.toInteger();
        r1 = new Real(E);
        r1.mul(new Real("30.600100"));
        r1.trunc();
        // Day of month plus the time fraction; its whole part is the day and the rest gives hours
        // and minutes.
        dayfrac = new Real(B - D - r1.toInteger());
        dayfrac.add(fr);
        r1 = new Real(dayfrac);
        r1.trunc();
        day = r1.toInteger();
        // E of 14 or 15 means January or February, which belong to the year after C - 4716, hence
        // the year rule below.
        month = (E < 14) ? (E - 1) : (E - 13);
        year = (month > 2) ? (C - 4716) : (C - 4715);
        r1 = new Real(dayfrac);
        r1.sub(new Real(day));
        r1.mul(new Real("24.000000"));
        fr = new Real(r1);
        r1.trunc();
        hour = r1.toInteger();
        fr.frac();
        fr.mul(new Real("60.000000"));
        fr.trunc();
        // Minutes are truncated, so a time a few seconds short of a full minute shows the minute
        // before.
        min = fr.toInteger();
        timestr = new String("");
        timestr = new StringBuffer().append(timestr).append(month).toString();
        timestr = new StringBuffer().append(timestr).append('-').toString();
        timestr = new StringBuffer().append(timestr).append(day).toString();
        timestr = new StringBuffer().append(timestr).append('-').toString();
        timestr = new StringBuffer().append(timestr).append(year).toString();
        timestr = new StringBuffer().append(timestr).append(' ').toString();
        timestr = new StringBuffer().append(timestr).append(hour).toString();
        timestr = new StringBuffer().append(timestr).append(':').toString();
        if (min < 10)
            timestr = new StringBuffer().append(timestr).append('0').toString();
        timestr = new StringBuffer().append(timestr).append(min).toString();
        timestr = new StringBuffer().append(timestr).append('H').toString();
        return timestr;
    }

    /**
     * Returns the Julian ephemeris day of one phase of lunation t, where q 0 is new moon, 1 first
     * quarter, 2 full moon and 3 last quarter; angles are in degrees and each is turned into
     * radians by dividing by 180 and multiplying by pi before its sine or cosine.
     */
    public static Real jde(Real t, int q) throws Exception {
        Real r1;
        Real r2;
        Real t1;
        Real jde;
        Real E;
        Real ms;
        Real m;
        Real ml;
        Real o;
        Real a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13, a14;
        Real twoM, twoMp, twoF, threeM, threeMp, fourMp;
        Real fr;
        Real w;
        Real pl;
        // A quarter lunation is added per step of q, so t = 5 with q = 2 is evaluated at 5.5; new
        // moon keeps t unchanged.
        if (q > 0) {
            r1 = new Real("0.250000");
            r1.mul(new Real(q));
            t = new Real(t);
            t.add(r1);
        }
        // time in Julian centuries derived from the lunation number
        t1 = new Real(t);
        // t is the lunation count and t1 the same instant scaled down for the polynomial terms,
        // which use t1 squared and higher powers.
        t1.div(new Real("1236.849976"));
        // mean phase
        jde = new Real("29.530588");
        jde.mul(t);
        r1 = new Real("0.000134");
        r1.mul(t1);
        r1.mul(t1);
        jde.add(r1);
        r1 = new Real("0.000000");
        r1.mul(t1);
        r1.mul(t1);
        r1.mul(t1);
        jde.sub(r1);
        r1 = new Real("0.000000");
        r1.mul(t1);
        r1.mul(t1);
        r1.mul(t1);
        r1.mul(t1);
        jde.add(r1);
        // eccentricity of the Earth's orbit
        E = new Real("0.002516");
        E.mul(t1);
        r1 = new Real(1);
        r1.sub(E);
        E = new Real("0.000007");
        E.mul(t1);
        E.mul(t1);
        r1.sub(E);
        E = new Real(r1);
        // Sun's mean anomaly
        ms = new Real("29.105356");
        ms.mul(t);
        ms.add(new Real("2.553400"));
        r1 = new Real("0.000022");
        r1.mul(t1);
        r1.mul(t1);
        ms.sub(r1);
        r1 = new Real("0.000000");
        r1.mul(t1);
        r1.mul(t1);
        r1.mul(t1);
        ms.sub(r1);
        // Moon's mean anomaly
        m = new Real("385.816925");
        m.mul(t);
        m.add(new Real("201.564301"));
        r1 = new Real("0.010744");
        r1.mul(t1);
        r1.mul(t1);
        m.add(r1);
        r1 = new Real("0.000012");
        r1.mul(t1);
        r1.mul(t1);
        r1.mul(t1);
        m.add(r1);
        r1 = new Real("0.000000");
        r1.mul(t1);
        r1.mul(t1);
        r1.mul(t1);
        r1.mul(t1);
        m.sub(r1);
        // Moon's argument of latitude
        ml = new Real("390.670502");
        ml.mul(t);
        ml.add(new Real("160.710800"));
        r1 = new Real("0.001634");
        r1.mul(t1);
        r1.mul(t1);
        ml.sub(r1);
        r1 = new Real("0.000002");
        r1.mul(t1);
        r1.mul(t1);
        r1.mul(t1);
        ml.sub(r1);
        r1 = new Real("0.000000");
        r1.mul(t1);
        r1.mul(t1);
        r1.mul(t1);
        r1.mul(t1);
        ml.add(r1);
        // longitude of the ascending node of the lunar orbit
        r2 = new Real("1.563756");
        r2.mul(t);
        o = new Real("124.774597");
        o.sub(r2);
        r1 = new Real("0.002069");
        r1.mul(t1);
        r1.mul(t1);
        o.add(r1);
        r1 = new Real("0.000002");
        r1.mul(t1);
        r1.mul(t1);
        r1.mul(t1);
        o.add(r1);
        // planetary arguments
        a1 = new Real("0.107408");
        a1.mul(t);
        a1.add(new Real("299.769989"));
        r1 = new Real("0.009173");
        r1.mul(t1);
        r1.mul(t1);
        a1.sub(r1);
        a2 = new Real("0.016321");
        a2.mul(t);
        a2.add(new Real("251.880005"));
        a3 = new Real("26.651886");
        a3.mul(t);
        a3.add(new Real("251.830002"));
        a4 = new Real("36.412479");
        a4.mul(t);
        a4.add(new Real("349.420013"));
        a5 = new Real("18.206240");
        a5.mul(t);
        a5.add(new Real("84.660004"));
        a6 = new Real("53.303772");
        a6.mul(t);
        a6.add(new Real("141.740005"));
        a7 = new Real("2.453732");
        a7.mul(t);
        a7.add(new Real("207.139999"));
        a8 = new Real("7.306860");
        a8.mul(t);
        a8.add(new Real("154.839996"));
        a9 = new Real("27.261238");
        a9.mul(t);
        a9.add(new Real("34.520000"));
        a10 = new Real("0.121824");
        a10.mul(t);
        a10.add(new Real("207.190002"));
        a11 = new Real("1.844379");
        a11.mul(t);
        a11.add(new Real("291.339996"));
        a12 = new Real("24.198154");
        a12.mul(t);
        a12.add(new Real("161.720001"));
        a13 = new Real("25.513100");
        a13.mul(t);
        a13.add(new Real("239.559998"));
        a14 = new Real("3.592518");
        a14.mul(t);
        a14.add(new Real("331.549988"));
        // multiples of the arguments used by the periodic terms
        twoM = new Real("2.000000");
        twoM.mul(ms);
        twoMp = new Real("2.000000");
        twoMp.mul(m);
        twoF = new Real("2.000000");
        twoF.mul(ml);
        threeM = new Real("3.000000");
        threeM.mul(ms);
        threeMp = new Real("3.000000");
        threeMp.mul(m);
        fourMp = new Real("4.000000");
        fourMp.mul(m);
        // Non-short-circuit | evaluates both tests, which has no effect here because both are
        // plain comparisons.
        if ((q == 0) | (q == 2)) {
            fr = new Real(0);
            if (q == 0) {
                // new moon
                r2 = new Real(m);
                r2.div(180);
                r2.mul(Real.PI);
                r2.sin();
                r2.mul(new Real("0.407200"));
                fr.sub(r2);
                r2 = new Real(ms);
                r2.div(180);
                r2.mul(Real.PI);
                r2.sin();
                r2.mul(new Real("0.172410"));
                // Terms that contain the Sun's anomaly ms are scaled by E, and those with 2M by E
                // squared.
                r2.mul(E);
                fr.add(r2);
                r2 = new Real(twoMp);
                r2.div(180);
                r2.mul(Real.PI);
                r2.sin();
                r2.mul(new Real("0.016080"));
                fr.add(r2);
                r2 = new Real(twoF);
                r2.div(180);
                r2.mul(Real.PI);
                r2.sin();
                r2.mul(new Real("0.010390"));
                fr.add(r2);
                r2 = new Real(m);
                r2.sub(ms);
                r2.div(180);
                r2.mul(Real.PI);
                r2.sin();
                r2.mul(new Real("0.007390"));
                r2.mul(E);
                fr.add(r2);
                r2 = new Real(m);
                r2.add(ms);
                r2.div(180);
                r2.mul(Real.PI);
                r2.sin();
                r2.mul(new Real("0.005140"));
                r2.mul(E);
                fr.sub(r2);
                r2 = new Real(twoM);
                r2.div(180);
                r2.mul(Real.PI);
                r2.sin();
                r2.mul(new Real("0.002080"));
                r2.mul(E);
                r2.mul(E);
                fr.add(r2);
            } else {
                // full moon
                r2 = new Real(m);
                r2.div(180);
                r2.mul(Real.PI);
                r2.sin();
                r2.mul(new Real("0.406140"));
                fr.sub(r2);
                r2 = new Real(ms);
                r2.div(180);
                r2.mul(Real.PI);
                r2.sin();
                r2.mul(new Real("0.173020"));
                r2.mul(E);
                fr.add(r2);
                r2 = new Real(twoMp);
                r2.div(180);
                r2.mul(Real.PI);
                r2.sin();
                r2.mul(new Real("0.016140"));
                fr.add(r2);
                r2 = new Real(twoF);
                r2.div(180);
                r2.mul(Real.PI);
                r2.sin();
                r2.mul(new Real("0.010430"));
                fr.add(r2);
                r2 = new Real(m);
                r2.sub(ms);
                r2.div(180);
                r2.mul(Real.PI);
                r2.sin();
                r2.mul(new Real("0.007340"));
                r2.mul(E);
                fr.add(r2);
                r2 = new Real(m);
                r2.add(ms);
                r2.div(180);
                r2.mul(Real.PI);
                r2.sin();
                r2.mul(new Real("0.005150"));
                r2.mul(E);
                fr.sub(r2);
                r2 = new Real(twoM);
                r2.div(180);
                r2.mul(Real.PI);
                r2.sin();
                r2.mul(new Real("0.002090"));
                r2.mul(E);
                r2.mul(E);
                fr.add(r2);
            }
            // terms shared by new and full moon
            r2 = new Real(m);
            r2.sub(twoF);
            r2.div(180);
            r2.mul(Real.PI);
            r2.sin();
            r2.mul(new Real("0.001110"));
            fr.sub(r2);
            r2 = new Real(m);
            r2.add(twoF);
            r2.div(180);
            r2.mul(Real.PI);
            r2.sin();
            r2.mul(new Real("0.000570"));
            fr.sub(r2);
            r2 = new Real(twoMp);
            r2.add(ms);
            r2.div(180);
            r2.mul(Real.PI);
            r2.sin();
            r2.mul(new Real("0.000560"));
            r2.mul(E);
            fr.add(r2);
            r2 = new Real(threeMp);
            r2.div(180);
            r2.mul(Real.PI);
            r2.sin();
            r2.mul(new Real("0.000420"));
            fr.sub(r2);
            r2 = new Real(ms);
            r2.add(twoF);
            r2.div(180);
            r2.mul(Real.PI);
            r2.sin();
            r2.mul(new Real("0.000420"));
            r2.mul(E);
            fr.add(r2);
            r2 = new Real(ms);
            r2.sub(twoF);
            r2.div(180);
            r2.mul(Real.PI);
            r2.sin();
            r2.mul(new Real("0.000380"));
            r2.mul(E);
            fr.add(r2);
            r2 = new Real(twoMp);
            r2.sub(ms);
            r2.div(180);
            r2.mul(Real.PI);
            r2.sin();
            r2.mul(new Real("0.000240"));
            r2.mul(E);
            fr.sub(r2);
            r2 = new Real(o);
            r2.div(180);
            r2.mul(Real.PI);
            r2.sin();
            r2.mul(new Real("0.000170"));
            fr.sub(r2);
            r2 = new Real(m);
            r2.add(twoM);
            r2.div(180);
            r2.mul(Real.PI);
            r2.sin();
            r2.mul(new Real("0.000070"));
            fr.sub(r2);
            r2 = new Real(twoMp);
            r2.sub(twoF);
            r2.div(180);
            r2.mul(Real.PI);
            r2.sin();
            r2.mul(new Real("0.000040"));
            fr.add(r2);
            r2 = new Real(threeM);
            r2.div(180);
            r2.mul(Real.PI);
            r2.sin();
            r2.mul(new Real("0.000040"));
            fr.add(r2);
            r2 = new Real(m);
            r2.add(ms);
            r2.sub(twoF);
            r2.div(180);
            r2.mul(Real.PI);
            r2.sin();
            r2.mul(new Real("0.000030"));
            fr.add(r2);
            r2 = new Real(twoMp);
            r2.add(twoF);
            r2.div(180);
            r2.mul(Real.PI);
            r2.sin();
            r2.mul(new Real("0.000030"));
            fr.add(r2);
            r2 = new Real(m);
            r2.add(ms);
            r2.add(twoF);
            r2.div(180);
            r2.mul(Real.PI);
            r2.sin();
            r2.mul(new Real("0.000030"));
            fr.sub(r2);
            r2 = new Real(m);
            r2.sub(ms);
            r2.add(twoF);
            r2.div(180);
            r2.mul(Real.PI);
            r2.sin();
            r2.mul(new Real("0.000030"));
            fr.add(r2);
            r2 = new Real(m);
            r2.sub(ms);
            r2.sub(twoF);
            r2.div(180);
            r2.mul(Real.PI);
            r2.sin();
            r2.mul(new Real("0.000020"));
            fr.sub(r2);
            r2 = new Real(threeMp);
            r2.add(ms);
            r2.div(180);
            r2.mul(Real.PI);
            r2.sin();
            r2.mul(new Real("0.000020"));
            fr.sub(r2);
            r2 = new Real(fourMp);
            r2.div(180);
            r2.mul(Real.PI);
            r2.sin();
            r2.mul(new Real("0.000020"));
            fr.add(r2);
            // New and full moon take no W correction, so w is zero and adds nothing at the final
            // sum.
            w = new Real(0);
        } else {
            // first and last quarter
            fr = new Real(0);
            r2 = new Real(m);
            r2.div(180);
            r2.mul(Real.PI);
            r2.sin();
            r2.mul(new Real("0.628010"));
            fr.sub(r2);
            r2 = new Real(ms);
            r2.div(180);
            r2.mul(Real.PI);
            r2.sin();
            r2.mul(new Real("0.171720"));
            r2.mul(E);
            fr.add(r2);
            r2 = new Real(m);
            r2.add(ms);
            r2.div(180);
            r2.mul(Real.PI);
            r2.sin();
            r2.mul(new Real("0.011830"));
            r2.mul(E);
            fr.sub(r2);
            r2 = new Real(twoMp);
            r2.div(180);
            r2.mul(Real.PI);
            r2.sin();
            r2.mul(new Real("0.008620"));
            fr.add(r2);
            r2 = new Real(twoF);
            r2.div(180);
            r2.mul(Real.PI);
            r2.sin();
            r2.mul(new Real("0.008040"));
            fr.add(r2);
            r2 = new Real(m);
            r2.sub(ms);
            r2.div(180);
            r2.mul(Real.PI);
            r2.sin();
            r2.mul(new Real("0.004540"));
            r2.mul(E);
            fr.add(r2);
            r2 = new Real(twoM);
            r2.div(180);
            r2.mul(Real.PI);
            r2.sin();
            r2.mul(new Real("0.002040"));
            r2.mul(E);
            r2.mul(E);
            fr.add(r2);
            r2 = new Real(m);
            r2.sub(twoF);
            r2.div(180);
            r2.mul(Real.PI);
            r2.sin();
            r2.mul(new Real("0.001800"));
            fr.sub(r2);
            r2 = new Real(m);
            r2.add(twoF);
            r2.div(180);
            r2.mul(Real.PI);
            r2.sin();
            r2.mul(new Real("0.000700"));
            fr.sub(r2);
            r2 = new Real(threeMp);
            r2.div(180);
            r2.mul(Real.PI);
            r2.sin();
            r2.mul(new Real("0.000400"));
            fr.sub(r2);
            r2 = new Real(twoMp);
            r2.sub(ms);
            r2.div(180);
            r2.mul(Real.PI);
            r2.sin();
            r2.mul(new Real("0.000340"));
            r2.mul(E);
            fr.sub(r2);
            r2 = new Real(ms);
            r2.add(twoF);
            r2.div(180);
            r2.mul(Real.PI);
            r2.sin();
            r2.mul(new Real("0.000320"));
            r2.mul(E);
            fr.add(r2);
            r2 = new Real(ms);
            r2.sub(twoF);
            r2.div(180);
            r2.mul(Real.PI);
            r2.sin();
            r2.mul(new Real("0.000320"));
            r2.mul(E);
            fr.add(r2);
            r2 = new Real(m);
            r2.add(twoM);
            r2.div(180);
            r2.mul(Real.PI);
            r2.sin();
            r2.mul(new Real("0.000280"));
            r2.mul(E);
            r2.mul(E);
            fr.sub(r2);
            r2 = new Real(twoMp);
            r2.add(ms);
            r2.div(180);
            r2.mul(Real.PI);
            r2.sin();
            r2.mul(new Real("0.000270"));
            r2.mul(E);
            fr.add(r2);
            r2 = new Real(o);
            r2.div(180);
            r2.mul(Real.PI);
            r2.sin();
            r2.mul(new Real("0.000170"));
            fr.sub(r2);
            r2 = new Real(m);
            r2.sub(ms);
            r2.sub(twoF);
            r2.div(180);
            r2.mul(Real.PI);
            r2.sin();
            r2.mul(new Real("0.000050"));
            fr.sub(r2);
            r2 = new Real(twoMp);
            r2.add(twoF);
            r2.div(180);
            r2.mul(Real.PI);
            r2.sin();
            r2.mul(new Real("0.000040"));
            fr.add(r2);
            r2 = new Real(m);
            r2.add(ms);
            r2.add(twoF);
            r2.div(180);
            r2.mul(Real.PI);
            r2.sin();
            r2.mul(new Real("0.000040"));
            fr.sub(r2);
            r2 = new Real(m);
            r2.sub(twoM);
            r2.div(180);
            r2.mul(Real.PI);
            r2.sin();
            r2.mul(new Real("0.000040"));
            fr.add(r2);
            r2 = new Real(m);
            r2.add(ms);
            r2.sub(twoF);
            r2.div(180);
            r2.mul(Real.PI);
            r2.sin();
            r2.mul(new Real("0.000030"));
            fr.add(r2);
            r2 = new Real(threeM);
            r2.div(180);
            r2.mul(Real.PI);
            r2.sin();
            r2.mul(new Real("0.000030"));
            fr.add(r2);
            r2 = new Real(twoMp);
            r2.sub(twoF);
            r2.div(180);
            r2.mul(Real.PI);
            r2.sin();
            r2.mul(new Real("0.000020"));
            fr.add(r2);
            r2 = new Real(m);
            r2.sub(ms);
            r2.add(twoF);
            r2.div(180);
            r2.mul(Real.PI);
            r2.sin();
            r2.mul(new Real("0.000020"));
            fr.add(r2);
            r2 = new Real(threeMp);
            r2.add(ms);
            r2.div(180);
            r2.mul(Real.PI);
            r2.sin();
            r2.mul(new Real("0.000020"));
            fr.sub(r2);
            // quarter phase correction W
            w = new Real("0.003060");
            r2 = new Real(ms);
            r2.div(180);
            r2.mul(Real.PI);
            r2.cos();
            r2.mul(new Real("0.000380"));
            r2.mul(E);
            w.sub(r2);
            r2 = new Real(m);
            r2.div(180);
            r2.mul(Real.PI);
            r2.cos();
            r2.mul(new Real("0.000260"));
            w.add(r2);
            r2 = new Real(m);
            r2.sub(ms);
            r2.div(180);
            r2.mul(Real.PI);
            r2.cos();
            r2.mul(new Real("0.000020"));
            w.sub(r2);
            r2 = new Real(m);
            r2.add(ms);
            r2.div(180);
            r2.mul(Real.PI);
            r2.cos();
            r2.mul(new Real("0.000020"));
            w.add(r2);
            r2 = new Real(twoF);
            r2.div(180);
            r2.mul(Real.PI);
            r2.cos();
            r2.mul(new Real("0.000020"));
            w.add(r2);
            // First quarter adds W and last quarter subtracts it.
            if (q == 3)
                w.neg();
        }
        // additional corrections from the planetary arguments
        pl = new Real(0);
        r2 = new Real(a1);
        r2.div(180);
        r2.mul(Real.PI);
        r2.sin();
        r2.mul(new Real("0.000325"));
        pl.add(r2);
        r2 = new Real(a2);
        r2.div(180);
        r2.mul(Real.PI);
        r2.sin();
        r2.mul(new Real("0.000165"));
        pl.add(r2);
        r2 = new Real(a3);
        r2.div(180);
        r2.mul(Real.PI);
        r2.sin();
        r2.mul(new Real("0.000164"));
        pl.add(r2);
        r2 = new Real(a4);
        r2.div(180);
        r2.mul(Real.PI);
        r2.sin();
        r2.mul(new Real("0.000126"));
        pl.add(r2);
        r2 = new Real(a5);
        r2.div(180);
        r2.mul(Real.PI);
        r2.sin();
        r2.mul(new Real("0.000110"));
        pl.add(r2);
        r2 = new Real(a6);
        r2.div(180);
        r2.mul(Real.PI);
        r2.sin();
        r2.mul(new Real("0.000062"));
        pl.add(r2);
        r2 = new Real(a7);
        r2.div(180);
        r2.mul(Real.PI);
        r2.sin();
        r2.mul(new Real("0.000060"));
        pl.add(r2);
        r2 = new Real(a8);
        r2.div(180);
        r2.mul(Real.PI);
        r2.sin();
        r2.mul(new Real("0.000056"));
        pl.add(r2);
        r2 = new Real(a9);
        r2.div(180);
        r2.mul(Real.PI);
        r2.sin();
        r2.mul(new Real("0.000047"));
        pl.add(r2);
        r2 = new Real(a10);
        r2.div(180);
        r2.mul(Real.PI);
        r2.sin();
        r2.mul(new Real("0.000042"));
        pl.add(r2);
        r2 = new Real(a11);
        r2.div(180);
        r2.mul(Real.PI);
        r2.sin();
        r2.mul(new Real("0.000040"));
        pl.add(r2);
        r2 = new Real(a12);
        r2.div(180);
        r2.mul(Real.PI);
        r2.sin();
        r2.mul(new Real("0.000037"));
        pl.add(r2);
        r2 = new Real(a13);
        r2.div(180);
        r2.mul(Real.PI);
        r2.sin();
        r2.mul(new Real("0.000035"));
        pl.add(r2);
        r2 = new Real(a14);
        r2.div(180);
        r2.mul(Real.PI);
        r2.sin();
        r2.mul(new Real("0.000023"));
        pl.add(r2);
        // The final sum adds the mean phase, the periodic terms fr, the planetary terms pl and w
        // to the base day count and the fraction 1953 / 20000, giving a day number that drawmoon
        // compares with jd values after adding zc.
        r1 = new Real(2451550);
        r1.add(jde);
        r1.add(fr);
        r1.add(pl);
        r1.add(w);
        r2 = new Real(1953);
        r2.div(new Real("20000.000000"));
        r1.add(r2);
        return r1;
    }

    /**
     * Returns the illuminated fraction of the disc from 0 to 1 at the entered local time, via the
     * phase angle i and (1 + cos i) / 2.
     */
    public static Real ifrac(int mm, int dd, int yr, int h1, int m1)
            throws Exception {
        Real r1;
        Real r2;
        Real t;
        Real mmax;
        Real mprime;
        Real angle;
        t = jd(yr, mm, new Real(dd));
        t.add(dfrac(h1, m1));
        // Subtracting zc turns local time into universal time. Example: 20:00 in a plus 8:00 zone
        // becomes 12:00.
        t.sub(zc);
        t.sub(new Real(2451545));
        // Julian centuries from day 2451545, which is the value jd gives for 1 January 2000 at
        // 12:00, so t is 0 at that instant.
        t.div(new Real("36525.000000"));
        // mean elongation of the Moon
        angle = new Real("445267.125000");
        angle.mul(t);
        angle.add(new Real("297.850189"));
        r1 = new Real("0.001630");
        r1.mul(t);
        r1.mul(t);
        angle.sub(r1);
        r1 = new Real(t);
        r1.mul(t);
        r1.mul(t);
        r1.div(new Real("545868.000000"));
        angle.add(r1);
        r1 = new Real(t);
        r1.mul(t);
        r1.mul(t);
        r1.mul(t);
        r1.div(new Real("113065000.000000"));
        angle.sub(r1);
        // Sun's mean anomaly
        mmax = new Real("35999.050781");
        mmax.mul(t);
        mmax.add(new Real("357.529114"));
        r1 = new Real("0.000154");
        r1.mul(t);
        r1.mul(t);
        mmax.sub(r1);
        r1 = new Real(t);
        r1.mul(t);
        r1.mul(t);
        r1.div(new Real("24490000.000000"));
        mmax.add(r1);
        // Moon's mean anomaly
        mprime = new Real("477198.875000");
        mprime.mul(t);
        mprime.add(new Real("134.963409"));
        r1 = new Real("0.008997");
        r1.mul(t);
        r1.mul(t);
        mprime.add(r1);
        r1 = new Real(t);
        r1.mul(t);
        r1.mul(t);
        r1.div(new Real("69699.000000"));
        mprime.add(r1);
        r1 = new Real(t);
        r1.mul(t);
        r1.mul(t);
        r1.mul(t);
        r1.div(new Real("14712000.000000"));
        mprime.sub(r1);
        // phase angle
        r1 = new Real(180);
        r1.sub(angle);
        r2 = new Real(mprime);
        r2.div(180);
        r2.mul(Real.PI);
        r2.sin();
        r2.mul(new Real("6.289000"));
        r1.sub(r2);
        r2 = new Real(mmax);
        r2.div(180);
        r2.mul(Real.PI);
        r2.sin();
        r2.mul(new Real("2.100000"));
        r1.add(r2);
        r2 = new Real(2);
        r2.mul(angle);
        r2.sub(mprime);
        r2.div(180);
        r2.mul(Real.PI);
        r2.sin();
        r2.mul(new Real("1.274000"));
        r1.sub(r2);
        r2 = new Real(2);
        r2.mul(angle);
        r2.div(180);
        r2.mul(Real.PI);
        r2.sin();
        r2.mul(new Real("0.658000"));
        r1.sub(r2);
        r2 = new Real(2);
        r2.mul(mprime);
        r2.div(180);
        r2.mul(Real.PI);
        r2.sin();
        r2.mul(new Real("0.214000"));
        r1.sub(r2);
        r2 = new Real(angle);
        r2.div(180);
        r2.mul(Real.PI);
        r2.sin();
        r2.mul(new Real("0.110000"));
        r1.sub(r2);
        // illuminated fraction (1 + cos i) / 2
        r1.div(180);
        r1.mul(Real.PI);
        r1.cos();
        r1.add(new Real(1));
        r1.div(new Real("2.000000"));
        return r1;
    }

    /**
     * Computes every phase value for the entered fields and shows a table screen, then after a key
     * a drawing of the lit disc, then returns to getentry after a second key.
     */
    public static void drawmoon() throws Exception {
        String s1;
        String s2;
        // The canvas is shown and cleared to black before the slow calculation, so the previous
        // screen does not stay up while jde runs.
        Display.getDisplay(FW.instance).setCurrent(canvas);
        FW.current = canvas;
        int h = buffer.getHeight();
        int w = buffer.getWidth();
        G.setColor(0, 0, 0);
        G.fillRect(0, 0, w, h);
        canvas.repaint();
        canvas.serviceRepaints();
        // Now let's compute the Moon phase by date...
        Real julianday;
        Real nmfirst;
        Real firstq;
        Real fullmoon;
        Real lastquarter;
        Real nextmoon;
        Real illum;
        Real deltaJD;
        Real temp;
        Real r2;
        int direction;
        int ii;
        int i;
        int radius;
        int limit;
        int cx;
        int cy;
        int lh;

        // match highest integer with last new moon before date...
        /* Lunation number: */
        Real lunation = new Real("12.368500");

        // Estimated lunation count (yy + mm / 12 - 2000) * 12.3685. Example: June 2024 gives 24.5
        // * 12.3685 = 303.03.
        Real r1 = new Real(mm);
        r1.div(new Real("12.000000"));
        r1.add(new Real(yy));
        r1.sub(new Real(2000));
        r1.mul(lunation);
        lunation = new Real(r1);
        // Rounds down toward minus infinity: 303.03 gives 303, and June 1999, at -6.18, gives -(6
        // + 1) = -7.
        if (lunation.greaterEqual(new Real(0))) {
            r1 = new Real(lunation);
            r1.trunc();
            ii = r1.toInteger();
            lunation = new Real(ii);
        } else {
            r1 = new Real(lunation);
            r1.neg();
            r1.trunc();
            ii = (-1) * (r1.toInteger() + 1);
            lunation = new Real(ii);
        }

        // julianday stays in local time, and the event times below have zc added, so both sides of
        // every comparison use the same clock.
        r1 = new Real(dd);
        r1.add(dfrac(h1, m1));
        julianday = jd(yy, mm, r1);
        nmfirst = jde(lunation, 0);
        nmfirst.add(zc);
        // Steps the lunation back until its new moon is not after the entered date, so nmfirst is
        // the last new moon at or before it.
        while (nmfirst.greaterThan(julianday)) {
            r1 = new Real(lunation);
            r1.sub(new Real(1));
            lunation = new Real(r1);
            nmfirst = jde(lunation, 0);
            nmfirst.add(zc);
        }
        // moon age since the last new moon
        deltaJD = new Real(julianday);
        deltaJD.sub(nmfirst);
        firstq = jde(lunation, 1);
        firstq.add(zc);
        fullmoon = jde(lunation, 2);
        fullmoon.add(zc);
        lastquarter = jde(lunation, 3);
        lastquarter.add(zc);
        temp = new Real(lunation);
        temp.add(new Real(1));
        nextmoon = jde(temp, 0);
        nextmoon.add(zc);
        illum = ifrac(mm, dd, yy, h1, m1);
        // Before the full moon of this lunation the Moon is waxing and the disc is lit on the
        // right; from the full moon on, direction -1 mirrors it to the left.
        if (julianday.lessThan(fullmoon)) {
            direction = 1;
            s1 = "Waxing ";
        } else {
            direction = -1;
            s1 = "Waning ";
        }

        // Under half lit is called a crescent, otherwise gibbous.
        if (illum.lessThan(new Real("0.500000"))) {
            s1 = new StringBuffer().append(s1).append("Crescent").toString();
        } else {
            s1 = new StringBuffer().append(s1).append("Gibbous").toString();
        }
        // Each event within one day of the entered time replaces the name; the checks run in
        // order, so when two events qualify the later check wins.
        r1 = new Real(nmfirst);
        r1.sub(julianday);
        r1.abs();
        if (r1.lessThan(new Real(1)))
            s1 = "New Moon";
        r1 = new Real(firstq);
        r1.sub(julianday);
        r1.abs();
        if (r1.lessThan(new Real(1)))
            s1 = "First Quarter";
        r1 = new Real(fullmoon);
        r1.sub(julianday);
        r1.abs();
        if (r1.lessThan(new Real(1)))
            s1 = "Full Moon";
        r1 = new Real(lastquarter);
        r1.sub(julianday);
        r1.abs();
        if (r1.lessThan(new Real(1)))
            s1 = "Last Quarter";
        r1 = new Real(nextmoon);
        r1.sub(julianday);
        r1.abs();
        if (r1.lessThan(new Real(1)))
            s1 = "New Moon";

        // But first let's put a title on to screen...
        s2 = "Moon Phases";
        // Line height is read before the medium font is set, so row spacing follows the font G
        // held on entry.
        lh = G.getFont().getHeight();
        G.setColor(0, 255, 0);
        G.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_MEDIUM));
        G.drawString(s2, 2, 0, Graphics.TOP | Graphics.LEFT);
        G.setColor(255, 0, 0);
        G.drawString("NM", 2, lh, Graphics.TOP | Graphics.LEFT);
        G.drawString("1Q", 2, 2 * lh, Graphics.TOP | Graphics.LEFT);
        G.drawString("FM", 2, 3 * lh, Graphics.TOP | Graphics.LEFT);
        G.drawString("2Q", 2, 4 * lh, Graphics.TOP | Graphics.LEFT);
        G.setColor(255, 255, 255);
        // Event dates start at one fifth of the width, to the right of the two-letter labels.
        G.drawString(mdye(nmfirst), w / 5, lh, Graphics.TOP
                | Graphics.LEFT);
        G.drawString(mdye(firstq), w / 5, 2 * lh, Graphics.TOP
                | Graphics.LEFT);
        G.drawString(mdye(fullmoon), w / 5, 3 * lh, Graphics.TOP
                | Graphics.LEFT);
        G.drawString(mdye(lastquarter), w / 5, 4 * lh,
                Graphics.TOP | Graphics.LEFT);
        G.setColor(255, 255, 128);
        G.drawString("Age", 2, 6 * lh, Graphics.TOP
                | Graphics.LEFT);
        G.drawString("Date", 2, 7 * lh,
                Graphics.TOP | Graphics.LEFT);
        G.drawString("NM", 2, 8 * lh,
                Graphics.TOP | Graphics.LEFT);
        G.drawString(dhm(deltaJD), w / 5, 6 * lh,
                Graphics.TOP | Graphics.LEFT);
        // The entered date is run through jd and back through mdye, so it is shown in the same
        // format as the event dates.
        r1 = new Real(dd);
        r1.add(dfrac(h1, m1));
        G.drawString(mdye(jd(yy, mm, r1)), w / 5, 7 * lh, Graphics.TOP
                | Graphics.LEFT);
        G.drawString(mdye(nextmoon), w / 5, 8 * lh, Graphics.TOP
                | Graphics.LEFT);
        // Percent lit, printed with at most three truncated decimals, after the phase name.
        r1 = new Real(100);
        r1.mul(illum);
        s2 = new StringBuffer().append(s1).append(' ').toString();
        s2 = new StringBuffer().append(s2).append(realtostring(r1))
                .toString();
        s2 = new StringBuffer().append(s2).append('%').toString();
        G.drawString(s2, 2, 10 * lh,
                Graphics.TOP | Graphics.LEFT);
        G.setColor(255, 255, 255);
        G.drawString("Press any key...", 1, h - lh, Graphics.TOP | Graphics.LEFT);

        // display it :)
        canvas.repaint();
        canvas.serviceRepaints();
        // wait for a key press
        while (true) {
            // Reading and clearing lastKey on each pass means a key pressed at any time since the
            // canvas was shown ends this wait.
            ii = lastKey;
            lastKey = 0;
            if (ii != 0)
                break;
            Thread.sleep(100);
        }
        G.setColor(0, 0, 0);
        G.fillRect(0, 0, w, h);
        canvas.repaint();
        canvas.serviceRepaints();
        G.setColor(0, 255, 0);
        G.drawString("Moon Phase", 2, 0, Graphics.TOP | Graphics.LEFT);
        G.setColor(255, 255, 255);
        r1 = new Real(dd);
        r1.add(dfrac(h1, m1));
        G.drawString(mdye(jd(yy, mm, r1)), 2, lh, Graphics.TOP
                | Graphics.LEFT);
        s2 = new StringBuffer().append("Age: ").append(dhm(deltaJD)).toString();
        G.drawString(s2, 2, h - 2 * lh, Graphics.TOP | Graphics.LEFT);

        // let's compute moon radius;
        if (w > h) {
            radius = h / 4;
        } else {
            radius = w / 4;
        }
        cx = w / 2; // center the circle...
        cy = h / 2;

        G.setColor(225, 255, 128);
        // keep plotting and clipping the arc down to the terminator
        r1 = new Real(2);
        r1.mul(illum);
        r2 = new Real(1);
        r2.sub(r1);
        r2.mul(new Real(radius));
        r2.trunc();
        limit = r2.toInteger();
        for (i = radius; limit <= i; i--)
            plotarc(cx, cy, radius, i, direction);
        r1 = new Real(100);
        r1.mul(illum);
        s2 = new StringBuffer().append(s1).append(' ').toString();
        s2 = new StringBuffer().append(s2).append(realtostring(r1))
                .toString();
        s2 = new StringBuffer().append(s2).append('%').toString();
        G.drawString(s2, 2, h - lh, Graphics.TOP
                | Graphics.LEFT);

        // display it :)
        canvas.repaint();
        canvas.serviceRepaints();
        // wait for a key press
        while (true) {
            ii = lastKey;
            lastKey = 0;
            // Returning here puts control back in getentry, which shows the form again.
            if (ii != 0)
                return;
            Thread.sleep(100);
        }
    }

    public static void aboutsubmenu() throws Exception {
        String s;
        int key;
        // Shown on the canvas with a white background, unlike the black phase screens.
        Display.getDisplay(FW.instance).setCurrent(canvas);
        FW.current = canvas;
        int w = buffer.getWidth();
        int h = buffer.getHeight();
        G.setColor(255, 255, 255);
        G.fillRect(0, 0, w, h);
        canvas.repaint();
        canvas.serviceRepaints();
        G.setColor(255, 0, 0);
        s = "Moon Phase v.: 1.0";
        G.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                Font.SIZE_LARGE));
        // From here h is a text line height, not the buffer height; the next line uses the
        // large-font height and every later row is a multiple of the small-font height.
        h = G.getFont().getHeight();
        G.drawString(s, 2, 0, Graphics.TOP | Graphics.LEFT);
        G.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_SMALL));
        G.setColor(0, 0, 0);
        G.drawString("By Quillfeather", 3, h, Graphics.TOP | Graphics.LEFT);
        h = G.getFont().getHeight();
        G.drawString("Based on J. Meeus algorithms", 2, h + h, Graphics.TOP
                | Graphics.LEFT);
        G.setColor(255, 0, 0);
        G.drawString("Disclaimer:", 2, h + h + h + h, Graphics.TOP
                | Graphics.LEFT);
        G.setColor(0, 0, 0);
        G.drawString("Use NASA catalog for critical info!", 2, h + h + h + h
                + h + h, Graphics.TOP | Graphics.LEFT);
        G.drawString("This app yields 6-10 min. error", 2, h + h + h + h + h
                + h + h, Graphics.TOP | Graphics.LEFT);
        G.drawString("near 1600 CE and 2400 CE due to", 2, h + h + h + h + h
                + h + h + h, Graphics.TOP | Graphics.LEFT);
        G.drawString("software emulations -- no math", 2, h + h + h + h + h
                + h + h + h + h, Graphics.TOP | Graphics.LEFT);
        G.drawString("co-processor used.", 2, h + h + h + h + h + h + h + h
                + h + h, Graphics.TOP | Graphics.LEFT);
        G.drawString("Software is provided \"AS IS\" with", 2, h + h + h + h
                + h + h + h + h + h + h + h + h, Graphics.TOP | Graphics.LEFT);
        G.drawString("no warranty nor support.", 2, h + h + h + h + h + h + h
                + h + h + h + h + h + h, Graphics.TOP | Graphics.LEFT);
        // display it :)
        canvas.repaint();
        canvas.serviceRepaints();
        // wait for a key press
        while (true) {
            // Same key wait as drawmoon; any key returns to optionmenu and from there to the form.
            key = lastKey;
            lastKey = 0;
            if (key != 0)
                return;
            Thread.sleep(100);
        }
    }

    /**
     * Builds the help text piece by piece, with blank lines made from two newlines, and shows it
     * as an information alert.
     */
    public static void helpsubmenu() throws Exception {
        String advert = "";
        advert = new StringBuffer()
                .append(advert)
                .append("Enter month, day, year, hour and minute to get moon phase; ")
                .toString();
        advert = new StringBuffer().append(advert)
                .append("hour must be in 24-hour format. ").toString();
        advert = new StringBuffer().append(advert).append('\n').toString();
        advert = new StringBuffer().append(advert).append('\n').toString();
        advert = new StringBuffer().append(advert)
                .append(
                        "Q1 and Q2 stands for first and last quarters respectively while NM stands for new ")
                .toString();
        advert = new StringBuffer().append(advert)
                .append(
                        "moon and FM stands for full moon; age is moon age since last dark moon. ")
                .toString();
        advert = new StringBuffer().append(advert)
                .append(
                        "Unless time zone is specified, results are in universal (Greenwich) time. ")
                .toString();
        advert = new StringBuffer().append(advert).append('\n').toString();
        advert = new StringBuffer().append(advert)
                .append(
                        "Please take note of date and time range and have fun! ")
                .toString();
        advert = new StringBuffer().append(advert).append('\n').toString();
        advert = new StringBuffer().append(advert).append('\n').toString();
        advert = new StringBuffer().append(advert).append("by Quillfeather")
                .toString();
        // Image.createImage throws an IOException if the icon resource is absent, which run then
        // shows as an error alert.
        FW.alert = new Alert("Help", advert, Image.createImage("/icon.png"),
                AlertType.INFO);
        Display.getDisplay(FW.instance).setCurrent(FW.alert);
        FW.current = FW.alert;
        FW.alert.setCommandListener(FW.instance);
        // This blocks until the shared command listener puts a command in FW.lastCommand, then
        // consumes it so the next wait starts clean.
        while (true) {
            Thread.sleep(100);
            if (FW.lastCommand != null) {
                FW.lastCommand = null;
                break;
            }
        }
    }

    /**
     * Shows contact details and a list of offered services in an information alert, then waits for
     * a command in the same way as helpsubmenu.
     */
    public static void contactsubmenu() throws Exception {
        String advert = "";
        advert = new StringBuffer().append(advert).append("Sam Example ")
                .toString();
        advert = new StringBuffer().append(advert).append('\n').toString();
        advert = new StringBuffer().append(advert)
                .append("sam@mail.example ").toString();
        advert = new StringBuffer().append(advert).append('\n').toString();
        advert = new StringBuffer().append(advert).append(
                "Tel.: +00-000-0000-000 ").toString();
        advert = new StringBuffer().append(advert).append('\n').toString();
        advert = new StringBuffer().append(advert).append('\n').toString();
        advert = new StringBuffer().append(advert).append("Services Offered: ")
                .toString();
        advert = new StringBuffer().append(advert).append('\n').toString();
        advert = new StringBuffer().append(advert).append('\n').toString();
        advert = new StringBuffer().append(advert).append("* Payroll System ")
                .toString();
        advert = new StringBuffer().append(advert).append('\n').toString();
        advert = new StringBuffer().append(advert).append("* Accounting System ")
                .toString();
        advert = new StringBuffer().append(advert).append('\n').toString();
        advert = new StringBuffer().append(advert).append(
                "* Sales and Inventory System ").toString();
        advert = new StringBuffer().append(advert).append('\n').toString();
        advert = new StringBuffer().append(advert).append("* Warehousing System ")
                .toString();
        advert = new StringBuffer().append(advert).append('\n').toString();
        advert = new StringBuffer().append(advert).append("* Financing System ")
                .toString();
        advert = new StringBuffer().append(advert).append('\n').toString();
        advert = new StringBuffer().append(advert).append("* Hacienda System ")
                .toString();
        advert = new StringBuffer().append(advert).append('\n').toString();
        advert = new StringBuffer().append(advert).append("* etc. ").toString();
        FW.alert = new Alert("Contact", advert, Image.createImage("/icon.png"),
                AlertType.INFO);
        Display.getDisplay(FW.instance).setCurrent(FW.alert);
        FW.current = FW.alert;
        FW.alert.setCommandListener(FW.instance);
        // This wait reads and clears FW.lastCommand without the lock that getentry and optionmenu
        // take.
        while (true) {
            Thread.sleep(100);
            if (FW.lastCommand != null) {
                FW.lastCommand = null;
                break;
            }
        }
    }

    public static void optionmenu() throws Exception {
        Command BackCmd;
        Command OkCmd;
        // An IMPLICIT list sends its select command when an item is chosen, so a pick counts as
        // Ok.
        FW.options = new List("Options", List.IMPLICIT);
        Display.getDisplay(FW.instance).setCurrent(FW.options);
        FW.current = FW.options;
        FW.options.setCommandListener(FW.instance);
        FW.options.append("Help", null);
        FW.options.append("About", null);
        FW.options.append("Contact", null);
        FW.options.append("Exit", null);
        BackCmd = new Command("Back", Command.BACK, 1);
        OkCmd = new Command("Ok", Command.OK, 1);
        // FW.current is the options list here, so Back and Ok are attached to it.
        FW.current.addCommand(BackCmd);
        FW.current.addCommand(OkCmd);
        // display it :)
        canvas.repaint();
        canvas.serviceRepaints();
        while (true) {
            Thread.sleep(100);
            synchronized (FW.instance) {
                if (FW.lastCommand != null) {
                    clicked = FW.lastCommand;
                    FW.lastCommand = null;
                    break;
                }
            }
        }
        // Any command except Back runs the selected entry, so the implicit select and Ok act
        // alike.
        if (clicked != BackCmd) {
            if (FW.options.getSelectedIndex() == 0)
                helpsubmenu();
            if (FW.options.getSelectedIndex() == 1)
                aboutsubmenu();
            if (FW.options.getSelectedIndex() == 2)
                contactsubmenu();
            if (FW.options.getSelectedIndex() == 3) {
                // Exit asks the host to end the MIDlet; joining the current thread then waits
                // until this thread is interrupted, and run ends quietly through its
                // InterruptedException branch.
                FW.instance.destroyApp(true);
                Thread.currentThread().join();
                Thread.sleep(1000);
            }
        }
    }

    public static void getentry() throws Exception {
        boolean bad;
        // This polls FW.lastCommand every 100 ms and handles one command per pass. The form is
        // shown again after every command.
        while (true) {
            // FW.commandAction holds the same lock, so no command lands between the read and the
            // clear.
            synchronized (FW.instance) {
                clicked = FW.lastCommand;
                FW.lastCommand = null;
            }
            // No command has arrived yet, so wait and poll again.
            if (clicked == null) {
                Thread.sleep(100);
                continue;
            }
            if (clicked == showcmd) {
                // where the forms are gotten and computation is done.
                mm = S.parseInt(FS.getString(mmid));
                dd = S.parseInt(FS.getString(ddid));
                yy = S.parseInt(FS.getString(yyid));
                h1 = S.parseInt(FS.getString(h1id));
                m1 = S.parseInt(FS.getString(m1id));
                h2 = S.parseInt(FS.getString(h2id));
                m2 = S.parseInt(FS.getString(m2id));
                bad = false;
                // All values are read from the form before any check. Every check only sets bad, so
                // all of them run before the decision.
                if ((mm < 1) | (mm > 12) | (dd < 1) | (dd > 31))
                    bad = true;
                // The year range matches the prompt on the form and the range in the help text.
                if ((yy < 1600) | (yy > 2400))
                    bad = true;
                // February rejects day 30 or 31 in any year, and the next check rejects the 29th
                // in a common year: 2023-02-29 is refused, 2024-02-29 passes.
                if ((mm == 2) & (dd > 29))
                    bad = true;
                if ((mm == 2) & ((leap(yy)) == 0) & (dd > 28))
                    bad = true;
                // Only upper limits are checked for the entered time.
                if ((h1 > 23) | (m1 > 59))
                    bad = true;
                // Offset hours 0 to 14 and minutes 0 or 30 only: 5:30 passes, 5:45 is refused.
                if ((h2 > 14) | ((m2 != 0) & (m2 != 30)))
                    bad = true;

                if (!bad) {
                    // Example: an offset of 5:30 becomes 5.5 / 24 = 0.229167 of a day.
                    zc = dfrac(h2, m2); // compute UTC offset...
                    if (FS.selected(tzid, subval) != 0) // negative zone offset
                        zc.neg();
                    // enough, paint everything and let's have fun!
                    drawmoon();
                } else {
                    // An alarm alert that stays until a command arrives, then the loop returns to
                    // the form.
                    FW.alert = new Alert("Attention!", "Bad entry!",
                            Image.createImage("/icon.png"), AlertType.ALARM);
                    Display.getDisplay(FW.instance).setCurrent(FW.alert);
                    FW.current = FW.alert;
                    FW.alert.setCommandListener(FW.instance);
                    while (true) {
                        Thread.sleep(100);
                        if (FW.lastCommand != null) {
                            FW.lastCommand = null;
                            break;
                        }
                    }
                }
            }
            // Checked after the Show branch on the same command; the Option command opens the list
            // of extra screens.
            if (clicked == optcmd) { // options menu
                optionmenu();
            }
            // go back to form...
            Display.getDisplay(FW.instance).setCurrent(FW.form);
            FW.current = FW.form;
        }
    }

    public static void runApp() throws Exception {
        // Sets every static field to a known start value before the form exists, so a restarted
        // run does not keep old input.
        RNG = new Random();
        IC = new int[25];
        lastKey = 0;
        heldKey = 0;
        mmid = 0;
        ddid = 0;
        yyid = 0;
        h1id = 0;
        m1id = 0;
        h2id = 0;
        m2id = 0;
        tzid = 0;
        // Placeholder commands that are replaced below before getentry compares against them.
        optcmd = new Command("", Command.SCREEN, 1);
        showcmd = new Command("", Command.SCREEN, 1);
        clicked = new Command("", Command.SCREEN, 1);
        mm = 0;
        dd = 0;
        yy = 0;
        h1 = 0;
        m1 = 0;
        h2 = 0;
        m2 = 0;
        ht = 0;
        subval = 0;
        addval = 0;
        dy = new Real();
        zc = new Real();
        s = "";

        Display.getDisplay(FW.instance).setCurrent(canvas);
        FW.current = canvas;
        s = "Loading catalog...";
        ht = G.getFont().getHeight();
        G.drawString(s, 0, 0, Graphics.TOP | Graphics.LEFT);
        // dd serves here as the y coordinate of the first line under the heading, one and a half
        // lines down.
        dd = ht + ht / 2;
        // Draws eight century lines from 1600 to 2399 with a short pause each; the loop only
        // writes text.
        for (yy = 1600; yy < 2400; yy += 100) {
            String line = new StringBuffer().append(yy).toString();
            line = new StringBuffer().append(line).append(" to ").toString();
            line = new StringBuffer().append(line).append((yy + 99)).toString();
            G
                    .drawString(line, 10, dd, Graphics.TOP
                            | Graphics.LEFT);
            Thread.sleep(100);
            dd += ht;
            canvas.repaint();
            canvas.serviceRepaints();
        }
        // Written on the bottom line of the buffer, then held half a second before the form
        // replaces the canvas.
        G.drawString("Done!", 0, buffer.getHeight() - ht, Graphics.TOP
                | Graphics.LEFT);
        canvas.repaint();
        canvas.serviceRepaints();
        Thread.sleep(500);
        FW.form.setTitle("Moon Phase 1.0");
        // Numeric fields limited to two digits, or four for the year.
        mmid = FS.append("Month (1-12): ", "", 2, TextField.NUMERIC);
        ddid = FS.append("Day (1-31): ", "", 2, TextField.NUMERIC);
        yyid = FS.append("Year (1600-2400): ", "", 4, TextField.NUMERIC);
        h1id = FS.append("Hour (0-23): ", "", 2, TextField.NUMERIC);
        m1id = FS.append("Minute (0-59): ", "", 2, TextField.NUMERIC);
        tzid = FS.append("Time Zone (UTC Offset)",
                ChoiceGroup.EXCLUSIVE);
        // The choice indexes are saved so getentry can test which sign was picked.
        addval = FS.appendChoice(tzid, " Plus");
        subval = FS.appendChoice(tzid, " Minus");
        h2id = FS.append(" H (0-14): ", "", 2, TextField.NUMERIC);
        m2id = FS.append(" M (0/30): ", "", 2, TextField.NUMERIC);
        Display.getDisplay(FW.instance).setCurrent(FW.form);
        FW.current = FW.form;
        // The real Option and Show commands; getentry matches against these exact objects.
        optcmd = new Command("Option", Command.EXIT, 1);
        showcmd = new Command("Show", Command.OK, 1);
        FW.current.addCommand(optcmd);
        FW.current.addCommand(showcmd);
        // display it :)
        canvas.repaint();
        canvas.serviceRepaints();
        // getentry loops forever, so destroyApp is not reached; if it throws, run shows the error.
        getentry();

        FW.instance.destroyApp(true);
    }
}
