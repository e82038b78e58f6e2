/*
 * Connects to one host once on its own thread and reads a single reply of up to 1024 bytes. If the
 * reply carries the host-info marker, it reports the host's name and address to FindHostActivity.
 * The constructor starts the thread, so constructing an instance is the whole call. run first
 * starts a watchdog that calls closeClient after five seconds, which bounds a stalled connect or
 * read. closeClient interrupts the watchdog when the exchange ends sooner, and it can be reached
 * from either thread.
 */
package com.draroro.embeddedwebview;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;

public class TCPClient extends Thread {
    private String ip;
    private int port;

    private OutputStream os = null;
    private InputStream is = null;
    private PrintWriter pw = null;
    private Socket socket = null;
    private static final String TAG = "TCPClient";

    /**
     * Fields are assigned before start(), since run reads them on the new thread immediately.
     */
    public TCPClient(String ip, int port) {
        setName("TCPClientThread");
        this.ip = ip;
        this.port = port;
        this.start();
    }

    @Override
    public void run() {
        Log.e(TAG, "开启TCPClient线程");
        delayCloseThread.start();
        this.connectToTCPServer();
    }

    /**
     * After 5000 ms the watchdog closes the socket, which makes a blocked read in readMsg fail and
     * end the thread. An interrupt from closeClient wakes it early, and that interrupt is
     * deliberately ignored.
     */
    private Thread delayCloseThread = new Thread(){
        @Override
        public void run() {
            try {
                sleep(5000);
                closeClient();
            } catch (InterruptedException e) {

            }
        }
    };

    private void connectToTCPServer() {
        try {
            SocketAddress address = new InetSocketAddress(ip, port);
            socket = new Socket();
            // Waits at most 2000 ms. A timeout or refusal goes to the catch, which still calls
            // closeClient.
            socket.connect(address,2000);

            Log.d(TAG, "TCPClient 成功连接到TCP服务器: " + ip + ",,,"+"port=" + socket.getPort() + "\n\n\n");

            os = socket.getOutputStream();
            is = socket.getInputStream();
            pw = new PrintWriter(os);
            readMsg();
            closeClient();
        } catch (IOException e) {
            e.printStackTrace();
            closeClient();

        }
    }

    /**
     * 读取服务器发送的消息
     */
    private void readMsg() throws IOException {
        byte[] buf = new byte[1024];

        DataInputStream in = new DataInputStream(is);
        //读取服务器端传过来的数据
        int len = in.read(buf);
        if (len != -1) {
            String str = new String(buf, 0, len, StandardCharsets.UTF_8);
            Log.d(TAG, ip+"发来消息:" + str);
            if (str.contains(UDPServer.HOST_INFO)) {
                if (FindHostActivity.activity != null) {
                    // The reply is expected to be comma-separated with the name second. For
                    // example, "rs_host_info,Box1" calls foundHost("Box1", ip); a reply with no
                    // comma reports nothing.
                    String[] split = str.split(",");
                    if(split.length>1){
                        FindHostActivity.activity.foundHost(split[1],ip);
                    }
                }
            }
        }
    }

    public void closeClient() {
        try {
            // Each resource is null-checked because closeClient can run before the connection made
            // them, from the watchdog or after a failed connect.
            if (pw != null) {
                pw.close();
                pw.checkError();
            }

            if (os != null) {
                os.close();
            }

            if (is != null) {
                is.close();
            }

            if (socket != null) {
                socket.close();
            }
            // Stops the watchdog's sleep so it does not close the client a second time. When the
            // watchdog itself is the caller, it has already finished sleeping.
            delayCloseThread.interrupt();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
