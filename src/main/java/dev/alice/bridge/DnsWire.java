package dev.alice.bridge;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The DNS message parts the proxy reads and writes (RFC 1035). */
final class DnsWire {
    record Question(String name, int type) {}

    /** TCP framing: a two-byte length, then the message. A clean end before the length is EOF. */
    static byte[] readFrame(InputStream in) throws IOException {
        int high = in.read();
        if (high < 0) throw new EOFException();
        int low = in.read();
        if (low < 0) throw new IOException("Обрезанный кадр DNS");
        byte[] message = new byte[(high << 8) | low];
        try {
            new DataInputStream(in).readFully(message);
        } catch (EOFException e) {
            throw new IOException("Обрезанный кадр DNS");
        }
        return message;
    }

    static void writeFrame(OutputStream out, byte[] message) throws IOException {
        if (message.length > 65_535) throw new IOException("Слишком длинный ответ DNS");
        byte[] frame = new byte[message.length + 2];
        frame[0] = (byte) (message.length >> 8);
        frame[1] = (byte) message.length;
        System.arraycopy(message, 0, frame, 2, message.length);
        out.write(frame);
        out.flush();
    }

    /** The first question of a query (QR bit clear, QDCOUNT at least 1). */
    static Question question(byte[] message) throws IOException {
        if (message.length < 12) throw new IOException("Короткий пакет DNS");
        if ((message[2] & 0x80) != 0) throw new IOException("Это не запрос DNS");
        if (u16(message, 4) < 1) throw new IOException("В запросе DNS нет вопроса");
        StringBuilder name = new StringBuilder();
        int end = name(message, 12, name);
        if (end + 4 > message.length) throw new IOException("Обрезанный вопрос DNS");
        return new Question(name.toString().toLowerCase(Locale.ROOT), u16(message, end));
    }

    /** RCODE as text, e.g. 0 → "NOERROR", 3 → "NXDOMAIN". */
    static String status(byte[] message) throws IOException {
        if (message.length < 12) throw new IOException("Короткий пакет DNS");
        int code = message[3] & 0x0f;
        return switch (code) {
            case 0 -> "NOERROR";
            case 1 -> "FORMERR";
            case 2 -> "SERVFAIL";
            case 3 -> "NXDOMAIN";
            case 4 -> "NOTIMP";
            case 5 -> "REFUSED";
            default -> "RCODE" + code;
        };
    }

    /** The IPv4 addresses of the answer section's A records. */
    static List<String> ipv4Answers(byte[] message) throws IOException {
        if (message.length < 12) throw new IOException("Короткий пакет DNS");
        int at = 12;
        for (int i = u16(message, 4); i > 0; i--) at = name(message, at, new StringBuilder()) + 4;
        List<String> result = new ArrayList<>();
        for (int i = u16(message, 6); i > 0; i--) {
            at = name(message, at, new StringBuilder());
            if (at + 10 > message.length) throw new IOException("Обрезанная запись DNS");
            int type = u16(message, at), length = u16(message, at + 8);
            at += 10;
            if (at + length > message.length) throw new IOException("Обрезанная запись DNS");
            if (type == 1 && length == 4)
                result.add((message[at] & 0xff) + "." + (message[at + 1] & 0xff) + "."
                        + (message[at + 2] & 0xff) + "." + (message[at + 3] & 0xff));
            at += length;
        }
        return result;
    }

    /** A SERVFAIL reply to the query (which question() accepted): its ID, RD bit and question. */
    static byte[] servfail(byte[] query, Question question) {
        byte[] reply = query(question.name(), question.type(), u16(query, 0));
        reply[2] = (byte) (0x80 | (query[2] & 0x01));
        reply[3] = (byte) 0x82;
        return reply;
    }

    /** A recursive query for one name and type. */
    static byte[] query(String name, int type, int id) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) (id >> 8), (byte) id, 0x01, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        for (String label : name.split("\\.")) {
            if (label.isEmpty()) continue;
            byte[] bytes = label.getBytes(StandardCharsets.UTF_8);
            if (bytes.length > 63) throw new IllegalArgumentException("Слишком длинная метка DNS");
            out.write(bytes.length);
            out.writeBytes(bytes);
        }
        out.writeBytes(new byte[] {0, (byte) (type >> 8), (byte) type, 0, 1});
        return out.toByteArray();
    }

    private static int u16(byte[] message, int at) {
        return ((message[at] & 0xff) << 8) | (message[at + 1] & 0xff);
    }

    /** Reads a possibly compressed name into out and returns the offset after it in place. */
    private static int name(byte[] message, int at, StringBuilder out) throws IOException {
        int end = -1, jumps = 0;
        while (true) {
            if (at >= message.length) throw new IOException("Обрезанное имя DNS");
            int length = message[at] & 0xff;
            if (length == 0) return end < 0 ? at + 1 : end;
            if ((length & 0xc0) == 0xc0) {
                if (at + 1 >= message.length || ++jumps > 16) throw new IOException("Неверное сжатие имени DNS");
                if (end < 0) end = at + 2;
                at = ((length & 0x3f) << 8) | (message[at + 1] & 0xff);
                continue;
            }
            if (length > 63 || at + 1 + length > message.length) throw new IOException("Неверная метка DNS");
            if (out.length() > 0) out.append('.');
            out.append(new String(Arrays.copyOfRange(message, at + 1, at + 1 + length), StandardCharsets.UTF_8));
            at += 1 + length;
        }
    }
}
