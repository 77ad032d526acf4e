// Stands in for the synoptic server, which draws the picture that lorvovo.Applet1 shows and
// takes the viewer's mouse, key and size events.
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HexFormat;

import javax.imageio.ImageIO;

import lorvovo.Applet1;
import org.quarolio.MsgConnect.MCBase.MCMessage;
import org.quarolio.MsgConnect.MCBase.MCMessageHandler;
import org.quarolio.MsgConnect.MCBase.MCMessenger;
import org.quarolio.MsgConnect.MCBase.MCQueue;
import org.quarolio.MsgConnect.MCEncryption.MCAESEncryption;
import org.quarolio.MsgConnect.MCSocket.MCInetTransport;
import org.quarolio.MsgConnect.MCSocket.MCSocketTransport;

/**
 * A messenger with an AES-keyed MCSocketTransport server on 127.0.0.1 and a queue whose handler
 * records the viewer's size, last mouse position and button state and last key, and answers the
 * picture request with a PNG of that size drawn from the record.
 * Usage: SynopticServer port keyHex [queue]
 */
public class SynopticServer {
    public static final Color BACKGROUND = new Color(0x20, 0x60, 0xa0);

    public volatile int fWidth, fHeight, fMouseX = -1, fMouseY = -1, fKey;
    public volatile boolean fMouseDown;
    private final MCMessenger fMessenger = new MCMessenger();
    private final MCSocketTransport fTransport = new MCSocketTransport();
    private final Thread fPump;

    public SynopticServer(int port, String keyHex, String queueName) throws Exception {
        MCAESEncryption encryption = new MCAESEncryption();
        encryption.setKey(null, HexFormat.of().parseHex(keyHex));
        fTransport.setEncryptor(encryption);
        fTransport.setMessengerAddress("127.0.0.1");
        fTransport.setMessengerPort(port);
        fTransport.setTransportMode(MCInetTransport.stmServer);
        fTransport.setMessenger(fMessenger);
        MCQueue queue = new MCQueue(queueName);
        queue.setMessenger(fMessenger);
        MCMessageHandler handler = queue.getHandlers().add();
        handler.setMsgCodeLow(Applet1.MSG_SIZE_CHANGED);
        handler.setMsgCodeHigh(Applet1.MSG_GET_PICTURE);
        handler.addMessageListener(e -> { record(e.getMessage()); return true; });
        fTransport.setActive(true);
        fPump = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    fMessenger.waitMessageEx(50);
                    fMessenger.dispatchMessages();
                }
            }
            catch (Exception e) {
            }
        }, "SynopticServer pump");
        fPump.start();
    }

    private void record(MCMessage msg) {
        int p = msg.getParam1();
        switch (msg.getMsgCode()) {
            case Applet1.MSG_SIZE_CHANGED: fWidth = p; fHeight = msg.getParam2(); break;
            case Applet1.MSG_MOUSE_DOWN: fMouseDown = true; // and the position
            case Applet1.MSG_MOUSE_MOVE: fMouseX = p & 0xffff; fMouseY = p >>> 16; break;
            case Applet1.MSG_MOUSE_UP: fMouseDown = false; fMouseX = p & 0xffff; fMouseY = p >>> 16; break;
            case Applet1.MSG_KEY_DOWN: case Applet1.MSG_KEY_UP: fKey = p; break;
            case Applet1.MSG_GET_PICTURE: msg.setData(picture()); break;
        }
    }

    private byte[] picture() {
        if (fWidth <= 0 || fHeight <= 0)
            return null;
        BufferedImage image = new BufferedImage(fWidth, fHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(BACKGROUND);
        g.fillRect(0, 0, fWidth, fHeight);
        g.setColor(Color.WHITE);
        g.drawString("size " + fWidth + " x " + fHeight, 10, 20);
        g.drawString("mouse " + fMouseX + ", " + fMouseY + (fMouseDown ? " down" : " up"), 10, 40);
        g.drawString("key " + fKey, 10, 60);
        g.setColor(fMouseDown ? Color.RED : Color.YELLOW);
        g.drawLine(fMouseX - 8, fMouseY, fMouseX + 8, fMouseY);
        g.drawLine(fMouseX, fMouseY - 8, fMouseX, fMouseY + 8);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        return out.toByteArray();
    }

    public void stop() throws InterruptedException {
        fPump.interrupt();
        fPump.join(5000);
        fTransport.setActive(false);
        fMessenger.destroy();
    }

    public static void main(String[] args) throws Exception {
        new SynopticServer(Integer.parseInt(args[0]), args[1], args.length > 2 ? args[2] : "Synoptic");
    }
}
