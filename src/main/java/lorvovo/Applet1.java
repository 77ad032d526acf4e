/*
 * Runs a worker thread that repeatedly sends queued user input to a server queue, asks for a
 * picture, decodes the reply and hands it to the canvas on the Swing event thread. init builds the
 * server address and an AES-encrypted client socket transport bound to a messenger. start and stop
 * begin and end the worker, and destroy tears down the transport and messenger. The Send methods
 * only queue messages in events, which the worker drains before each picture request.
 */
package lorvovo;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.util.HexFormat;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JApplet;
import javax.swing.SwingUtilities;

import org.quarolio.MsgConnect.IntegerHolder;
import org.quarolio.MsgConnect.MCGlobals;
import org.quarolio.MsgConnect.MCBase.MCMessage;
import org.quarolio.MsgConnect.MCBase.MCMessenger;
import org.quarolio.MsgConnect.MCEncryption.MCAESEncryption;
import org.quarolio.MsgConnect.MCSocket.MCInetTransport;
import org.quarolio.MsgConnect.MCSocket.MCSocketTransport;

/**
 * Shows the picture a synoptic server draws in a SynopticCanvas and sends the server the user's
 * mouse, key and size events. Parameters: Server (defaults to the code base's host), Port, Queue,
 * Key (the AES key in hex), MouseClicks, KeyEvents, MouseMotion (true or false).
 */
public class Applet1 extends JApplet implements Runnable
{
    public static final int MSG_SIZE_CHANGED = 1;
    public static final int MSG_MOUSE_MOVE = 2;
    public static final int MSG_MOUSE_DOWN = 3;
    public static final int MSG_MOUSE_UP = 4;
    public static final int MSG_KEY_DOWN = 5;
    public static final int MSG_KEY_UP = 6;
    public static final int MSG_GET_PICTURE = 7;

    /**
     * Milliseconds the worker waits for a picture reply; stop waits twice this for the worker to
     * end.
     */
    private static final int REQUEST_TIMEOUT = 3000;
    private static final int REFRESH_DELAY = 100;

    public boolean MouseClicks, KeyEvents, MouseMotion;
    /**
     * Written on the event thread after each poll, so it is true only while the last picture
     * request was answered.
     */
    public volatile boolean bSendEventsEnabled = false;

    SynopticCanvas canvas;
    private MCMessenger messenger;
    private MCSocketTransport transport;
    private String serverAddress;
    /**
     * Vector methods are synchronized, so the Send methods can add from any thread while the
     * worker removes from the front.
     */
    private Vector events = new Vector();
    private Thread worker;
    private volatile boolean bStopped;

    private boolean getBooleanParameter(String name, boolean def)
    {
        String value = getParameter(name);
        return value == null ? def : Boolean.parseBoolean(value);
    }

    @Override
    public void init()
    {
        MouseClicks = getBooleanParameter("MouseClicks", true);
        KeyEvents = getBooleanParameter("KeyEvents", true);
        MouseMotion = getBooleanParameter("MouseMotion", false);
        String server = getParameter("Server");
        if (server == null)
            server = getCodeBase().getHost();
        String port = getParameter("Port");
        String queue = getParameter("Queue");
        // For example, Server "h" with no Port or Queue gives "SOCKET:h:1458|Synoptic".
        serverAddress = "SOCKET:" + server + ":" + (port == null ? "1458" : port) + "|" + (queue == null ? "Synoptic" : queue);

        canvas = new SynopticCanvas(this);
        getContentPane().add(canvas);

        messenger = new MCMessenger();
        transport = new MCSocketTransport();
        transport.setTransportMode(MCInetTransport.stmClient);
        MCAESEncryption encryption = new MCAESEncryption();
        // If the Key parameter is absent or not valid hex, the exception is logged and the
        // encryptor is still installed.
        try {
            encryption.setKey(null, HexFormat.of().parseHex(getParameter("Key")));
        }
        catch (Exception e) {
            MCGlobals.DEBUG_STACKTRACE(e);
        }
        transport.setEncryptor(encryption);
        transport.setMessenger(messenger);
        transport.setActive(true);
    }

    @Override
    public void start()
    {
        bStopped = false;
        worker = new Thread(this, "Applet1 worker");
        worker.start();
    }

    @Override
    public void stop()
    {
        // The flag ends the loop and the interrupt wakes a pending sleep, which also breaks out.
        bStopped = true;
        worker.interrupt();
        try {
            worker.join(REQUEST_TIMEOUT * 2);
        }
        catch (InterruptedException e) {
            MCGlobals.DEBUG_STACKTRACE(e);
        }
    }

    @Override
    public void destroy()
    {
        // The transport is deactivated before its messenger is destroyed.
        transport.setActive(false);
        messenger.destroy();
    }

    private void queueEvent(int code, int param1, int param2)
    {
        events.add(MCMessenger.createMessageSimple(code, param1, param2));
    }

    public void SendSizeChanged(int w, int h) { queueEvent(MSG_SIZE_CHANGED, w, h); }
    public void SendMouseMove(int pos) { queueEvent(MSG_MOUSE_MOVE, pos, 0); }
    public void SendMouseDown(int pos) { queueEvent(MSG_MOUSE_DOWN, pos, 0); }
    public void SendMouseUp(int pos) { queueEvent(MSG_MOUSE_UP, pos, 0); }
    public void SendKeyDown(int key) { queueEvent(MSG_KEY_DOWN, key, 0); }
    public void SendKeyUp(int key) { queueEvent(MSG_KEY_UP, key, 0); }

    /** The worker thread: posts the queued events and asks the server for the picture. */
    public void run()
    {
        while (!bStopped) {
            boolean answered = false;
            byte[] data = null;
            try {
                // Events go out oldest first and before the picture request, so the server sees
                // the input before it draws.
                while (!events.isEmpty())
                    messenger.postMessage(serverAddress, (MCMessage)events.remove(0), null);
                MCMessage request = MCMessenger.createMessageSimple(MSG_GET_PICTURE, 0, 0);
                request.setDataType(MCMessage.bdtVar);
                answered = messenger.sendMessageTimeout(serverAddress, request, REQUEST_TIMEOUT, false, null, new IntegerHolder());
                // The reply bytes are read back from the same request object after the call
                // returns.
                data = request.getData();
            }
            catch (Exception e) {
                MCGlobals.DEBUG_STACKTRACE(e);
            }
            // Runs even after an exception, with answered false, so the canvas enters its error
            // state.
            showPicture(answered, data);
            try {
                Thread.sleep(REFRESH_DELAY);
            }
            catch (InterruptedException e) {
                break;
            }
        }
    }

    private void showPicture(final boolean answered, byte[] data)
    {
        Image picture = null;
        // When ImageIO recognises no format it returns null, and the canvas is then cleared rather
        // than left showing the old picture.
        if (answered && data != null && data.length > 0) {
            try {
                picture = ImageIO.read(new ByteArrayInputStream(data));
            }
            catch (Exception e) {
                MCGlobals.DEBUG_STACKTRACE(e);
            }
        }
        // Copied to a final local so the anonymous Runnable can capture it.
        final Image image = picture;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                bSendEventsEnabled = answered;
                // While the canvas is resizing the picture is left alone, but the error flag below
                // is still updated.
                if (answered && !canvas.bResizing) {
                    if (image != null) {
                        canvas.ImageDoubleBuffer = image;
                        canvas.repaint();
                    }
                    else
                        canvas.clearImage();
                }
                canvas.setPaintInError(!answered);
            }
        });
    }
}
