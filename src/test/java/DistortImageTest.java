/*
 * Exercises the DistortImage sketch in two ways: most tests start it in a real window, send keys,
 * mouse moves and wheel events to its handlers, and then read back its lincoln and newLincoln
 * images or the drawn pixels. The other tests call its complex-number helpers and map classes on
 * an instance that is never started. The Sketch subclass answers every file dialog at once with
 * the file the test put in pick or saveTo, calling the named callback by reflection. Because start
 * stops the animation loop, a test that checks the screen calls redraw itself before reading
 * pixels, and close tears the window down after each test.
 */
import static org.junit.Assert.*;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PVector;

// Drives the real sketch under a display. The subclass stands in for the user's picks in the
// file dialogs and keeps exit from ending the JVM.
public class DistortImageTest
{
    static class Sketch extends DistortImage
    {
        /**
         * File handed to the input callback; null plays the part of a cancelled dialog.
         */
        File pick;
        /**
         * File handed to the output callback on save; null again means cancelled.
         */
        File saveTo;
        /**
         * Last prompt passed to selectInput, so a test can check what the opening dialog asked.
         */
        String prompt;
        /**
         * Records the prompt, then runs the callback at once on the calling thread, so the loaded
         * picture is in place when keyPressed or setup returns.
         */
        public void selectInput( String prompt, String callback, File file ) { this.prompt = prompt; call(callback, pick); }
        public void selectOutput( String prompt, String callback, File file ) { call(callback, saveTo); }
        public void exit() {}

        // As Processing answers a dialog: the callback is looked up by its name.
        void call( String callback, File file )
        {
            // getMethod only finds a public method taking one File, and any failure inside the
            // callback surfaces as a RuntimeException that fails the test.
            try { getClass().getMethod(callback, File.class).invoke(this, file); }
            catch( Exception e ) { throw new RuntimeException(e); }
        }
    }

    @Rule
    public Timeout timeout = Timeout.seconds(60);  // runSketch waits for setup to end

    /**
     * Started sketch of the current test; it stays null in tests that only use d, which close
     * relies on.
     */
    Sketch s;
    DistortImage d = new DistortImage();  // not started: for the helpers and maps

    void start( File pick ) throws Exception
    {
        s = new Sketch();
        s.pick = pick;
        PApplet.runSketch(new String[] { "DistortImage" }, s);
        while( s.frameCount < 2 ) Thread.sleep(20);
        // Stops the animation thread calling draw, so later draws happen only through redraw and
        // cannot race the test's own changes to ball positions and keys.
        s.noLoop();  // the test thread draws from here on
        // Gives a frame that was already under way when noLoop was called time to finish.
        Thread.sleep(200);
    }

    @After
    public void close()
    {
        // Disposes both the sketch and its window; the null check skips tests that never started
        // one.
        if( s != null ) { s.dispose(); s.frame.dispose(); }
    }

    // 1024x1024 gradient (red = x/4, green = y/4), or a plain white picture of any size
    static File picture( int w, int h, boolean gradient ) throws Exception
    {
        // For the gradient, x/4 and y/4 stay within 0..255 only up to 1024 pixels, and blue is
        // always 0, which lit depends on.
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for( int x = 0; x < w; x++ )
            for( int y = 0; y < h; y++ )
                im.setRGB(x, y, gradient ? (x/4 << 16 | y/4 << 8) : 0xffffff);
        // The file is written as PNG so the sketch loads it as it would a user's picture.
        File f = File.createTempFile("pic", ".png");
        f.deleteOnExit();
        ImageIO.write(im, "png", f);
        return f;
    }

    void key( char k )
    {
        // Sets key before calling the handler, because keyPressed reads the field rather than
        // taking an argument.
        s.key = k;
        s.keyPressed();
    }

    void mouse( int x, int y )
    {
        s.mouseX = x;
        s.mouseY = y;
    }

    // A drawn frame first, as balls only take a press after draw saw the mouse over them.
    void drag( int x0, int y0, int x1, int y1 )
    {
        mouse(x0, y0);
        // The draw before the press is what lets the ball under (x0, y0) accept the press; one
        // drag call makes a single jump to (x1, y1) before release.
        redraw();
        s.mousePressed();
        mouse(x1, y1);
        s.mouseDragged();
        s.mouseReleased();
    }

