package org.quarolio.MsgConnect.MCBase;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class MCDirectTransportTest {

    @Test
    public void sendMessageReturnsTheHandlersResult() throws Exception {
        MCMessenger client = new MCMessenger();
        MCMessenger server = new MCMessenger();
        MCDirectTransport clientTransport = new MCDirectTransport();
        MCDirectTransport serverTransport = new MCDirectTransport();
        clientTransport.setMessenger(client);
        serverTransport.setMessenger(server);
        MCQueue queue = new MCQueue("Q");
        queue.setMessenger(server);
        MCMessageHandler handler = queue.getHandlers().add();
        handler.setMsgCodeLow(1);
        handler.setMsgCodeHigh(1);
        handler.addMessageListener(e -> {
            e.getMessage().setResult(e.getMessage().getParam1() * 2);
            return true;
        });
        Thread pump = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    server.waitMessageEx(50);
                    server.dispatchMessages();
                }
            }
            catch (Exception e) {
            }
        });
        pump.start();
        try {
            int result = client.sendMessage("LOCAL:" + serverTransport.getTransportID() + "|Q",
                MCMessenger.createMessageSimple(1, 21, 0), null);
            assertEquals(42, result);
        }
        finally {
            pump.interrupt();
            pump.join(5000);
            client.destroy();
            server.destroy();
        }
    }
}
