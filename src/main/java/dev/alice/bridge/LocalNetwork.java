/*
 * Validates a gateway IPv4 address and prefix length, derives the subnet in CIDR form and decides
 * whether another address is a client host in it. Addresses are parsed into 32-bit values held in
 * a long, then masked.
 */
package dev.alice.bridge;

/** A tethering gateway address and its network prefix. */
public record LocalNetwork(String gateway, int prefix) {
    public LocalNetwork {
        number(gateway);
        if (prefix < 1 || prefix > 32) throw new IllegalArgumentException("Invalid tethering prefix");
    }
    /**
     * The split limit of -1 keeps empty trailing parts, so an input such as "1.2.3." fails the
     * four-part check.
     */
    private static long number(String ip) {
        String[] parts = ip.split("\\.", -1); if (parts.length != 4) throw new IllegalArgumentException("Invalid IPv4");
        long result = 0; for (String p : parts) {
            if (!p.matches("[0-9]{1,3}") || Integer.parseInt(p) > 255) throw new IllegalArgumentException("Invalid IPv4");
            result = (result << 8) | Integer.parseInt(p);
        }
        return result;
    }
    public String cidr() { long value = number(gateway) & mask(); return ((value >> 24) & 255) + "." + ((value >> 16) & 255) + "." + ((value >> 8) & 255) + "." + (value & 255) + "/" + prefix; }
    /**
     * Prefix 24 gives 0xffffff00; the final AND keeps only the low 32 bits.
     */
    private long mask() { return (0xffffffffL << (32 - prefix)) & 0xffffffffL; }
    public boolean client(String ip) {
        try {
            long value = number(ip), local = number(gateway), network = local & mask();
            // Excludes the gateway, network and broadcast addresses, so with prefix 32 every
            // address is rejected.
            return value != local && value != network && value != (network | (~mask() & 0xffffffffL)) && (value & mask()) == network;
        } catch (IllegalArgumentException e) { return false; }
    }
}
