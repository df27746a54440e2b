/*
 * Bridges a tun stream to ordinary sockets. run reads one packet per read, and handle sorts each
 * packet by IPv4 protocol and port. DNS queries are answered on worker threads through DnsProxy.
 * Each new TCP flow gets a Flow that acknowledges the client itself, while a worker copies its
 * socket's data back. Every reply is built by reply and written through send, which serialises tun
 * output between the reader thread and the workers. Other packets are counted by description and
 * journaled once more than ten seconds have passed, and again when the tun ends.
 */
package dev.alice.bridge;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Serves the Shizuku mode's tun, the hotspot's upstream: a UDP query to port 53 goes to its
 * destination as DnsProxy forwards one, a TCP flow ends here and is relayed over an ordinary socket,
 * and other packets are journaled in groups. Answers go back into the tun as IPv4 packets.
 */
final class TunRelay {
    /**
     * MTU bounds the segments sent back; the rest are the TCP flag bits.
     */
    private static final int MTU = 1500, FIN = 0x01, SYN = 0x02, RST = 0x04, PSH = 0x08, ACK = 0x10;
    private final Context context;
    private final InputStream in;
    private final OutputStream out;
    /**
     * Concurrent, because workers remove ended flows while the reader thread looks them up.
     */
    private final Map<String, Flow> flows = new ConcurrentHashMap<>();
    /**
     * One thread per DNS query and per TCP socket reader.
     */
    private final ExecutorService workers = Executors.newCachedThreadPool();
    /**
     * Maps a description without size to its count, guarded by its own monitor.
     */
    private final Map<String, Integer> others = new LinkedHashMap<>();
    private long othersSince = System.nanoTime();

    TunRelay(Context context, InputStream in, OutputStream out) {
        this.context = context;
        this.in = in;
        this.out = out;
    }

    /** Serves the packets, one a read as a tun gives them, until the tun ends. */
    void run() throws IOException {
        byte[] packet = new byte[65_535];
        try {
            // The copy trims the packet to its length and is needed because the buffer is reused
            // while worker lambdas still hold the packet.
            for (int read; (read = in.read(packet)) > 0; ) handle(Arrays.copyOf(packet, read));
        } finally {
            // Ending each flow closes its socket; removing entries during this iteration is
            // allowed by ConcurrentHashMap.
            for (Flow flow : flows.values()) flow.end();
            workers.shutdownNow();
            journalOthers();
        }
    }

    private void handle(byte[] packet) throws IOException {
        // The header length is the low nibble times four: 0x45 gives 20.
        int ihl = (packet[0] & 0x0f) * 4;
        // Whole IPv4 packets only: a fragment is described with the rest.
        if (packet.length >= 20 && (packet[0] & 0xf0) == 0x40 && ihl >= 20 && (PacketMetadata.readU16(packet, 6) & 0x3fff) == 0) {
            // The total-length field, clamped to the bytes read, so trailing padding is excluded.
            int length = Math.min(PacketMetadata.readU16(packet, 2), packet.length);
            // Protocol 17 is UDP, and the destination port is read from the UDP header.
            if (packet[9] == 17 && ihl + 8 <= length && PacketMetadata.readU16(packet, ihl + 2) == 53) {
                byte[] query = Arrays.copyOfRange(packet, ihl + 8, length);
                try {
                    DnsWire.Question question = DnsWire.question(query);
                    // The query goes to the address the client sent it to.
                    InetAddress server = InetAddress.getByAddress(Arrays.copyOfRange(packet, 16, 20));
                    workers.execute(() -> {
                        byte[] answer = DnsProxy.forward(context, server, query, question, false, PacketMetadata.formatIpv4(packet, 12));
                        byte[] udp = new byte[8 + answer.length];
                        put16(udp, 0, 53);
                        // The answer goes back to the client's source port; the UDP length
                        // includes the 8-byte header.
                        put16(udp, 2, PacketMetadata.readU16(packet, ihl));
                        put16(udp, 4, udp.length);
                        System.arraycopy(answer, 0, udp, 8, answer.length);
                        // A failed write loses this answer; it is not retried here.
                        try { send(reply(packet, 17, udp)); } catch (IOException ignored) { }
                    });
                    return;
                } catch (IOException notAQuery) {
                    // Described with the other packets below.
                }
            } else if (packet[9] == 6 && ihl + 20 <= length && ihl + ((packet[ihl + 12] & 0xf0) >> 2) <= length) {
                tcp(packet, ihl, length);
                return;
            }
        }
        other(packet);
    }

