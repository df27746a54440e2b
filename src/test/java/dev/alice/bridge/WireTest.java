/*
 * Unit tests for the bridge's wire helpers. They cover DNS query building and parsing, SERVFAIL
 * replies and length-prefixed framing, the remote shell exit-code wrapper run through a real sh,
 * bounded stream reads, and header lookup with masked response previews. Each test builds its
 * input in memory, apart from the shell test, and the tests share no state.
 */
package dev.alice.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class WireTest {
    /** A reply to query with one CNAME (compressed name) and one A record. */
    private static byte[] reply(byte[] query) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(query);
        byte[] bytes = out.toByteArray();
        // Setting 0x81 0x80 marks the message as a response with recursion desired and available
        // and rcode 0. Byte 7 is the low byte of the answer count, set to 2.
        bytes[2] = (byte) 0x81; bytes[3] = (byte) 0x80; bytes[7] = 2;
        out.reset();
        out.writeBytes(bytes);
        // CNAME record: the owner name 0xc0 12 points to the question name at offset 12, just past
        // the 12-byte header. It has type 5, class 1, TTL 60, and a 2-byte rdata that points to
        // the same name.
        out.writeBytes(new byte[] {(byte) 0xc0, 12, 0, 5, 0, 1, 0, 0, 0, 60, 0, 2, (byte) 0xc0, 12});
        // A record with type 1, rdlength 4, and address 192.168.43.7.
        out.writeBytes(new byte[] {(byte) 0xc0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, (byte) 192, (byte) 168, 43, 7});
        return out.toByteArray();
    }

    @Test public void dnsQueryAnswerAndServfail() throws Exception {
        byte[] query = DnsWire.query("Quasar.Yandex.net", 1, 0x3039);
        // The question name comes back lower-cased.
        assertEquals(new DnsWire.Question("quasar.yandex.net", 1), DnsWire.question(query));
        byte[] answer = reply(query);
        assertEquals("NOERROR", DnsWire.status(answer));
        // Only the A record's address is listed; the CNAME is not.
        assertEquals(List.of("192.168.43.7"), DnsWire.ipv4Answers(answer));
        byte[] failed = DnsWire.servfail(query, DnsWire.question(query));
        assertEquals("SERVFAIL", DnsWire.status(failed));
        // The SERVFAIL reply keeps the query ID 0x3039 from the first two bytes.
        assertEquals(query[0], failed[0]);
        assertEquals(query[1], failed[1]);
        // A reply is not a question, and a cut-off name is an error, not a crash.
        assertThrows(IOException.class, () -> DnsWire.question(answer));
        // Sixteen bytes keep the header plus only four bytes of the name, so the name is cut
        // short.
        assertThrows(IOException.class, () -> DnsWire.question(java.util.Arrays.copyOf(query, 16)));
    }

    @Test public void dnsFraming() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DnsWire.writeFrame(out, new byte[] {1, 2, 3});
        DnsWire.writeFrame(out, new byte[0]);
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        assertArrayEquals(new byte[] {1, 2, 3}, DnsWire.readFrame(in));
        assertArrayEquals(new byte[0], DnsWire.readFrame(in));
        // Running out of input exactly at a frame boundary gives EOFException.
        assertThrows(EOFException.class, () -> DnsWire.readFrame(in));
        // The prefix 0,5 announces five body bytes but only one follows; this cut must be a plain
        // IOException, distinct from a clean end.
        IOException cut = assertThrows(IOException.class, () -> DnsWire.readFrame(new ByteArrayInputStream(new byte[] {0, 5, 1})));
        assertFalse(cut instanceof EOFException);
    }

    @Test public void remoteShellCarriesTheExitCode() throws Exception {
        String marker = "AB_EXIT_x=";
        // Merging stderr lets parse see everything the wrapped command printed.
        Process sh = new ProcessBuilder("sh", "-c", RemoteShell.wrap("echo hi; exit 3", marker)).redirectErrorStream(true).start();
        String output = new String(sh.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        RemoteShell.Result result = RemoteShell.parse(output, marker);
        assertEquals(3, result.code());
        assertEquals("hi", result.output());
        // Output with no marker yields code -1.
        assertEquals(-1, RemoteShell.parse("cut off", marker).code());
    }

    @Test public void streamsStopAtTheBound() throws Exception {
        assertEquals(4, Streams.readBounded(new ByteArrayInputStream(new byte[100_000]), 4).length);
        // A stream shorter than the bound returns just its own bytes.
        assertEquals(3, Streams.readBounded(new ByteArrayInputStream(new byte[3]), 10).length);
    }

    @Test public void headAndPreview() {
        HttpWire.Head head = new HttpWire.Head(Map.of("Content-Type", List.of("application/json; charset=utf-8"),
                "Set-Cookie", List.of("a=b"), "Location", List.of("/cb?code=1")));
        // An absent header reads as an empty string.
        assertEquals("", head.get("content-encoding"));
        ResponsePreview preview = new ResponsePreview();
        // 22 is the full byte length of the JSON text.
        preview.write("{\"token\":\"abc\",\"ok\":1}".getBytes(StandardCharsets.UTF_8), 0, 22);
        String text = preview.describe(head, true);
        // The cookie value and the JSON token value are masked, and the Location query string is
        // dropped.
        assertTrue(text, text.contains("set-cookie: [скрыто]") && text.contains("location: /cb\n") && text.contains("\"token\":\"[скрыто]\""));
    }
}