    // Through AWT, so the listener that setup adds is what passes the clicks on.
    void wheel( int clicks )
    {
        // The last argument is the wheel rotation, so wheel(-1) is one click up; the position (1,
        // 1) and a scroll amount of 1 are fixed.
        s.dispatchEvent(new MouseWheelEvent(s, MouseEvent.MOUSE_WHEEL, 0, 0, 1, 1, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, clicks));
    }

    static PVector v( float x, float y )
    {
        return new PVector(x, y);
    }

    static void eq( float x, float y, PVector z )
    {
        // A tolerance of 1e-3 allows for float rounding in the complex arithmetic.
        assertEquals(x, z.x, 1e-3);
        assertEquals(y, z.y, 1e-3);
    }

    // colours equal within a few steps a channel
    static void near( int expected, int actual )
    {
        // Shifts 0, 8 and 16 pick the blue, green and red bytes; alpha is never compared.
        for( int shift = 0; shift < 24; shift += 8 )
            assertEquals(expected >> shift & 0xff, actual >> shift & 0xff, 3);
    }

    int shown( int x, int y )
    {
        // Pixels are stored row by row, so (x, y) sits at y*width + x; the mask drops alpha, and
        // the values only reflect the frame after loadPixels.
        return s.pixels[y*s.width + x] & 0xffffff;
    }

    // Any white text in the box? The pictures drawn under it have no blue.
    boolean lit( int x0, int y0, int x1, int y1 )
    {
        // The box includes x0 and y0 and excludes x1 and y1.
        for( int x = x0; x < x1; x++ )
            for( int y = y0; y < y1; y++ )
                if( (shown(x, y) & 0xff) > 128 ) return true;
        return false;
    }

    void redraw()
    {
        s.draw();
        s.loadPixels();
    }

    // The out ball's pixel shows the in ball's source pixel.
    void shows( DistortImage.DraggableBall out, DistortImage.DraggableBall in )
    {
        // Compares the original picture at the in ball with the distorted picture at the out ball,
        // within near's tolerance.
        near(s.lincoln.get((int)in.bpos.x, (int)in.bpos.y), s.newLincoln.get((int)out.bpos.x, (int)out.bpos.y));
    }

    @Test
    public void startOpensWindowAndDialog() throws Exception
    {
        start(picture(800, 600, false));
        assertEquals(1024, s.width);
        assertEquals(1024, s.height);
        assertEquals("DistortImage", s.frame.getTitle());
        assertEquals("Image to load: ", s.prompt);
    }

    @Test
    public void openScalesCentresAndCancelKeeps() throws Exception
    {
        // 800x600 scales by 1.28 to 1024x768, leaving (1024-768)/2 = 128 black rows above, so rows
        // 126 and 897 are black while 130 and 893 fall inside the picture.
        start(picture(800, 600, false));  // 1024x768, 128 px down
        near(0, s.lincoln.get(512, 126));
        near(0xffffff, s.lincoln.get(512, 130));
        near(0xffffff, s.lincoln.get(512, 893));
        near(0, s.lincoln.get(512, 897));
        // 300x500 scales to a width of 300*1024/500 ≈ 614, centred with (1024-614)/2 = 205 black
        // columns, so columns 203 and 821 are black and 207 and 817 are white.
        s.pick = picture(300, 500, false);  // 614x1024, 205 px across
        s.redballin.bpos = v(100, 100);
        key('o');
        eq(512, 512, s.redballin.bpos);
        // The second pass repeats the same checks after a cancelled open, proving the picture was
        // kept.
        for( int i = 0; i < 2; i++ )
        {
            near(0, s.lincoln.get(203, 512));
            near(0xffffff, s.lincoln.get(207, 512));
            near(0xffffff, s.lincoln.get(817, 512));
            near(0, s.lincoln.get(821, 512));
            s.pick = null;  // a cancelled dialog keeps the picture
            key('o');
        }
    }

