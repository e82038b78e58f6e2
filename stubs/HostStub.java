package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for the embedded host device that the app talks to; it is not the device's own code.
 * Loopback only: UDP on 127.0.0.1:9203 (and on the TCP address, so that a host found over TCP
 * answers too), replies to the sender's port 9204, live log to the sender's port 9205, and TCP
 * on TCP_ADDRESS:9000, which answers each connection with its name.
 * <p>
 * Run: java stubs/HostStub.java [NAME [TCP_ADDRESS [PROJECT...]]]
 * The registration check always refuses (register_code,0): it stands in for a licence check.
 */
public class HostStub {
    public static final String VERSION = "1.0";
    private final String name;
    private final List<String> projects;
    private final List<DatagramSocket> udpSockets = new ArrayList<>();
    private final ServerSocket tcpSocket;
    private volatile InetAddress liveLogTo = null;

    public HostStub(String name, String tcpAddress, List<String> projects) throws IOException {
        this.name = name;
        this.projects = new ArrayList<>(projects);
        for (String address : new String[]{"127.0.0.1", tcpAddress}) {
            DatagramSocket socket = new DatagramSocket(new InetSocketAddress(address, 9203));
            udpSockets.add(socket);
            new Thread(() -> serveUdp(socket)).start();
        }
        tcpSocket = new ServerSocket();
        tcpSocket.bind(new InetSocketAddress(tcpAddress, 9000));
        new Thread(this::serveTcp).start();
    }

    public static void main(String[] args) throws IOException {
        String name = args.length > 0 ? args[0] : "EmbeddedHost";
        String tcpAddress = args.length > 1 ? args[1] : "127.0.0.5";
        List<String> projects = args.length > 2 ? Arrays.asList(args).subList(2, args.length)
                : Arrays.asList("project1", "project2", "project3");
        new HostStub(name, tcpAddress, projects);
        System.out.println("host stand-in " + name + ": UDP 127.0.0.1:9203, TCP " + tcpAddress + ":9000, projects " + projects);
    }

    public void close() throws IOException {
        for (DatagramSocket socket : udpSockets) socket.close();
        tcpSocket.close();
    }

    private void serveUdp(DatagramSocket socket) {
        byte[] buf = new byte[1024];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            String msg = new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8);
            InetAddress from = packet.getAddress();
            if (msg.equals("get_live_log")) liveLogTo = from;
            liveLog(socket, "receive_=" + msg);
            if (msg.equals("live_log_closed_cmd")) liveLogTo = null;
            for (String reply : answer(msg)) {
                long start = System.currentTimeMillis();
                String result = reply.contains("failed") ? "失败" : "成功";
                try {
                    send(socket, reply, from, 9204);
                } catch (IOException e) {
                    result = "失败";
                }
                liveLog(socket, logLine(from, 9204, reply, 2, result, System.currentTimeMillis() - start, msg));
            }
        }
    }

    /** The device's replies to one command; the state it keeps is its project list. */
    public synchronized List<String> answer(String msg) {
        String[] parts = msg.split(",", 2);
        String arg = parts.length > 1 ? parts[1] : null;
        switch (parts[0]) {
            case "rs_get_host":
                return List.of("rs_host_info," + name);
            case "rs_get_host_time":
                return List.of("rs_host_time," + System.currentTimeMillis(), "rs_ver_" + VERSION);
            case "rs_host_project":
                if (arg == null) return List.of(withProjects("rs_host_project"));
                projects.remove(arg);
                return List.of();
            case "rs_backup":
                if ("get_projects".equals(arg)) return List.of(withProjects("rs_backup"));
                if (arg != null && arg.startsWith("download,")) {
                    return List.of("rs_backup,progress_50", "rs_backup,progress_100", "rs_backup," + arg.substring(9) + " successful");
                }
                if (projects.contains(arg)) return List.of("rs_backup,progress_50", "rs_backup,progress_100", "rs_backup,上传成功 successful");
                return List.of("rs_backup,no project " + arg + " failed");
            case "register_code":
                return List.of("register_code,0");
            default:
                return List.of();
        }
    }

    private String withProjects(String command) {
        return projects.isEmpty() ? command : command + "," + String.join(",", projects);
    }

    private void serveTcp() {
        while (!tcpSocket.isClosed()) {
            try (Socket client = tcpSocket.accept(); OutputStream out = client.getOutputStream()) {
                String reply = "rs_host_info," + name;
                out.write(reply.getBytes(StandardCharsets.UTF_8));
                liveLog(udpSockets.get(0), logLine(client.getInetAddress(), client.getPort(), reply, 1, "成功", 0, "connect"));
            } catch (IOException e) {
                if (tcpSocket.isClosed()) return;
            }
        }
    }

    private String logLine(InetAddress ip, int port, String msg, int type, String result, long span, String mark) {
        return String.format("{\"date\":\"%s\",\"ip\":\"%s\",\"port\":%d,\"msg\":\"%s\",\"type\":%d,\"result\":\"%s\",\"host\":\"%s\",\"span\":%d,\"mark\":\"%s\"}",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), ip.getHostAddress(), port, escape(msg),
                type, result, escape(name), span, escape(mark));
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private void liveLog(DatagramSocket socket, String line) {
        InetAddress to = liveLogTo;
        if (to == null) return;
        try {
            send(socket, line, to, 9205);
        } catch (IOException ignored) {
            // nobody listens on 9205 any more
        }
    }

    private static void send(DatagramSocket socket, String msg, InetAddress to, int port) throws IOException {
        byte[] data = msg.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(data, data.length, to, port));
    }
}
