// Stands in for the applet host, a web browser's applet plug-in, which lorvovo.Applet1 runs in.
package standin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import lorvovo.Applet1;

/**
 * A frame that runs Applet1 as a browser would: the key=value arguments are the applet's
 * parameters and http://Server/ its code base; init(), show the frame, start(). Closing the
 * frame stops and destroys the applet.
 * Usage: AppletHost Server=127.0.0.1 Port=1458 Queue=Synoptic Key=00112233445566778899aabbccddeeff
 */
public class AppletHost extends JFrame {
    public final Applet1 fApplet = new Applet1();
    private final Map<String, String> fParameters = new HashMap<>();

    public AppletHost(String[] args) {
        super("lorvovo");
        for (String arg : args) {
            int eq = arg.indexOf('=');
            fParameters.put(arg.substring(0, eq), arg.substring(eq + 1));
        }
        fApplet.setStub(new Stub());
        fApplet.init();
        add(fApplet);
        setSize(400, 300);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                fApplet.stop();
                fApplet.destroy();
            }
        });
        setVisible(true);
        fApplet.start();
    }

    public static void main(String[] args) throws Exception {
        SwingUtilities.invokeAndWait(() -> new AppletHost(args));
    }

    private class Stub implements AppletStub, AppletContext {
        /**
         * A browser marks an applet active just before start() and inactive just before stop(),
         * but this stub always returns true, even after stop() has run.
         */
        public boolean isActive() { return true; }
        public URL getDocumentBase() { return getCodeBase(); }
        public URL getCodeBase() {
            try {
                return new URL("http://" + fParameters.getOrDefault("Server", "127.0.0.1") + "/");
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        /**
         * The Applet documentation makes parameter names case-insensitive, but this map lookup
         * matches names exactly, and a name missing from the arguments gives null.
         */
        public String getParameter(String name) { return fParameters.get(name); }
        public AppletContext getAppletContext() { return this; }
        public void appletResize(int width, int height) { }

        public AudioClip getAudioClip(URL url) { return null; }
        public Image getImage(URL url) { return null; }
        public Applet getApplet(String name) { return null; }
        public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singleton((Applet)fApplet)); }
        public void showDocument(URL url) { }
        public void showDocument(URL url, String target) { }
        public void showStatus(String status) { }
        public void setStream(String key, InputStream stream) { }
        public InputStream getStream(String key) { return null; }
        public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
    }
}
