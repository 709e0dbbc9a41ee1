package com.garmeren.android.irc.socket;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A small IRC client over one socket. connect() blocks until the server has registered the nick
 * (reply 004), then a reader thread hands every line to handleLine, which calls the on* hooks.
 * The hooks do nothing here; subclasses override them.
 */
public class IRCClient {
    private static final int DEFAULT_PORT = 6667;

    private Socket socket;
    private BufferedReader reader;
    private BufferedWriter writer;
    private Thread inputThread;

    private String name = "guest";
    private String nick = name;
    private String login = "guest";
    private String version = "IRCClient";
    private String finger = "";
    private String encoding = "UTF-8";
    private boolean useSSL;
    private boolean autoNickChange;
    private List<String> aliases = new ArrayList<String>();

    public void connect(String host) {
        try {
            connect(host, DEFAULT_PORT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void connect(String host, int port) throws IOException, NickAlreadyInUseException {
        if (isConnected())
            throw new IOException("Already connected to " + socket.getInetAddress());
        socket = useSSL ? SSLSocketFactory.getDefault().createSocket(host, port) : new Socket(host, port);
        if (useSSL && !HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ((SSLSocket) socket).getSession())) {
            closeSocket();
            throw new IOException("The server certificate does not match " + host);
        }
        reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), encoding));
        writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), encoding));

        nick = name;
        sendRawLine("NICK " + nick);
        sendRawLine("USER " + login + " 8 * :" + version);

        // Reads until the server confirms the registration. A taken nick is replaced by the next
        // alias, then by the name with a growing number.
        int tries = 0;
        String line;
        while (true) {
            try {
                line = reader.readLine();
            } catch (IOException e) {
                closeSocket();
                throw e;
            }
            if (line == null) {
                closeSocket();
                throw new IOException("The server closed the connection before registration");
            }
            handleLine(line);
            String[] parts = line.split(" ");
            String code = parts.length > 1 ? parts[1] : "";
            if (code.equals("004")) {
                break;
            } else if (code.equals("433")) {
                if (!autoNickChange) {
                    closeSocket();
                    throw new NickAlreadyInUseException(line);
                }
                nick = tries < aliases.size() ? aliases.get(tries) : name + (tries - aliases.size() + 1);
                tries++;
                sendRawLine("NICK " + nick);
            } else if (code.matches("[45]\\d\\d")) {
                closeSocket();
                throw new IOException("Could not log into the IRC server: " + line);
            }
        }

        final BufferedReader in = reader;
        final Socket own = socket;
        inputThread = new Thread() {
            @Override
            public void run() {
                try {
                    String l;
                    while ((l = in.readLine()) != null) {
                        try {
                            handleLine(l);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (socket == own) // a connect made since then keeps its own socket
                    closeSocket();
                onDisconnect();
            }
        };
        inputThread.start();
        onConnect();
    }

    /**
     * Parses one line from the server: ":prefix COMMAND target :text".
     */
    protected void handleLine(String line) throws NickAlreadyInUseException, IOException {
        if (line.startsWith("PING ")) {
            sendRawLine("PONG " + line.substring(5));
            return;
        }
        String sender = "";
        String login = "";
        String hostname = "";
        String rest = line;
        if (line.startsWith(":")) {
            int space = line.indexOf(' ');
            if (space < 0) {
                onUnknown(line);
                return;
            }
            String prefix = line.substring(1, space);
            rest = line.substring(space + 1);
            int ex = prefix.indexOf('!');
            int at = prefix.indexOf('@');
            if (ex > 0 && at > ex) {
                sender = prefix.substring(0, ex);
                login = prefix.substring(ex + 1, at);
                hostname = prefix.substring(at + 1);
            } else {
                sender = prefix;
            }
        }
        String text = null;
        int colon = rest.indexOf(" :");
        if (colon >= 0) {
            text = rest.substring(colon + 2);
            rest = rest.substring(0, colon);
        }
        String[] tokens = rest.split(" ");
        String command = tokens[0].toUpperCase();
        String target = tokens.length > 1 ? tokens[1] : text;

        if (command.matches("\\d\\d\\d")) {
            int end = line.indexOf(tokens[0]) + tokens[0].length();
            onServerResponse(Integer.parseInt(command), line.substring(Math.min(end + 1, line.length())));
        } else if (command.equals("PRIVMSG") && text != null) {
            if (text.startsWith("\u0001") && text.endsWith("\u0001") && text.length() > 1) {
                String request = text.substring(1, text.length() - 1);
                if (request.equals("VERSION")) {
                    sendRawLine("NOTICE " + sender + " :\u0001VERSION " + version + "\u0001");
                } else if (request.equals("FINGER")) {
                    sendRawLine("NOTICE " + sender + " :\u0001FINGER " + finger + "\u0001");
                } else if (request.startsWith("PING")) {
                    sendRawLine("NOTICE " + sender + " :\u0001" + request + "\u0001");
                } else {
                    onUnknown(line);
                }
            } else if (target != null && (target.startsWith("#") || target.startsWith("&"))) {
                onMessage(target, sender, login, hostname, text);
            } else {
                onPrivateMessage(sender, login, hostname, target, text);
            }
        } else if (command.equals("JOIN")) {
            onJoin(target, sender, login, hostname);
        } else if (command.equals("PART")) {
            onPart(target, sender, login, hostname);
        } else if (command.equals("NICK")) {
            if (sender.equals(nick))
                nick = target;
        } else if (command.equals("QUIT")) {
            onQuit(sender, login, hostname, text == null ? "" : text);
        } else {
            onUnknown(line);
        }
    }

    public void sendRawLine(String line) {
        BufferedWriter out = writer;
        if (out == null)
            return;
        synchronized (out) {
            try {
                out.write(line + "\r\n");
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void joinChannel(String channel) {
        sendRawLine("JOIN " + channel);
    }

    public void partChannel(String channel) {
        sendRawLine("PART " + channel);
    }

    public void sendMessage(String target, String message) {
        sendRawLine("PRIVMSG " + target + " :" + message);
    }

    public void quitServer() {
        quitServer("");
    }

    /**
     * The server then closes the socket, and the reader thread calls onDisconnect.
     */
    public void quitServer(String reason) {
        sendRawLine("QUIT :" + reason);
    }

    public boolean isConnected() {
        Socket s = socket;
        return s != null && s.isConnected() && !s.isClosed();
    }

    /**
     * Closes the socket; the reader thread then ends.
     */
    public void dispose() {
        closeSocket();
    }

    private void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        writer = null;
    }

    public String getNick() {
        return nick;
    }

    protected void setName(String name) {
        this.name = name;
        this.nick = name;
    }

    protected void setLogin(String login) {
        this.login = login;
    }

    protected void setVersion(String version) {
        this.version = version;
    }

    protected void setFinger(String finger) {
        this.finger = finger;
    }

    protected void setAutoNickChange(boolean autoNickChange) {
        this.autoNickChange = autoNickChange;
    }

    public void setAliases(List<String> aliases) {
        this.aliases = aliases;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }

    public void setEncoding(String encoding) throws UnsupportedEncodingException {
        if (!Charset.isSupported(encoding))
            throw new UnsupportedEncodingException(encoding);
        this.encoding = encoding;
    }

    public void onConnect() {
    }

    public void onRegister() {
    }

    public void onDisconnect() {
    }

    protected void onServerResponse(int code, String response) {
    }

    protected void onJoin(String channel, String sender, String login, String hostname) {
    }

    protected void onPart(String channel, String sender, String login, String hostname) {
    }

    protected void onMessage(String channel, String sender, String login, String hostname, String message) {
    }

    protected void onPrivateMessage(String sender, String login, String hostname, String target, String message) {
    }

    protected void onQuit(String sourceNick, String sourceLogin, String sourceHostname, String reason) {
    }

    protected void onUnknown(String line) {
    }
}
