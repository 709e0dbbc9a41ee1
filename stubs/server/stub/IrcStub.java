// Stand-in for the chat (IRC) server that IMService joins: registration, channels, messages to a channel or a nick, PING and QUIT, in memory on this machine.
package stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.*;

/**
 * Run with {@code java stubs/server/stub/IrcStub.java [port]} (default 8080, the app's IRCConstants.IRC_PORT) from the repo
 * root, or in-process with {@code IrcStub.start(port)} and {@code stop()}. Speaks the lines IRCClient sends and reads:
 * NICK, USER, JOIN, PART, PRIVMSG and NOTICE to a channel or a nick, PING, QUIT; replies 001 and 004 on registration,
 * 433 for a nick in use, 401 for an unknown nick. A channel's JOIN and PART reach all its members, the sender too.
 */
public class IrcStub {
    private final ServerSocket server;
    private final Thread accept;
    private final Map<String, Client> nicks = new HashMap<>();
    private final Map<String, Set<Client>> channels = new HashMap<>();
    private final Set<Client> clients = new HashSet<>();

    private IrcStub(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("localhost"));
        accept = new Thread(() -> {
            try {
                while (true)
                    new Client(server.accept()).start();
            } catch (IOException closed) {
                // stopped
            }
        }, "IrcStub accept");
        accept.setDaemon(true);
        accept.start();
    }

    public static IrcStub start(int port) throws IOException {
        return new IrcStub(port);
    }

    public void stop() {
        try {
            server.close();
            accept.join(1000); // the port is free once the accepting thread has left
        } catch (IOException | InterruptedException ignored) {
        }
        synchronized (this) {
            for (Client c : new ArrayList<>(clients))
                c.close();
        }
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public static void main(String[] args) throws IOException {
        IrcStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("IrcStub listening on irc://localhost:" + stub.getPort() + "/");
    }

    private class Client extends Thread {
        final Socket socket;
        final Writer out;
        String nick, user;
        boolean registered;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            setDaemon(true);
            synchronized (IrcStub.this) {
                clients.add(this);
            }
        }

        @Override
        public void run() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    synchronized (IrcStub.this) {
                        if (!handle(line))
                            break;
                    }
                }
            } catch (IOException ignored) {
                // the client went away
            }
            synchronized (IrcStub.this) {
                quit("Connection closed");
            }
            close();
        }

        String prefix() {
            return ":" + nick + "!" + user + "@localhost";
        }

        void send(String line) {
            try {
                synchronized (out) {
                    out.write(line + "\r\n");
                    out.flush();
                }
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        /** One line from the client; false once it quits. */
        boolean handle(String line) {
            String text = null;
            int colon = line.indexOf(" :");
            if (colon >= 0) {
                text = line.substring(colon + 2);
                line = line.substring(0, colon);
            }
            String[] args = line.trim().split(" +");
            String command = args[0].toUpperCase(), arg = args.length > 1 ? args[1] : text;
            if (command.equals("NICK") && arg != null) {
                Client owner = nicks.get(arg.toLowerCase());
                if (owner != null && owner != this) {
                    send(":localhost 433 " + (nick == null ? "*" : nick) + " " + arg + " :Nickname is already in use");
                    return true;
                }
                if (nick != null) {
                    nicks.remove(nick.toLowerCase());
                    // A nick change is echoed only to the client itself here; an IRC server also
                    // sends it to every user who shares a channel with it.
                    if (registered)
                        send(prefix() + " NICK :" + arg);
                }
                nick = arg;
                nicks.put(nick.toLowerCase(), this);
                welcome();
            } else if (command.equals("USER") && arg != null) {
                user = arg;
                welcome();
            } else if (command.equals("PING")) {
                send(":localhost PONG localhost :" + (arg == null ? "" : arg));
            } else if (command.equals("QUIT")) {
                quit(text == null ? "" : text);
                send("ERROR :Closing link");
                return false;
            } else if (!registered) {
                send(":localhost 451 * :You have not registered");
            } else if (command.equals("JOIN") && arg != null) {
                // An IRC server follows a successful JOIN with the channel topic and the 353/366
                // names list; this stub sends only the JOIN line.
                for (String channel : arg.split(","))
                    if (channels.computeIfAbsent(channel.toLowerCase(), k -> new LinkedHashSet<>()).add(this))
                        toChannel(channel, prefix() + " JOIN :" + channel, null);
            } else if (command.equals("PART") && arg != null) {
                // A PART for a channel the client is not in is silently ignored here; an IRC
                // server replies 442, or 403 if the channel does not exist.
                for (String channel : arg.split(","))
                    if (channels.getOrDefault(channel.toLowerCase(), Collections.emptySet()).contains(this)) {
                        toChannel(channel, prefix() + " PART " + channel, null);
                        channels.get(channel.toLowerCase()).remove(this);
                    }
            } else if ((command.equals("PRIVMSG") || command.equals("NOTICE")) && arg != null && text != null) {
                String message = prefix() + " " + command + " " + arg + " :" + text;
                // A NOTICE to an unknown nick gets a 401 here, while IRC servers never send
                // automatic replies to a NOTICE.
                if (arg.startsWith("#") || arg.startsWith("&"))
                    toChannel(arg, message, this);
                else if (nicks.containsKey(arg.toLowerCase()))
                    nicks.get(arg.toLowerCase()).send(message);
                else
                    send(":localhost 401 " + nick + " " + arg + " :No such nick/channel");
            } else {
                send(":localhost 421 " + nick + " " + command + " :Unknown command");
            }
            return true;
        }

        void welcome() {
            if (registered || nick == null || user == null)
                return;
            registered = true;
            // On registration, RFC 2812 servers send 001 through 004 and then a message of the day
            // or 422; this stub sends only 001 and 004.
            send(":localhost 001 " + nick + " :Welcome to the chat, " + nick);
            send(":localhost 004 " + nick + " localhost IrcStub o o");
        }

        void toChannel(String channel, String line, Client except) {
            for (Client c : channels.getOrDefault(channel.toLowerCase(), Collections.emptySet()))
                if (c != except)
                    c.send(line);
        }

        /** Leaves every channel, telling the members who share one; idempotent. */
        void quit(String reason) {
            if (!clients.remove(this))
                return;
            Set<Client> told = new HashSet<>();
            for (Set<Client> members : channels.values())
                if (members.remove(this))
                    for (Client c : members)
                        if (told.add(c))
                            c.send(prefix() + " QUIT :" + reason);
            if (nick != null && nicks.get(nick.toLowerCase()) == this)
                nicks.remove(nick.toLowerCase());
        }
    }
}