    private void tcp(byte[] packet, int ihl, int length) throws IOException {
        // Source address and port, then destination, so each direction of a connection has its own
        // key.
        String key = PacketMetadata.formatIpv4(packet, 12) + ":" + PacketMetadata.readU16(packet, ihl) + ">" + PacketMetadata.formatIpv4(packet, 16) + ":" + PacketMetadata.readU16(packet, ihl + 2);
        int flags = packet[ihl + 13] & 0x3f, seq = i32(packet, ihl + 4);
        byte[] data = Arrays.copyOfRange(packet, ihl + ((packet[ihl + 12] & 0xf0) >> 2), length);
        Flow flow = flows.get(key);
        if (flow != null) flow.segment(flags, seq, data);
        else if ((flags & (SYN | ACK)) == SYN) open(key, packet, ihl, seq);
        // The last ACK or a RST of a flow that has ended needs nothing.
        else if (data.length > 0 || (flags & FIN) != 0) other(packet);
    }

    private void open(String key, byte[] packet, int ihl, int seq) {
        // The first 20 header bytes are kept for replies. received starts at the client's sequence
        // plus one, because the SYN uses one number.
        Flow flow = new Flow(key, Arrays.copyOf(packet, 20), PacketMetadata.readU16(packet, ihl), PacketMetadata.readU16(packet, ihl + 2), seq + 1);
        // Stored before connecting, so a repeated SYN finds the flow and is ignored while socket
        // is still null.
        flows.put(key, flow);
        workers.execute(() -> {
            try {
                Socket socket = new Socket();
                socket.connect(new InetSocketAddress(InetAddress.getByAddress(Arrays.copyOfRange(packet, 16, 20)), flow.port), 10_000);
                flow.established(socket);
                InputStream from = socket.getInputStream();
                // 40 bytes are left for the IPv4 and TCP headers: 1460 data bytes fill a 1500-byte
                // packet.
                byte[] buffer = new byte[MTU - 40];
                for (int read; (read = from.read(buffer)) > 0; ) flow.deliver(buffer, read);
                flow.finish();
            } catch (IOException e) {
                // A failed connect or read, or established throwing, resets the flow.
                flow.reset();
            }
        });
    }

    private void other(byte[] packet) {
        synchronized (others) {
            // Dropping " bytes=N" merges packets that differ only in size.
            others.merge(PacketMetadata.describe(packet, packet.length).replaceAll(" bytes=\\d+", ""), 1, Integer::sum);
            // Checked only when another packet arrives, so a quiet tun waits for run's final
            // journal.
            if (System.nanoTime() - othersSince > 10_000_000_000L) journalOthers();
        }
    }

    private void journalOthers() {
        synchronized (others) {
            if (!others.isEmpty()) {
                StringBuilder text = new StringBuilder();
                others.forEach((packet, count) -> text.append(packet).append(" × ").append(count).append('\n'));
                Session.log(context, "TUN", "Shizuku", text.toString().trim(), "Пакеты: "
                        + others.values().stream().mapToInt(Integer::intValue).sum());
                others.clear();
            }
            // The timer restarts even when nothing was journaled.
            othersSince = System.nanoTime();
        }
    }

    private void send(byte[] packet) throws IOException {
        // The reader thread, DNS workers and socket readers all write here; the lock keeps each
        // packet whole.
        synchronized (out) {
            out.write(packet);
            out.flush();
        }
    }

