/*
 * Binds UDP port 9205 and reads datagrams until close() is called, routing each one by its
 * content. Text containing "receive_=" goes to LogActivity2 as received data. Anything else goes
 * to LogActivity2 as sent data, and to LogActivity for JSON decoding.
 */
package com.draroro.embeddedwebview;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * Thread that receives live log lines on UDP 9205 and forwards them to LogActivity2, and the JSON
 * lines to LogActivity, while that screen exists.
 */
public class LiveLogUDPServer extends Thread{

    private final static String TAG = "LiveLogUDPServer";

    private static final int UDP_PORT = 9205;

    private boolean isStop;

    private DatagramSocket socket = null;

    @Override
    public void run() {
        runServer();
    }


    //UDP服务器
    protected void runServer() {
        try {
            Log.d(TAG, String.format("准备开启UDP服务器%s....", UDP_PORT));
            socket = new DatagramSocket(UDP_PORT);
            Log.d(TAG, String.format("UDP服务器%s开启成功....", UDP_PORT));
            // One 1024-byte buffer is reused for every datagram, so longer datagrams are
            // truncated.
            byte[] buffer = new byte[1024];
            DatagramPacket incomingPacket = new DatagramPacket(buffer, buffer.length);

            while (!isStop) {
                socket.receive(incomingPacket);
                String fromIP = incomingPacket.getAddress().getHostAddress();
                int fromPort = incomingPacket.getPort();
                String recvData = new String(buffer, 0, incomingPacket.getLength()); //发送过来的字符串
                Log.d(TAG, String.format("UDP服务器%s收到来自%s的消息:%s ", fromPort, fromIP, recvData));

                // E.g. "receive_=AB01" splits into ["receive", "AB01"] and only "AB01" is
                // forwarded; a text with more than one "_=" is dropped.
                if(recvData.contains("receive_=") && LogActivity2.logActivity2 != null){
                    String[] split = recvData.split("_=");
                    if(split.length == 2) LogActivity2.logActivity2.addReceiveData(split[1]);
                } else {
                    if(LogActivity2.logActivity2 != null) LogActivity2.logActivity2.addSendData(recvData);
                    // The contains check only matters when LogActivity2 is absent, so receive
                    // lines are never decoded as JSON.
                    if(LogActivity.logActivity != null && !recvData.contains("receive_=")) LogActivity.logActivity.decodeJSON(recvData);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (socket != null) socket.close();
        }
    }


    /**
     * Closing the socket unblocks a pending receive with an exception, which ends the loop even if
     * no further datagram arrives.
     */
    public void close() {
        isStop = true;
        if(socket != null && !socket.isClosed()) {
            socket.close();
        }
    }

}
