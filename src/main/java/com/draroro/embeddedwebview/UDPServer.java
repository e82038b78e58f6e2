/*
 * Listens for datagrams on UDP port 9204 on its own thread and routes each message by the marker
 * text it contains. Handlers are reached through static activity references, and most are
 * null-checked before use. The markers are tested in a fixed order and only the first match is
 * handled. close() sets the stop flag and closes the socket, which makes a blocked receive throw.
 * The loop then ends through the catch, and the finally block closes the socket.
 */
package com.draroro.embeddedwebview;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class UDPServer extends Thread {

    private static final String TAG = "UDPServer";
    private static final int UDP_PORT = 9204;
    private static final String REGISTER_CODE = "register_code";
    /**
     * Marker strings carried inside messages; they are public so TCPClient and the sending screens
     * use the same text.
     */
    public static final String HOST_INFO = "rs_host_info";
    public static final String HOST_TIME_INFO = "rs_host_time";
    public static final String HOST_PROJECT_INFO = "rs_host_project";
    public static final String BACKUP_CMD = "rs_backup";
    /**
     * Version marker; the handler below splits such messages on underscores and expects exactly
     * three parts.
     */
    public static final String HOST_VER_INFO = "rs_ver_";
    private DatagramSocket socket=null;
    private boolean isStop;

    @Override
    public void run() {
        runServer();
    }

    protected void runServer() {
        try {
            Log.d(TAG, String.format("准备开启UDP服务器%s....",UDP_PORT));
            socket = new DatagramSocket(UDP_PORT);
            Log.d(TAG, String.format("UDP服务器%s开启成功....",UDP_PORT));
            // One buffer and packet are reused for every datagram. The text is cut at getLength(),
            // so only the bytes just received are decoded, and anything beyond 1024 bytes is lost.
            byte[] buf = new byte[1024];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            while (!isStop) {
                socket.receive(packet);
                String address = packet.getAddress().getHostAddress();
                int port = packet.getPort();
                String msg = new String(buf, 0, packet.getLength());
                Log.d(TAG, String.format("UDP服务器%s收到来自%s的消息:%s ",port,address,msg));
                // Because the checks run in order, a message containing several markers goes to
                // the first branch. For example, "rs_host_info,Box1" calls foundHost("Box1",
                // sender address).
                if (msg.contains(HOST_INFO)) {
                    if (FindHostActivity.activity != null) {
                        String[] split = msg.split(",");
                        if(split.length>1){
                            FindHostActivity.activity.foundHost(split[1],address);
                        }
                    }
                } else if (msg.contains(HOST_TIME_INFO)) {
                    String[] array = msg.split(",");
                    if(array.length>1) {
                        try {
                            // The second field must parse as a long. A non-numeric value is logged
                            // and the message is dropped, without ending the loop.
                            long time = Long.valueOf(array[1]);
                            MainActivity.mainActivity.setHostTime(time);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (msg.contains(HOST_PROJECT_INFO)) {
                    String[] array = msg.split(",");
                    if(array.length>1){
                        // Passes the whole split array, with the marker still at index 0.
                        MainActivity.mainActivity.addGridData(array);
                    }
                } else if(msg.contains(BACKUP_CMD)){
                    if(UpDownloadActivity.activity != null){
                        // Backup messages are passed on unsplit; UpDownloadActivity.addData does
                        // its own parsing.
                        UpDownloadActivity.activity.addData(msg);
                    }
                } else if(msg.contains(HOST_VER_INFO)){
                    // "rs_ver_1.2" splits into ["rs", "ver", "1.2"], so the version is "1.2". Any
                    // other part count skips the message, for example when text precedes the
                    // marker.
                    String[] array = msg.split("_");
                    if(array.length != 3){
                        continue;
                    }
                    String ver = array[2];
                    MainActivity.mainActivity.setVer(ver);
                } else if (msg.contains(REGISTER_CODE)) {
                    String[] array = msg.split(",");
                    if (array.length > 1 && SendRegisterCodeActivity.sendRegisterCodeActivity != null) {
                        SendRegisterCodeActivity.sendRegisterCodeActivity.registerResult(array[1]);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (socket != null) socket.close();
        }
    }

    public void close() {
        // The flag alone cannot wake a blocked receive, so the socket is closed as well.
        isStop = true;

        if(null != socket && !socket.isClosed()){
            socket.close();
        }

        interrupt();
    }
}