    /** An IPv4 packet back to the sender of request (its addresses swapped) around a UDP or TCP header and payload. */
    private static byte[] reply(byte[] request, int protocol, byte[] transport) {
        byte[] packet = new byte[20 + transport.length];
        // Version 4 with a 20-byte header, don't-fragment set and TTL 64.
        packet[0] = 0x45;
        put16(packet, 2, packet.length);
        packet[6] = 0x40;
        packet[8] = 64;
        packet[9] = (byte) protocol;
        System.arraycopy(request, 16, packet, 12, 4);
        System.arraycopy(request, 12, packet, 16, 4);
        // Computed while bytes 10 and 11 are still zero.
        put16(packet, 10, checksum(sum(packet, 0, 20)));
        System.arraycopy(transport, 0, packet, 20, transport.length);
        // The UDP and TCP checksums cover a pseudo header: both addresses, the protocol and the length.
        int checksum = checksum(sum(packet, 12, 8) + protocol + transport.length + sum(transport, 0, transport.length));
        // The checksum sits at offset 26 for UDP and 36 for TCP. A UDP checksum of zero means
        // none, so a computed zero is sent as 0xffff.
        put16(packet, protocol == 17 ? 26 : 36, protocol == 17 && checksum == 0 ? 0xffff : checksum);
        return packet;
    }

    private static long sum(byte[] b, int at, int length) {
        long sum = 0;
        // Big-endian 16-bit words, and an odd last byte is padded: [01 02 03] sums 0x0102 +
        // 0x0300.
        for (int i = 0; i < length; i += 2) sum += ((b[at + i] & 0xff) << 8) | (i + 1 < length ? b[at + i + 1] & 0xff : 0);
        return sum;
    }

    private static int checksum(long sum) {
        while ((sum >> 16) != 0) sum = (sum & 0xffff) + (sum >> 16);
        return (int) ~sum & 0xffff;
    }

    private static int i32(byte[] b, int at) {
        // Sequence numbers above 2^31 become negative, and int arithmetic wraps them consistently.
        return (PacketMetadata.readU16(b, at) << 16) | PacketMetadata.readU16(b, at + 2);
    }

    private static void put16(byte[] b, int at, int value) {
        b[at] = (byte) (value >> 8);
        b[at + 1] = (byte) value;
    }

    private static void put32(byte[] b, int at, int value) {
        put16(b, at, value >>> 16);
        put16(b, at + 2, value);
    }

    /** One TCP flow from the hotspot, ended here: sequence numbers both ways and the socket it is relayed over. */
    private final class Flow {
        final String key;
        final byte[] header;
        final int sourcePort, port;
        Socket socket;
        /**
         * sent is this side's next sequence number, starting random; received is the next byte
         * expected from the client.
         */
        int sent = ThreadLocalRandom.current().nextInt(), received;
        boolean finSent, finReceived, ended, headDone;
        // A flow to port 80 keeps the request line, the response head and a preview of the body.
        String request = "";
        final ByteArrayOutputStream head = new ByteArrayOutputStream();
        final ResponsePreview body = new ResponsePreview();

        Flow(String key, byte[] header, int sourcePort, int port, int received) {
            this.key = key;
            this.header = header;
            this.sourcePort = sourcePort;
            this.port = port;
            this.received = received;
        }

        synchronized void established(Socket connected) throws IOException {
            // A flow reset during connect closes the new socket, and the throw makes the worker's
            // reset return at once.
            if (ended) connected.close();
            socket = connected;
            if (ended) throw new IOException("Поток закрыт");
            send(SYN | ACK, new byte[0], 0);
            // The SYN uses one sequence number.
            sent++;
        }

