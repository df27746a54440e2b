/*
 * Builds a root shell script that adds a WPA2-PSK network to the station's wlan0 through wpa_cli
 * and then switches to it in the background. The Java side validates the SSID and passphrase,
 * derives the 256-bit PSK itself and substitutes it and the SSID as hex into the script template,
 * so the passphrase text does not appear in the script.
 */
package dev.alice.bridge;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class HomeWifi {
    /**
     * The script stops unless it runs as root with wpa_cli and start-stop-daemon present, refuses
     * to start while an earlier switch script is still running, backs up the supplicant config
     * only once, and removes the new network if any configuration step fails to print OK. The
     * switch script is written through an unquoted heredoc, so $ab_new and $ab_old become the
     * actual network ids at write time.
     */
    public static String script(String ssid, String password) throws Exception {
        byte[] ssidBytes = ssid.getBytes(StandardCharsets.UTF_8);
        // The limit is 1–32 bytes of UTF-8, so a non-ASCII name may hold fewer characters; NUL and
        // newline are refused.
        if (ssidBytes.length < 1 || ssidBytes.length > 32 || ssid.indexOf('\0') >= 0 || ssid.indexOf('\n') >= 0)
            throw new IllegalArgumentException("SSID должен занимать 1–32 байта");
        // Passphrases must be 8–63 printable ASCII characters, codes 32 to 126.
        if (password.length() < 8 || password.length() > 63 || !password.chars().allMatch(ch -> ch >= 32 && ch <= 126))
            throw new IllegalArgumentException("Пароль WPA2: 8–63 латинских символа");
        String ssidHex = hex(ssidBytes);
        char[] sourcePassword = password.toCharArray();
        // WPA2 PSK derivation: PBKDF2-HMAC-SHA1 with the SSID bytes as salt, 4,096 iterations and
        // 256 bits, which hex-encodes to 64 characters that wpa_supplicant takes as a raw key.
        PBEKeySpec keySpec = new PBEKeySpec(sourcePassword, ssidBytes, 4_096, 256);
        String pskHex;
        // The spec's internal password copy is cleared even when derivation throws.
        try { pskHex = hex(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(keySpec).getEncoded()); }
        finally { keySpec.clearPassword(); }
        // The network is added and saved before wlan0 is switched. The switch itself
        // runs as a start-stop-daemon background job and rolls back to the previous
        // network if the connection does not complete.
        return """
                set -eu
                [ "$(id -u)" = 0 ]
                command -v wpa_cli >/dev/null
                command -v start-stop-daemon >/dev/null
                if [ -f /data/quasar/alicebridge-wifi-switch.pid ]; then
                    ab_switch_pid=$(cat /data/quasar/alicebridge-wifi-switch.pid)
                    case "$ab_switch_pid" in ''|*[!0-9]*) :;; *) if grep -q alicebridge-wifi-switch.sh /proc/$ab_switch_pid/cmdline 2>/dev/null; then echo 'Переключение уже выполняется'; exit 1; fi;; esac
                    rm -f /data/quasar/alicebridge-wifi-switch.pid
                fi
                mkdir -p /data/quasar/alicebridge-backup
                if [ ! -e /data/quasar/alicebridge-backup/wpa_supplicant.conf ]; then cp -p /bkupgrade/data/wpa_supplicant.conf /data/quasar/alicebridge-backup/wpa_supplicant.conf; fi
                ab_old=$(wpa_cli -i wlan0 status | sed -n 's/^id=//p')
                ab_new=$(wpa_cli -i wlan0 add_network | tail -n 1)
                case "$ab_new" in ''|*[!0-9]*) echo 'Не удалось создать сеть'; exit 1;; esac
                ab_configure() {
                    wpa_cli -i wlan0 set_network "$ab_new" ssid SSID_HEX | grep -qx OK || return 1
                    wpa_cli -i wlan0 set_network "$ab_new" psk PSK_HEX | grep -qx OK || return 1
                    wpa_cli -i wlan0 set_network "$ab_new" key_mgmt WPA-PSK | grep -qx OK || return 1
                    wpa_cli -i wlan0 save_config | grep -qx OK || return 1
                }
                if ! ab_configure; then wpa_cli -i wlan0 remove_network "$ab_new" >/dev/null; echo 'Не удалось сохранить сеть; подключение не изменено'; exit 1; fi
                cat > /data/quasar/alicebridge-wifi-switch.sh <<WIFI_SCRIPT
                #!/bin/sh
                sleep 3
                wpa_cli -i wlan0 select_network $ab_new
                sleep 25
                if wpa_cli -i wlan0 status | grep -qx 'id=$ab_new' && wpa_cli -i wlan0 status | grep -qx 'wpa_state=COMPLETED'; then
                    wpa_cli -i wlan0 save_config
                    echo CONNECTED
                else
                    case '$ab_old' in ''|*[!0-9]*) echo FAILED;; *) wpa_cli -i wlan0 select_network '$ab_old'; wpa_cli -i wlan0 remove_network '$ab_new'; wpa_cli -i wlan0 save_config; echo ROLLED_BACK;; esac
                fi
                WIFI_SCRIPT
                chmod 700 /data/quasar/alicebridge-wifi-switch.sh
                start-stop-daemon --start --background --make-pidfile --pidfile /data/quasar/alicebridge-wifi-switch.pid --startas /bin/sh -- -c 'exec sh /data/quasar/alicebridge-wifi-switch.sh > /data/quasar/alicebridge-wifi-switch.log 2>&1'
                echo 'Сеть сохранена. Переключение через 3 секунды; при ошибке вернём предыдущую сеть.'
                """
                .replace("SSID_HEX", ssidHex).replace("PSK_HEX", pskHex);
    }

    /**
     * Two lowercase hex digits per byte; masking with 0xff makes a byte such as -1 print as "ff"
     * instead of a sign-extended value.
     */
    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return out.toString();
    }
}