    @Test
    public void cancelAtStartOrNoPictureLeavesBlackWindowThatAnswersKeys() throws Exception
    {
        start(null);  // returns once setup has ended and the sketch draws
        near(0, s.lincoln.get(512, 512));
        for( String type : new String[] { ".png", ".txt" } )
        {
            s.pick = File.createTempFile("text", type);  // a file that is no picture keeps the black one
            s.pick.deleteOnExit();
            Files.write(s.pick.toPath(), "no picture".getBytes());
            key('o');
            near(0, s.lincoln.get(512, 512));
        }
        s.pick = picture(800, 600, false);
        key('o');
        near(0xffffff, s.lincoln.get(512, 512));
    }

    @Test
    public void viewsAndStatusText() throws Exception
    {
        start(picture(1024, 1024, true));
        // Moving the red out ball far from its in ball at (512, 512) makes the distortion change
        // the picture visibly around (700, 700).
        s.redballout.bpos = v(100, 60);
        s.rewrite();
        key(' ');
        redraw();
        // 0x800000 is taken as the colour drawn at a ball's centre, so this pixel shows the out
        // ball is drawn in the distorted view.
        assertEquals(0x800000, shown(100, 60));  // out ball
        near(s.newLincoln.get(700, 700), shown(700, 700));
        assertTrue(lit(8, 1000, 14, 1011));  // "*distorted*"
        assertTrue(lit(984, 1000, 1024, 1015));  // moeb
        s.saved = true;
        redraw();
        assertFalse(lit(8, 1000, 14, 1011));  // " distorted "
        key(' ');
        redraw();
        assertEquals(0x800000, shown(512, 512));  // in ball
        near(s.lincoln.get(700, 700), shown(700, 700));
        // The green byte, which follows y in the gradient, must differ by more than 10, so the two
        // views are truly different pictures.
        assertNotEquals(s.lincoln.get(700, 700) >> 8 & 0xff, s.newLincoln.get(700, 700) >> 8 & 0xff, 10);
        assertFalse(lit(8, 1000, 100, 1015));
    }

    @Test
    public void dragBallRedrawsOnRelease() throws Exception
    {
        start(picture(1024, 1024, true));
        key(' ');
        // A space first switches to the distorted view, so the press at (512, 512) grabs the red
        // out ball.
        drag(512, 512, 600, 450);
        eq(600, 450, s.redballout.bpos);
        shows(s.redballout, s.redballin);
        key(' ');
        drag(256, 256, 300, 200);
        eq(300, 200, s.greenballin.bpos);
        eq(300, 200, s.greenballout.bpos);
        // In the undistorted view the green in ball is dragged, its out ball moves with it, and
        // red stays where it was.
        eq(512, 512, s.redballout.bpos);
        key('c');
        key(' ');
        drag(256, 256, 300, 200);  // frcn: an out ball that stays fixed moves, and its in ball follows
        eq(300, 200, s.greenballin.bpos);
    }

    @Test
    public void moebiusMapShowsEachInPixelAtItsOutBall() throws Exception
    {
        start(picture(1024, 1024, true));
        s.redballout.bpos = v(600, 450);
        s.greenballout.bpos = v(200, 300);
        s.blueballout.bpos = v(800, 700);
        s.rewrite();
        shows(s.redballout, s.redballin);
        shows(s.greenballout, s.greenballin);
        shows(s.blueballout, s.blueballin);
    }

    @Test
    public void fixFourMapKeepsFourBallsAndSteersByRed() throws Exception
    {
        start(picture(1024, 1024, true));
        key('c');
        assertEquals("frcn", s.funID);
        s.redballout.bpos = v(600, 450);
        s.rewrite();
        shows(s.redballout, s.redballin);
        // Each of these balls must map to itself: the distorted picture at the ball equals the
        // original there.
        for( DistortImage.DraggableBall b : new DistortImage.DraggableBall[] { s.greenballin, s.orangeballin, s.blueballin, s.purpleballin } )
            shows(b, b);
    }

    @Test
    public void fixThreeMapKeepsThreeBallsAndSteersByOrangeAndRed() throws Exception
    {
        start(picture(1024, 1024, true));
        key('c');
        key('c');
        assertEquals("fix3", s.funID);
        s.orangeballout.bpos = v(700, 300);
        s.redballout.bpos = v(550, 560);
        s.rewrite();
        shows(s.orangeballout, s.orangeballin);
        shows(s.redballout, s.redballin);
        for( DistortImage.DraggableBall b : new DistortImage.DraggableBall[] { s.greenballin, s.blueballin, s.purpleballin } )
            shows(b, b);
    }