        /** A segment from the tun: data in order goes on to the socket and is acknowledged. */
        synchronized void segment(int flags, int seq, byte[] data) throws IOException {
            // A RST ends the flow without a reply.
            if ((flags & RST) != 0) { end(); return; }
            // A repeated SYN while the socket connects needs nothing.
            if (socket == null || (flags & SYN) != 0 || data.length == 0 && (flags & FIN) == 0) return;
            // Out of order: the ACK asks again for what comes next.
            if (seq == received && !finReceived) {
                if (data.length > 0) {
                    // Runs on the tun reader thread, so a slow write holds back every packet.
                    socket.getOutputStream().write(data);
                    received += data.length;
                    if (port == 80 && request.isEmpty()) request = new String(data, StandardCharsets.ISO_8859_1).split("\r\n", 2)[0];
                }
                if ((flags & FIN) != 0) {
                    finReceived = true;
                    // A FIN uses one number: a FIN at 1000 makes received 1001.
                    received++;
                    // Half-closes, so the server sees the end while its reply can still arrive.
                    socket.shutdownOutput();
                }
            }
            // Sent even for a repeated segment, restating the next byte expected.
            send(ACK, new byte[0], 0);
            if (finReceived && finSent) end();
        }

        /** Data from the socket, in segments that fit the tun's MTU. */
        synchronized void deliver(byte[] data, int length) throws IOException {
            send(PSH | ACK, data, length);
            sent += length;
            if (port != 80) return;
            int bodyAt = 0;
            if (!headDone) {
                // Past 64 KiB with no blank line, collection stops and headDone stays false, so
                // nothing is journaled.
                if (head.size() > 65_536) return;
                head.write(data, 0, length);
                int end = head.toString(StandardCharsets.ISO_8859_1).indexOf("\r\n\r\n");
                if (end < 0) return;
                headDone = true;
                // Where the body starts in this chunk. With 100 bytes held before, a 50-byte chunk
                // and the blank line at 120, the body starts at 124; 26 body bytes are in head, so
                // bodyAt is 24.
                bodyAt = length - (head.size() - end - 4);
            }
            body.write(data, bodyAt, length - bodyAt);
        }

        synchronized void finish() throws IOException {
            if (ended) return;
            send(FIN | ACK, new byte[0], 0);
            sent++;
            finSent = true;
            if (finReceived) end();
        }

        synchronized void reset() {
            if (ended) return;
            try { send(RST | ACK, new byte[0], 0); } catch (IOException ignored) { }
            end();
        }

        synchronized void end() {
            if (ended) return;
            ended = true;
            // Removed, so a new SYN on the same key opens a fresh flow.
            flows.remove(key);
            try { if (socket != null) socket.close(); } catch (IOException ignored) { }
            if (port == 80 && headDone) journalHttp();
        }

        private void journalHttp() {
            String[] lines = head.toString(StandardCharsets.ISO_8859_1).split("\r\n\r\n", 2)[0].split("\r\n");
            Map<String, List<String>> fields = new LinkedHashMap<>();
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                // Names keep their case, and repeated fields are gathered in order.
                if (colon > 0) fields.computeIfAbsent(lines[i].substring(0, colon).trim(), name -> new ArrayList<>()).add(lines[i].substring(colon + 1).trim());
            }
            String[] status = lines[0].split(" ", 3);
            // A malformed status line gives 0, which also bars a body.
            int code = status.length > 1 && status[1].matches("[0-9]{3}") ? Integer.parseInt(status[1]) : 0;
            // HEAD, 1xx, 204 and 304 responses carry no body (RFC 9110).
            boolean bodyAllowed = !request.startsWith("HEAD ") && code >= 200 && code != 204 && code != 304;
            Session.log(context, "HTTP", PacketMetadata.formatIpv4(header, 16) + ":" + port, request + "\n" + lines[0] + "\n"
                    + body.describe(new HttpWire.Head(fields), bodyAllowed), "HTTP " + code);
        }

        /** A segment back to the flow's sender; its data stays within the MTU. */
        private void send(int flags, byte[] data, int length) throws IOException {
            byte[] tcp = new byte[20 + length];
            // Ports are swapped: the reply comes from the port the client dialled.
            put16(tcp, 0, port);
            put16(tcp, 2, sourcePort);
            put32(tcp, 4, sent);
            put32(tcp, 8, received);
            tcp[12] = 0x50;
            tcp[13] = (byte) flags;
            // A fixed window of 65535 with no options, matching the 0x50 data offset.
            put16(tcp, 14, 65_535);
            System.arraycopy(data, 0, tcp, 20, length);
            TunRelay.this.send(reply(header, 6, tcp));
        }
    }
}
