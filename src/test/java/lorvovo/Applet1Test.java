/*
 * Tests the Applet1 viewer end to end across two JVMs. Each test starts a SynopticServer on a free
 * port, then launches this class's main in a child JVM whose DISPLAY is the Xvfb display found by
 * startXvfb, and reads back one "STATE" line of nine ints. The child hosts Applet1 in AppletHost,
 * waits for the canvas to hold the server's picture, resizes the frame, clicks, presses A and
 * reports what the canvas holds. The parent checks that report against the fields SynopticServer
 * recorded. Xvfb lives for the whole class, while stop kills the child and stops the server after
 * each test.
 */
package lorvovo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.AppletHost;
import standin.SynopticServer;

/**
 * The server stand-in runs here; the viewer runs in the host stand-in in a child JVM (main below)
 * on an Xvfb display this test starts, and reports what its canvas holds.
 */
public class Applet1Test {
    static final String KEY = "00112233445566778899aabbccddeeff";
    static final int BACKGROUND = SynopticServer.BACKGROUND.getRGB();
    static Process xvfb;
    static String display;
    Process viewer;
    SynopticServer server;

    @BeforeAll
    static void startXvfb() throws Exception {
        // With -displayfd 1, Xvfb picks a free display number itself and writes it to its stdout,
        // which the next statement reads.
        xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-nolisten", "tcp", "-screen", "0", "800x600x24")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // The printed number becomes a DISPLAY value, so a printed 5 gives ":5"; the timeout fails
        // the class if Xvfb never prints.
        display = ":" + assertTimeoutPreemptively(Duration.ofSeconds(20),
            () -> new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine().trim());
    }

    @AfterAll
    static void stopXvfb() throws Exception {
        xvfb.destroy();
        xvfb.waitFor(10, TimeUnit.SECONDS);
    }

    @AfterEach
    void stop() throws Exception {
        if (viewer != null) {
            viewer.destroyForcibly();
            viewer.waitFor(10, TimeUnit.SECONDS);
        }
        server.stop();
    }