    @Test
    public void cycleMapResetsBalls() throws Exception
    {
        start(picture(800, 600, false));
        // The c key cycles from moeb through frcn and fix3 back to moeb; the space before each
        // press turns distort on, so the check that c turns it off is meaningful.
        for( String id : new String[] { "frcn", "fix3", "moeb" } )
        {
            key(' ');
            s.redballin.bpos = v(100, 100);
            key('c');
            assertEquals(id, s.funID);
            assertFalse(s.distort);
            eq(512, 512, s.redballin.bpos);
        }
    }

    @Test
    public void dragBackgroundMovesAllOutBalls() throws Exception
    {
        start(picture(800, 600, false));
        key(' ');
        for( int i = 0; i < 2; i++ )  // moeb, then fix3
        {
            // A drag from empty background by (30, -20) moves every out ball: red from 512 to
            // (542, 492), green from 256 to (286, 236), blue from 768 to (798, 748).
            drag(100, 900, 130, 880);
            eq(542, 492, s.redballout.bpos);
            eq(286, 236, s.greenballout.bpos);
            eq(798, 748, s.blueballout.bpos);
            // Two c presses move from moeb to fix3 (and from fix3 back to moeb); they also turn
            // distort off, so the space turns it back on.
            key('c');
            key('c');
            key(' ');
        }
    }

    @Test
    public void wheelZoomsOutPositions() throws Exception
    {
        start(picture(800, 600, false));
        key(' ');
        wheel(-1);
        // One click up scales positions by 1.05 about the window's top-left corner, so 512 becomes
        // 537.6; one click down undoes it.
        eq(512*1.05f, 512*1.05f, s.redballout.bpos);
        eq(256*1.05f, 256*1.05f, s.greenballout.bpos);
        wheel(1);
        eq(512, 512, s.redballout.bpos);
    }

    @Test
    public void hideTogglesBallsAndText() throws Exception
    {
        start(picture(1024, 1024, true));
        key('h');
        redraw();
        assertFalse(lit(984, 1000, 1024, 1015));
        assertNotEquals(0x800000, shown(512, 512));
        key('h');
        redraw();
        assertTrue(lit(984, 1000, 1024, 1015));
        assertEquals(0x800000, shown(512, 512));
    }

    @Test
    public void fixDistortionBakesAndResetsBalls() throws Exception
    {
        start(picture(1024, 1024, true));
        key(' ');
        s.redballout.bpos = v(600, 450);
        s.rewrite();
        int distorted = s.newLincoln.get(300, 300);
        key('f');
        // f makes the distorted picture the new original, then puts the balls back and leaves the
        // undistorted view.
        near(distorted, s.lincoln.get(300, 300));
        eq(512, 512, s.redballout.bpos);
        assertFalse(s.distort);
    }

    @Test
    public void saveWritesDistortedPictureAndCancelWritesNothing() throws Exception
    {
        start(picture(1024, 1024, true));
        s.saveTo = File.createTempFile("saved", ".png");
        // Deleting the temporary file first means only the sketch's write can make it a readable
        // picture.
        s.saveTo.delete();
        s.saveTo.deleteOnExit();
        key('s');
        assertTrue(s.saved);
        assertEquals(s.newLincoln.get(300, 700) & 0xffffff, ImageIO.read(s.saveTo).getRGB(300, 700) & 0xffffff);
        s.rewrite();
        // A path under an ordinary file cannot be created, so this write fails and the test
        // expects saved to be false.
        s.saveTo = new File(s.saveTo, "again.png");  // under a file: the write fails
        key('s');
        assertFalse(s.saved);
        s.saveTo = null;  // cancelled
        key('s');
        assertFalse(s.saved);
    }

    @Test
    public void complexHelpers()
    {
        // (1+2i)(3+4i) = 3+4i+6i-8 = -5+10i, and 1/(2i) = -i/2.
        eq(-5, 10, d.cMult(v(1, 2), v(3, 4)));
        eq(1, -2, d.cConj(v(1, 2)));
        eq(0, -0.5f, d.cInverse(v(0, 2)));
        eq(4, 6, d.cAdd(v(1, 2), v(3, 4)));
        eq(-1, -2, d.cNeg(v(1, 2)));
    }

