/*
 * For each listed bean class, compares its own BeanInfo class, found by adding "BeanInfo" to the
 * name, with what Introspector reports for the bean, and checks that it supplies colour icons of
 * 16 and 32 pixels.
 */
package org.quarolio.MsgConnect;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import javax.swing.ImageIcon;
import org.junit.jupiter.api.Test;

class BeanInfoTest {
    static final String[] BEANS = {"MCBase.MCMessenger", "MCBase.MCQueue", "MCBase.MCRouter",
        "MCBase.MCDirectTransport", "MCSocket.MCSocketTransport", "MCHttpSocket.MCHttpTransport",
        "MCCompression.MCZLibCompression", "MCEncryption.MCAESEncryption", "MCSealing.MCCRC32Sealing",
        "MCSealing.MCAdlerSealing", "MCSealing.MCMD5Sealing", "MCDataTree.MCDataTree"};

    @Test
    void everyBeanInfoResolvesPropertiesAndColourIcons() throws Exception {
        for (String name : BEANS) {
            Class<?> bean = Class.forName("org.quarolio.MsgConnect." + name);
            // Introspector uses the class named bean plus BeanInfo by convention, so info merges
            // it with reflection, while own is that class alone.
            BeanInfo info = Introspector.getBeanInfo(bean);
            BeanInfo own = (BeanInfo) Class.forName(bean.getName() + "BeanInfo").getDeclaredConstructor().newInstance();
            // null here means a descriptor named a getter or setter the bean lacks
            PropertyDescriptor[] listed = own.getPropertyDescriptors();
            assertNotNull(listed, name);
            for (PropertyDescriptor p : listed) {
                PropertyDescriptor found = null;
                for (PropertyDescriptor q : info.getPropertyDescriptors())
                    if (q.getName().equals(p.getName())) found = q;
                assertNotNull(found, name + "." + p.getName());
                assertNotNull(found.getReadMethod(), name + "." + p.getName());
                // assertEquals also passes when both are null, so a property listed as read-only
                // must stay read-only.
                assertEquals(p.getWriteMethod(), found.getWriteMethod(), name + "." + p.getName());
            }
            for (int[] kind : new int[][] {{BeanInfo.ICON_COLOR_16x16, 16}, {BeanInfo.ICON_COLOR_32x32, 32}}) {
                Image icon = info.getIcon(kind[0]);
                assertNotNull(icon, name + " icon " + kind[1]);
                // ImageIcon waits for the image to load, so the size checked is real and not -1
                // for an image still loading.
                assertEquals(kind[1], new ImageIcon(icon).getIconWidth(), name);
                assertEquals(kind[1], new ImageIcon(icon).getIconHeight(), name);
            }
        }
    }
}
