/*
 * Relays DNS queries from local network clients to a fixed upstream resolver over both UDP and
 * TCP, on port 5354 of the network's gateway address. Two listener threads started by start() drop
 * traffic whose source LocalNetwork does not report as a client and hand each query to a shared
 * bounded worker pool. Workers call exchange, which may update Session's station tracking, then
 * the static forward, which queries upstream, checks the reply against the query, journals it and
 * records the domain status in Session. close() sets the closed flag before closing the sockets,
 * so the resulting receive and accept failures end the loops without being logged.
 */
package dev.alice.bridge;

import android.content.Context;
import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class DnsProxy implements AutoCloseable {
    private final Context context;
    private final LocalNetwork network;
    private final InetAddress upstream;
    private final DatagramSocket udp;
    private final ServerSocket tcp;
    private final String gateway;
    /**
     * Up to 16 threads and 64 queued tasks; once both are full, AbortPolicy makes execute throw
     * RejectedExecutionException, which the listeners log instead of blocking their receive loop.
     */
    private final ThreadPoolExecutor workers = new ThreadPoolExecutor(4, 16, 30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(64), new ThreadPoolExecutor.AbortPolicy());
    /**
     * Volatile because close() writes it on one thread while the listener threads and every TCP
     * worker poll it.
     */
    private volatile boolean closed;

    public DnsProxy(Context context, LocalNetwork network, String upstream) throws IOException {
        this.context = context;
        this.network = network;
        this.gateway = network.gateway();
        this.upstream = InetAddress.getByName(upstream);
        InetAddress address = InetAddress.getByName(gateway);
        udp = new DatagramSocket(null);
        tcp = new ServerSocket();
        // If either bind fails, both sockets are closed before rethrowing, since no object is
        // returned that could close them later.
        try {
            udp.bind(new InetSocketAddress(address, 5354));
            tcp.bind(new InetSocketAddress(address, 5354));
        } catch (IOException e) {
            udp.close();
            tcp.close();
            throw e;
        }
    }

    public void start() {
        new Thread(() -> {
            while (!closed) {
                try {
                    // A fresh buffer and packet per datagram are required: the worker still uses
                    // packet for its reply address, and a reused one would be overwritten by the
                    // next receive.
                    DatagramPacket packet = new DatagramPacket(new byte[65_535], 65_535);
                    udp.receive(packet);
                    String source = packet.getAddress().getHostAddress();
                    if (!network.client(source)) continue;
                    // Copies only the received length, e.g. a 40-byte query gives a 40-byte array
                    // rather than 65,535 bytes.
                    byte[] query = Arrays.copyOf(packet.getData(), packet.getLength());
                    try {
                        workers.execute(() -> {
                            try {
                                byte[] answer = exchange(query, false, source);
                                // The reply leaves through the listening socket to the sender's
                                // address and port taken from the original packet.
                                udp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                            } catch (IOException e) {
                                error(e);
                            }
                        });
                    } catch (RejectedExecutionException e) {
                        error(new IOException("Очередь DNS заполнена"));
                    }
                } catch (IOException e) {
                    // After close(), receive fails on the closed socket; the flag keeps that
                    // expected failure out of the log, and either way the loop ends.
                    if (!closed) error(e);
                    break;
                }
            }
        }, "dns-udp").start();
        new Thread(() -> {
            while (!closed) {
                try {
                    Socket client = tcp.accept();
                    String source = client.getInetAddress().getHostAddress();
                    if (!network.client(source)) {
                        client.close();
                        continue;
                    }
                    try {
                        workers.execute(() -> {
                            // try (client) closes the accepted socket when the worker finishes,
                            // whether on EOF, timeout or another I/O error.
                            try (client) {
                                // A client idle for 5 seconds between frames gets a
                                // SocketTimeoutException, which ends the connection and is logged
                                // as an error.
                                client.setSoTimeout(5_000);
                                while (!closed) {
                                    byte[] query;
                                    try {
                                        query = DnsWire.readFrame(client.getInputStream());
                                    } catch (EOFException e) {
                                        break;
                                    }
                                    DnsWire.writeFrame(client.getOutputStream(), exchange(query, true, source));
                                }
                            } catch (IOException e) {
                                if (!closed) error(e);
                            }
                        });
                    } catch (RejectedExecutionException e) {
                        // A rejected connection is closed here because no worker will ever own it.
                        client.close();
                        error(new IOException("Очередь DNS заполнена"));
                    }
                } catch (IOException e) {
                    if (!closed) error(e);
                    break;
                }
            }
        }, "dns-tcp").start();
    }

    /**
     * The tracker is fed the current time in milliseconds under the Session class lock, the same
     * lock forward holds while updating Session.domains.
     */
    private byte[] exchange(byte[] query, boolean stream, String client) throws IOException {
        DnsWire.Question question = DnsWire.question(query);
        synchronized (Session.class) {
            if (Session.flowActive) {
                Session.followStation(context, Session.tracker.observe(client, System.nanoTime() / 1_000_000));
            }
        }
        return forward(context, upstream, query, question, stream, client);
    }

    /** Asks upstream on port 53 for the client and journals the query (TunRelay's DNS too). */
    static byte[] forward(Context context, InetAddress upstream, byte[] query, DnsWire.Question question,
            boolean stream, String client) {
        // I/O failures during the exchange or the checks below replace the answer with a SERVFAIL
        // built from the query, so callers get bytes to send instead of an exception.
        long started = System.nanoTime();
        byte[] answer;
        String status;
        String answers = "";
        try {
            if (stream) {
                try (Socket socket = new Socket()) {
                    // Connect and read each time out after 4 seconds; a timeout is an IOException
                    // and so becomes SERVFAIL.
                    socket.connect(new InetSocketAddress(upstream, 53), 4_000);
                    socket.setSoTimeout(4_000);
                    DnsWire.writeFrame(socket.getOutputStream(), query);
                    answer = DnsWire.readFrame(socket.getInputStream());
                }
            } else {
                try (DatagramSocket socket = new DatagramSocket()) {
                    socket.connect(upstream, 53);
                    socket.setSoTimeout(4_000);
                    socket.send(new DatagramPacket(query, query.length));
                    DatagramPacket packet = new DatagramPacket(new byte[65_535], 65_535);
                    socket.receive(packet);
                    answer = Arrays.copyOf(packet.getData(), packet.getLength());
                }
            }
            // Rejects a reply shorter than the 12-byte DNS header or whose first two bytes, the
            // transaction ID, differ from the query's.
            if (answer.length < 12 || answer[0] != query[0] || answer[1] != query[1]) throw new IOException("DNS ID ответа не совпал");
            // The question is parsed from a copy with the QR flag (top bit of the third byte)
            // cleared; the answer returned to the client keeps its original flags.
            byte[] flags = answer.clone();
            flags[2] &= 0x7f;
            DnsWire.Question actual = DnsWire.question(flags);
            if (!actual.name().equals(question.name()) || actual.type() != question.type()) throw new IOException("DNS question ответа не совпал");
            status = DnsWire.status(answer);
            // Resolved IPv4 addresses are added to the journal only for type 1 (A) questions.
            if (question.type() == 1) answers = " · ответ DNS: " + DnsWire.ipv4Answers(answer);
        } catch (IOException e) {
            answer = DnsWire.servfail(query, question);
            status = "SERVFAIL · " + e.getMessage();
        }
        long elapsed = (System.nanoTime() - started) / 1_000_000;
        Session.log(context, "DNS", client, question.name() + " · " + type(question.type())
                + " → " + upstream.getHostAddress() + " · " + (stream ? "TCP" : "UDP")
                + " · " + elapsed + " мс" + answers, status);
        synchronized (Session.class) {
            Session.domains.put(question.name(), status);
            // Keeps at most 100 entries: when an insert brings the size to 101, the key the map's
            // iterator yields first is removed; a repeated name only replaces its status.
            if (Session.domains.size() > 100) Session.domains.remove(Session.domains.keySet().iterator().next());
        }
        return answer;
    }

    private static String type(int value) {
        // Maps 1 to "A" and 28 to "AAAA"; any other code, e.g. 16, becomes "TYPE16".
        return value == 1 ? "A" : value == 28 ? "AAAA" : "TYPE" + value;
    }

    private void error(IOException e) {
        if (!closed) Session.log(context, "ERROR", "DNS", e.getMessage(), "Ошибка");
    }

    @Override
    public void close() {
        closed = true;
        udp.close();
        try { tcp.close(); } catch (IOException e) { Log.w("AliceBridge", "DNS TCP close", e); }
        // shutdownNow interrupts running workers and drops queued queries, which then get no
        // reply.
        workers.shutdownNow();
    }
}
