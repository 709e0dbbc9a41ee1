// Stand-in for the push websocket that AwsWebsocket and AliyunWebsocket read: each device connects with its udid and gid, and chain-room messages are pushed to the room's other members.
package stub;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Run with {@code java stubs/server/stub/WebSocketPushStub.java [port]} (default 8090, as the config asset's websocketUrl)
 * from the repo root, or in-process with {@code WebSocketPushStub.start(port)} and {@code stop()}. The websocket handshake
 * and frames are written by hand (RFC 6455). A device names itself by the query of its url (AwsWebsocket:
 * {@code ?udid=..&gid=..}) or by a register request frame (AliyunWebsocket's {@code /connect} with a json body
 * {"udid", "gid"}); request frames carrying a "seq" are answered with the same seq. {@link #chainMessage} is what the
 * server stand-in calls when a chain message is stored, once its chainHook is set to it (StartHost does).
 */
public class WebSocketPushStub {
    private final ServerSocket server;
    private final Thread accept;
    private final List<Device> devices = new CopyOnWriteArrayList<>();

    private WebSocketPushStub(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("localhost"));
        accept = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    Thread t = new Thread(() -> serve(socket), "WebSocketPushStub device");
                    t.setDaemon(true);
                    t.start();
                }
            } catch (IOException closed) {
                // stopped
            }
        }, "WebSocketPushStub accept");
        accept.setDaemon(true);
        accept.start();
    }

    public static WebSocketPushStub start(int port) throws IOException {
        return new WebSocketPushStub(port);
    }

    public void stop() {
        try {
            server.close();
            accept.join(1000); // the port is free once the accepting thread has left
        } catch (IOException | InterruptedException ignored) {
        }
        for (Device d : devices)
            d.close();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public static void main(String[] args) throws IOException {
        WebSocketPushStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("WebSocketPushStub listening on ws://localhost:" + stub.getPort() + "/");
    }

    /** Sends the text to every connected device whose udid and gid (as a map) the filter accepts; answers how many. */
    public int push(Predicate<Map<String, String>> to, String text) {
        int sent = 0;
        for (Device d : devices)
            if (to.test(d.params) && d.send(0x1, text.getBytes(StandardCharsets.UTF_8)))
                sent++;
        return sent;
    }

    /**
     * A chain message that the server stand-in stored for a send... action: its "message" (the app's EosHotNewsBean json,
     * or plain text as its description) goes, with the message id, sender, gk and time filled in where missing, to the
     * members of its room (group or bot), its target and receivers, less the sender. Devices are matched to accounts
     * through the server's sessions ("gid:N" or "udid:X" to user id).
     */
    @SuppressWarnings("unchecked")
    public void chainMessage(String action, Map<String, Object> message, Map<String, Object> room, Map<String, Long> sessions) {
        if (!action.toLowerCase().startsWith("send"))
            return;
        String sender = String.valueOf(message.containsKey("account") ? message.get("account") : message.get("sender"));
        Set<String> to = new HashSet<>();
        if (room != null && room.get("members") instanceof List)
            for (Map<String, Object> m : (List<Map<String, Object>>) room.get("members"))
                to.add(String.valueOf(m.get("account")));
        for (String k : new String[]{"target", "receivers"})
            if (message.get(k) != null)
                to.addAll(Arrays.asList(String.valueOf(message.get(k)).split("\\s*,\\s*")));
        to.remove(sender);
        String text = String.valueOf(message.get("message")).trim();
        if (!text.startsWith("{"))
            text = "{\"description\":\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"}";
        Object gk = message.containsKey("gk") ? message.get("gk") : message.get("botId");
        text = withField(text, "id", "\"" + message.get("id") + "\"");
        text = withField(text, "account_id", sender.matches("\\d+") ? sender : null);
        text = withField(text, "gk", gk == null ? null : "\"" + gk + "\"");
        String bean = withField(text, "create_time", String.valueOf(System.currentTimeMillis() / 1000));
        push(device -> {
            Long user = sessions.get("gid:" + device.get("gid"));
            return to.contains(String.valueOf(user != null ? user : sessions.get("udid:" + device.get("udid"))));
        }, bean);
    }

    private static String withField(String json, String key, String value) {
        if (value == null || Pattern.compile("\"" + key + "\"\\s*:").matcher(json).find())
            return json;
        return "{\"" + key + "\":" + value + (json.matches("\\{\\s*}") ? "}" : "," + json.substring(json.indexOf('{') + 1));
    }

    private void serve(Socket socket) {
        Device device = null;
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n"))
                head.write(in.readUnsignedByte());
            String request = head.toString("ISO-8859-1");
            Matcher key = Pattern.compile("(?im)^Sec-WebSocket-Key:\\s*(\\S+)").matcher(request);
            OutputStream out = socket.getOutputStream();
            if (!key.find()) {
                out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest((key.group(1) + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11")
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                    + Base64.getEncoder().encodeToString(sha1) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            device = new Device(socket, out);
            String path = request.substring(request.indexOf(' ') + 1, request.indexOf(" HTTP/"));
            if (path.contains("?"))
                for (String pair : path.substring(path.indexOf('?') + 1).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0)
                        device.params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            devices.add(device);
            while (true) {
                int b0 = in.readUnsignedByte(), b1 = in.readUnsignedByte(), opcode = b0 & 0x0f;
                long length = b1 & 0x7f;
                if (length == 126)
                    length = in.readUnsignedShort();
                else if (length == 127)
                    length = in.readLong();
                byte[] mask = new byte[4], payload = new byte[(int) length];
                if ((b1 & 0x80) != 0)
                    in.readFully(mask);
                in.readFully(payload);
                for (int i = 0; i < payload.length; i++)
                    payload[i] ^= mask[i % 4];
                if (opcode == 0x8) {
                    device.send(0x8, payload);
                    break;
                } else if (opcode == 0x9) {
                    device.send(0xA, payload);
                } else if (opcode == 0x1) {
                    request(device, new String(payload, StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            // the device went away
        } finally {
            if (device != null)
                devices.remove(device);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** A request frame of the Aliyun client: {"seq", "path", "body"}; /connect registers the device by its udid and gid. */
    private static void request(Device device, String frame) {
        Matcher seq = Pattern.compile("\"seq\"\\s*:\\s*(\\d+)").matcher(frame);
        if (!seq.find())
            return;
        String plain = frame.replace("\\\"", "\""), body = "{}";
        if (Pattern.compile("\"path\"\\s*:\\s*\"(\\\\)?/connect\"").matcher(frame).find()) { // org.json writes "/" as "\/"
            Matcher udid = Pattern.compile("\"udid\"\\s*:\\s*\"([^\"]*)\"").matcher(plain);
            Matcher gid = Pattern.compile("\"gid\"\\s*:\\s*(\\d+)").matcher(plain);
            if (udid.find())
                device.params.put("udid", udid.group(1));
            if (gid.find())
                device.params.put("gid", gid.group(1));
            body = "{\"device_id\":\"" + device.params.get("udid") + "\"}";
        }
        device.send(0x1, ("{\"seq\":" + seq.group(1) + ",\"status\":200,\"message\":\"OK\",\"isBase64\":0,\"body\":\""
                + body.replace("\"", "\\\"") + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    private static class Device {
        final Socket socket;
        final OutputStream out;
        final Map<String, String> params = new HashMap<>();

        Device(Socket socket, OutputStream out) {
            this.socket = socket;
            this.out = out;
        }

        synchronized boolean send(int opcode, byte[] payload) {
            try {
                out.write(0x80 | opcode);
                if (payload.length < 126) {
                    out.write(payload.length);
                } else if (payload.length < 65536) {
                    out.write(126);
                    out.write(payload.length >> 8);
                    out.write(payload.length & 0xff);
                } else {
                    out.write(127);
                    for (int i = 7; i >= 0; i--)
                        out.write((int) ((long) payload.length >> (8 * i)) & 0xff);
                }
                out.write(payload);
                out.flush();
                return true;
            } catch (IOException e) {
                close();
                return false;
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