    @Test
    public void toCenterAndBack()
    {
        d.center = v(512, 512);
        d.scale = 200;
        // (712-512)/200 = 1 along x, and fromCenter maps it back.
        eq(1, 0, d.toCenter(v(712, 512)));
        eq(712, 512, d.fromCenter(v(1, 0)));
    }

    @Test
    public void polynomialHornerAndZeros()
    {
        // coeffs[k] multiplies z^k: 2 - 3*3 + 1*9 = 2 at z = 3.
        eq(2, 0, d.new Polynomial(2, new PVector[] { v(2, 0), v(-3, 0), v(1, 0) }).out(v(3, 0)));
        DistortImage.Polynomial p = d.new Polynomial(2);
        p.calcConsFromZeros(new PVector[] { v(0, 1), v(0, -1) });  // z^2+1
        eq(1, 0, p.coeffs[0]);
        eq(0, 0, p.coeffs[1]);
        eq(1, 0, p.coeffs[2]);
    }

    @Test
    public void moebiusFitsThreePairs()
    {
        DistortImage.MoebiusFun m = d.new MoebiusFun(v(1, 0), v(0, 0), v(0, 0), v(1, 0));
        // Fits the map from the three sources (1,2), (-3,1), (4,-2) to (0,1), (2,2), (-1,-1),
        // overwriting the starting constants.
        m.calcCons(v(1, 2), v(-3, 1), v(4, -2), v(0, 1), v(2, 2), v(-1, -1));
        eq(0, 1, m.out(v(1, 2)));
        eq(2, 2, m.out(v(-3, 1)));
        eq(-1, -1, m.out(v(4, -2)));
    }

    @Test
    public void fixFourZerosTargetAndTargetOnAZero()
    {
        PVector zeros[] = { v(1, 0), v(0, 1), v(-1, 0), v(0, -1) };
        // Zeros at 1, i, -1 and -i on the unit circle, with (0.5, 0.5) to be sent to (1, -1).
        DistortImage.FixFour f = d.new FixFour(zeros[0], zeros[1], zeros[2], zeros[3], v(0.5f, 0.5f), v(1, -1));
        eq(1, -1, f.out(v(0.5f, 0.5f)));
        for( PVector z : zeros ) eq(z.x, z.y, f.out(z));
        f = d.new FixFour(zeros[0], zeros[1], zeros[2], zeros[3], zeros[1], v(1, -1));  // z0 on a zero
        eq(3, 2, f.out(v(3, 2)));
    }

    @Test
    public void fixThreeBranches()
    {
        PVector a = v(1, 0), b = v(0, 1), c = v(-1, 0), p = v(0.5f, 0.5f), q = v(-0.5f, 0.2f), r = v(0.1f, -0.7f);
        eq(3, 2, d.new FixThree(a, b, c, p, p, q, q).out(v(3, 2)));  // nothing moved: identity
        DistortImage.FixThree f = d.new FixThree(a, b, c, p, p, q, r);  // pole pair fixed
        eq(r.x, r.y, f.out(q));
        for( PVector z : new PVector[] { a, b, c, p } ) eq(z.x, z.y, f.out(z));
        f = d.new FixThree(a, b, c, p, v(0.6f, 0.3f), q, r);
        eq(0.6f, 0.3f, f.out(p));
        eq(r.x, r.y, f.out(q));
        for( PVector z : new PVector[] { a, b, c } ) eq(z.x, z.y, f.out(z));
    }

    @Test
    public void interpolateWeightsAndBlackOutside() throws Exception
    {
        start(null);  // lerpColor needs the running sketch
        PImage im = new PImage(2, 2);
        im.pixels = new int[] { 0xff000000, 0xffc80000, 0xff000064, 0xffc80064 };  // red by column, blue by row
        // Bilinear weights at (0.25, 0.25): red 200*0.25 = 50 (0x32) and blue 100*0.25 = 25
        // (0x19), giving 0x320019.
        near(0x320019, s.interpolate(im, v(0.25f, 0.25f)));
        // A point outside the 2x2 image gives black.
        near(0, s.interpolate(im, v(5, 5)));
    }
}