    /**
     * Starts the server stand-in and the viewer with the given key; returns the viewer's report:
     * canvas w, h; picture w, h; picture corner; painted corner; pressed x, y; text pixels.
     */
    int[] run(String viewerKey) throws Exception {
        // Binding port 0 and closing the socket yields a free port number that SynopticServer then
        // binds.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        server = new SynopticServer(port, KEY, "Synoptic");
        // The child runs the same java binary and class path; args[2] there is "Key=" plus the
        // viewer key.
        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), Applet1Test.class.getName(),
            "Server=127.0.0.1", "Port=" + port, "Key=" + viewerKey);
        pb.environment().put("DISPLAY", display);
        // Stderr goes to a log file, and stdout is kept for the report read below.
        viewer = pb.redirectError(ProcessBuilder.Redirect.appendTo(new File("target/Applet1Test-viewer.log"))).start();
        // Lines before the report are skipped; if the child's stdout ends with no "STATE " line,
        // the test fails instead of hanging.
        return assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
            BufferedReader r = new BufferedReader(new InputStreamReader(viewer.getInputStream()));
            for (String line; (line = r.readLine()) != null; )
                if (line.startsWith("STATE "))
                    return java.util.Arrays.stream(line.substring(6).split(" ")).mapToInt(Integer::parseInt).toArray();
            throw new AssertionError("the viewer ended without a report");
        });
    }

    /**
     * Polls every 50 ms and returns the condition's final value, so a condition that turns true
     * right at the deadline still counts.
     */
    static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
            Thread.sleep(50);
        return condition.getAsBoolean();
    }

    @Test
    public void viewerShowsTheServersPictureOfItsSizeAndSendsMouseAndKey() throws Exception {
        int[] s = run(KEY);
        // main resizes the frame to 520x420, and the canvas gets that size minus whatever the
        // frame around it takes.
        assertTrue(s[0] > 400 && s[1] > 300, "the canvas took the frame's new size");
        assertEquals(s[0], s[2]);
        assertEquals(s[1], s[3]);
        // s[4] is the bottom-right pixel of the double buffer, which must be the server's
        // background colour.
        assertEquals(BACKGROUND, s[4], "the canvas holds the server's picture");
        // s[5] is the same corner as the canvas paints it, so equal values mean nothing is drawn
        // over the picture.
        assertEquals(s[4], s[5], "and it is not greyed");
        // The key reaches the server asynchronously, so the test waits for it rather than
        // asserting at once.
        assertTrue(waitFor(() -> server.fKey == KeyEvent.VK_A, 10000), "the server got the key");
        assertEquals(s[0], server.fWidth);
        assertEquals(s[1], server.fHeight);
        // main's button press is at 70,80 from the canvas corner and is never released, so the
        // server must report that point with the button down.
        assertEquals(s[6], server.fMouseX);
        assertEquals(s[7], server.fMouseY);
        assertTrue(server.fMouseDown);
    }

    @Test
    public void withAnotherKeyNothingGetsThroughAndTheCanvasStaysGreyed() throws Exception {
        int[] s = run("ffeeddccbbaa99887766554433221100");
        assertNotEquals(BACKGROUND, s[4]);
        assertNotEquals(s[4], s[5], "greyed");
        // s[8] counts pixels in rows 4 to 11 of the picture that differ from its corner colour.
        assertTrue(s[8] > 0, "the wait text shows");
        assertEquals(0, server.fWidth);
        assertEquals(-1, server.fMouseX);
        assertEquals(0, server.fKey);
    }

    /** Draws the canvas, or else the image, as the screen would show it. */
    static BufferedImage render(Image image, Component c, int w, int h) {
        // Math.max keeps a zero-sized request from reaching the BufferedImage constructor, which
        // rejects 0 widths and heights.
        BufferedImage b = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_RGB);
        Graphics g = b.getGraphics();
        // Painting the component shows what it draws over the buffer, such as greying; drawing the
        // image alone shows the raw buffer.
        if (c != null)
            c.paint(g);
        else
            g.drawImage(image, 0, 0, null);
        g.dispose();
        return b;
    }

    static boolean holdsServerPicture(SynopticCanvas canvas) {
        Image i = canvas.ImageDoubleBuffer;
        // The buffer must match the canvas size exactly, so after a resize this stays false until
        // a picture of the new size arrives.
        return i instanceof BufferedImage && i.getWidth(null) == canvas.getWidth() && i.getHeight(null) == canvas.getHeight()
            && ((BufferedImage)i).getRGB(i.getWidth(null) - 1, i.getHeight(null) - 1) == BACKGROUND;
    }

    /** The viewer JVM: hosts Applet1, resizes the frame, presses a button and a key, reports. */
    public static void main(String[] args) throws Exception {
        // A one-element array lets the lambda run on the event thread store the host it builds.
        AppletHost[] host = new AppletHost[1];
        SwingUtilities.invokeAndWait(() -> host[0] = new AppletHost(args));
        SynopticCanvas canvas = host[0].fApplet.canvas;
        waitFor(() -> holdsServerPicture(canvas), 6000);
        SwingUtilities.invokeAndWait(() -> host[0].setSize(520, 420));
        Robot robot = new Robot();
        // 100 ms between robot events, plus the 500 ms pause, gives the resized frame time to
        // settle before the first event.
        robot.setAutoDelay(100);
        robot.delay(500);
        Point at = canvas.getLocationOnScreen();
        robot.mouseMove(at.x + 20, at.y + 20);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        // After a full click at 20,20 the button is pressed again at 70,80 and held; s[6] and s[7]
        // report that point.
        robot.mouseMove(at.x + 70, at.y + 80);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.keyPress(KeyEvent.VK_A);
        robot.keyRelease(KeyEvent.VK_A);
        waitFor(() -> holdsServerPicture(canvas), 6000);
        robot.delay(1000);
        ImageIO.write(robot.createScreenCapture(new Rectangle(host[0].getBounds())), "png",
            new File("target/Applet1Test-" + args[2].substring(4, 8) + ".png"));
        int[] s = new int[9];
        // Canvas size and buffer are read on the event thread, where the canvas is painted.
        SwingUtilities.invokeAndWait(() -> {
            s[0] = canvas.getWidth();
            s[1] = canvas.getHeight();
            Image i = canvas.ImageDoubleBuffer;
            s[2] = i == null ? 0 : i.getWidth(null);
            s[3] = i == null ? 0 : i.getHeight(null);
            BufferedImage picture = render(i, null, s[2], s[3]);
            s[4] = picture.getRGB(s[2] - 1, s[3] - 1);
            s[5] = render(null, canvas, s[0], s[1]).getRGB(s[0] - 1, s[1] - 1);
            for (int x = 0; x < s[2]; x++)
                for (int y = 4; y < 12; y++)
                    s[8] += picture.getRGB(x, y) != s[4] ? 1 : 0;
        });
        s[6] = 70;
        s[7] = 80;
        StringBuilder line = new StringBuilder("STATE");
        for (int v : s)
            line.append(' ').append(v);
        System.out.println(line);
        // Sleeping keeps the child and its connection alive while the parent checks the server;
        // stop then kills the process.
        Thread.sleep(60000);
        System.exit(0);
    }
}
