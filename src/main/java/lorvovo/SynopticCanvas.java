/*
 * A Swing panel that shows a double-buffered image and forwards user input to its owning Applet1
 * instance. The mouse, key and motion listeners are registered only when the instance's matching
 * flags are set, and each handler returns early while bSendEventsEnabled is false. Mouse positions
 * are packed into one int, with x in the low 16 bits and y shifted left by 16. On a resize, the
 * buffer is rebuilt with a wait message and a timer is restarted, so the new size is sent only
 * after resizing pauses. paintComponent draws the buffer, or the message when there is no buffer,
 * and dims the whole panel with translucent grey while in error.
 */
package lorvovo;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JPanel;
import javax.swing.Timer;

public class SynopticCanvas  extends JPanel implements MouseListener, KeyListener, ComponentListener, MouseMotionListener
{
    private int xCursorPos, yCursorPos;
    /**
     * Cached panel size. The buffer is created only when both values are positive.
     */
    private int nWidth = 0, nHeight = 0;     

    private Applet1 instance;
    public Image ImageDoubleBuffer;
    
    public boolean bResizing = false;
    
    /**
     * Starts true, so the grey overlay is drawn until setPaintInError(false) is called.
     */
    private boolean bInError = true;
    
    private Timer TimerSizeChanged;
    /**
     * Milliseconds of quiet after the last resize before the size is sent. For example, resizes at
     * 0 ms and 200 ms send a single size at 450 ms.
     */
    private int SizeChangedEventDelay = 250;

    /**
     * The Swing Timer repeats by default. While sending is disabled, this returns without stopping
     * the timer, so it fires again after each delay until sending is enabled, then stops itself.
     */
    class TimerSendSizeAction implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            if (!instance.bSendEventsEnabled)
                return;
            bResizing = false;
            TimerSizeChanged.stop();

            nWidth = getWidth(); nHeight = getHeight();
            instance.SendSizeChanged(nWidth, nHeight);
        } 
    } 

    public SynopticCanvas(Applet1 Instance)
    { 
      super();
      instance = Instance;
      nWidth = getWidth();
      nHeight = getHeight();
            
      if (instance.MouseClicks)
        addMouseListener(this);
     
      if (instance.KeyEvents)
        addKeyListener(this);
          
      addComponentListener(this);
      if (instance.MouseMotion)
          addMouseMotionListener(this);
      
      TimerSizeChanged = new Timer(SizeChangedEventDelay, new TimerSendSizeAction());
      
      // If the panel has no size yet, the buffer stays null and paintComponent draws the message
      // directly.
      if (nWidth > 0 && nHeight > 0) {
          ImageDoubleBuffer = createImage(nWidth, nHeight);    
          Graphics g = ImageDoubleBuffer.getGraphics();
          g.drawString("Please, wait while the server sends the data...", 0, g.getFontMetrics().getAscent());
          g.dispose();
      }
    }    
    
    public void setPaintInError(boolean bSet) {
      // XOR is true only when the new flag differs from the current one, so an unchanged value
      // skips the repaint.
      if (bSet ^ bInError) // different
      {
        bInError = bSet;
        repaint();
      }
    }
      
    public void clearImage() {
      if (nWidth > 0 && nHeight > 0)
      {
          // Replaces the buffer with a blank image of the cached size, and does nothing while
          // either dimension is zero.
          ImageDoubleBuffer = createImage(nWidth, nHeight); 
          repaint();
      }
    }
    
     @Override
      public void paintComponent(Graphics g)
      {
          if (ImageDoubleBuffer != null)
              g.drawImage(ImageDoubleBuffer, 0, 0, this);
          else
              g.drawString("Please, wait while the server sends the data...", 0, g.getFontMetrics().getAscent());
          
          if (bInError)
          {
              Graphics2D g2d = (Graphics2D)g;
            g2d.setPaint(new Color(92,92,92,128));
            g2d.fillRect(0, 0, getWidth(), getHeight());
          }
    }
     
    @Override
      public void mousePressed(MouseEvent e) {
        if (!instance.bSendEventsEnabled)
            return;
        
        // For example, (10, 3) packs to 10 | (3 << 16) = 196618.
        int nPos = e.getX() | (e.getY() << 16);
        
        // Without a motion listener no moves have been sent, so the press position is sent as a
        // move first.
        if (!instance.MouseMotion)
          instance.SendMouseMove(nPos);
        
        instance.SendMouseDown(nPos);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (!instance.bSendEventsEnabled)
            return;
        
        int nPos = e.getX() | (e.getY() << 16);
        
        if (!instance.MouseMotion)
          instance.SendMouseMove(nPos);
        
        instance.SendMouseUp(nPos);
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // Taking focus on click lets the key listener receive keyboard events.
        requestFocus();
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }

    @Override
    public void keyPressed(KeyEvent e) {
        if (!instance.bSendEventsEnabled)
            return;
        
        instance.SendKeyDown(e.getKeyCode());
    }

    @Override
    public void keyReleased(KeyEvent e) {
        if (!instance.bSendEventsEnabled)
            return;
        
        instance.SendKeyUp(e.getKeyCode());
    }

    @Override
    public void componentResized(ComponentEvent e) {
      nWidth = getWidth(); nHeight = getHeight(); 
      // Cleared first, so a zero dimension leaves no buffer of the old size.
      ImageDoubleBuffer = null;
      // Stays true until the timer callback sends the size.
      bResizing = true;

      if (nWidth > 0 && nHeight > 0) {
          ImageDoubleBuffer = createImage(nWidth, nHeight);    
          Graphics g = ImageDoubleBuffer.getGraphics();
          g.drawString("Please, wait while the server sends the data...", 0, g.getFontMetrics().getAscent());
          g.dispose();
      }
      
      // restart the timer - when it fires, the new size is sent
      TimerSizeChanged.restart();
         
      repaint();
    }

    @Override
    public void componentMoved(ComponentEvent e) {}
    @Override
    public void componentShown(ComponentEvent e) 
    { 
    }
    @Override
    public void componentHidden(ComponentEvent e) {}

    @Override
    public void mouseDragged(MouseEvent e) {
        if (!instance.bSendEventsEnabled)
            return;
        
        int nPos = e.getX() | (e.getY() << 16);
        
        instance.SendMouseMove(nPos);
        e.consume();
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        if (!instance.bSendEventsEnabled)
            return;
        
        int nPos = e.getX() | (e.getY() << 16);
        
        instance.SendMouseMove(nPos);
    }
}
