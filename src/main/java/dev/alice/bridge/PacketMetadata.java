/*
 * Turns a raw IP packet held in a byte array into a one-line text summary. describe checks the
 * version nibble, and for IPv4 it validates the length and header length before reading addresses,
 * protocol, ports and TCP flags; for IPv6 it reads only the next-header byte. The helpers read
 * big-endian fields and rely on describe for bounds.
 */
package dev.alice.bridge;

public final class PacketMetadata {
    /**
     * Big-endian read: bytes 0x1F 0x90 give 8080.
     */
    static int readU16(byte[] packet, int offset) {
        return ((packet[offset] & 0xff) << 8) + (packet[offset + 1] & 0xff);
    }

    static String formatIpv4(byte[] packet, int offset) {
        return (packet[offset] & 0xff) + "."
                + (packet[offset + 1] & 0xff) + "."
                + (packet[offset + 2] & 0xff) + "."
                + (packet[offset + 3] & 0xff);
    }

    public static String describe(byte[] packet, int length) {
        // length is the number of valid bytes in packet, which may be a larger reusable buffer.
        if (length < 1 || length > packet.length) return "truncated";
        var version = (packet[0] & 0xff) >> 4;
        if (version == 4) {
            if (length < 20) return "IPv4 truncated";
            // IHL counts 32-bit words: a first byte of 0x45 gives 5 × 4 = 20 bytes.
            var headerLength = (packet[0] & 0xf) * 4;
            if (headerLength < 20 || headerLength > length) return "IPv4 invalid IHL";
            var protocol = packet[9] & 0xff;
            var name = switch (protocol) {
                case 6 -> "TCP";
                case 17 -> "UDP";
                case 1 -> "ICMP";
                default -> "PROTO" + protocol;
            };
            var source = formatIpv4(packet, 12);
            var destination = formatIpv4(packet, 16);
            var ports = "";
            // Ports are only read from the first fragment.
            if ((protocol == 6 || protocol == 17)
                    && length >= headerLength + 4
                    && (readU16(packet, 6) & 0x1fff) == 0) {
                ports = " ports=" + readU16(packet, headerLength)
                        + "→" + readU16(packet, headerLength + 2);
                if (protocol == 6 && length >= headerLength + 14) {
                    // Byte 13 of the TCP header holds the flags, printed in hex, so SYN+ACK
                    // appears as "12".
                    ports += " flags=" + Integer.toHexString(packet[headerLength + 13] & 0xff);
                }
            }
            // A destination whose first octet lies between 224 and 239 is in the IPv4 multicast
            // range.
            var first = packet[16] & 0xff;
            return "IPv4 " + name + " " + source + " → " + destination + ports
                    + " bytes=" + length
                    + (first >= 224 && first <= 239 ? " MULTICAST" : "");
        }
        if (version == 6) {
            // Byte 6 of the fixed 40-byte IPv6 header is the next-header value.
            return "IPv6" + (length >= 40 ? " next=" + (packet[6] & 0xff) : " truncated")
                    + " bytes=" + length;
        }
        return "IP version=" + version + " bytes=" + length;
    }
}
