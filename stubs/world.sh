#!/bin/sh
# The test world (stubs/), run as root: `world.sh start|stop|reset`. It stands in for the phone's Wi-Fi
# radio and for the station (a smart speaker):
# - network namespaces "phone" and "station"; the phone's hotspot ap0 (192.168.43.1/24) is a veth
#   to the station's wlan0 (192.168.43.20); the phone's home Wi-Fi wifi0 (192.168.1.10/24) is a
#   second veth, home0 on the station, that the station's wpa_cli stand-in swaps in as wlan0 when
#   the station selects the home network "HomeNet" with its passphrase "secret123" (etc/home-ap
#   holds its SSID and WPA PSK, as the home router would check them);
# - Debian's dnsmasq as the upstream resolver on 127.0.0.53 in the phone namespace (dnsmasq.conf);
# - the station root: Debian's busybox-static and dash, the stand-ins in station/ (busybox-smp,
#   getprop, wpa_cli, uname), firmware files, /etc/passwd and the saved hotspot network; adbd.py
#   on port 5555; a DNS query to the gateway every 5 seconds.
# While the world is up, Maven's test JVM runs inside the phone namespace (phone/bin/java).
set -eu
here=$(cd "$(dirname "$0")" && pwd)
run=${WORLD_DIR:-/tmp/alicebridge-world}
root=$run/station
phone="ip netns exec phone"
station="ip netns exec station"
daemons() {
    $station unshare --uts sh -c "hostname $(cat "$root/etc/hostname"); exec setsid python3 '$here/adbd.py' '$root' 5555" \
        > "$run/adbd.log" 2>&1 &
    echo $! > "$run/adbd.pid"
    $station setsid sh -c 'while :; do busybox nslookup quasar.yandex.net 192.168.43.1 > /dev/null 2>&1; sleep 5; done' > /dev/null 2>&1 &
    echo $! > "$run/queries.pid"
}
# The station's state as it leaves the factory: model, root's shell, the saved hotspot network.
fresh() {
    mkdir -p data/quasar data/local/tmp data/misc/wifi
    echo yandexmini_2 > etc/buildname
    echo 'root:x:0:0:root:/data:/bin/sh' > etc/passwd
    # Network 0 is the phone's hotspot, "AliceBridge".
    echo "0 $(printf AliceBridge | od -An -tx1 | tr -d ' \n') - WPA-PSK" > data/misc/wifi/networks
    echo 0 > data/misc/wifi/current
    echo hotspot > data/misc/wifi/link
    printf 'network={\n\tssid="AliceBridge"\n\tkey_mgmt=WPA-PSK\n}\n' > bkupgrade/data/wpa_supplicant.conf
}
kill_jobs() {
    for pid in $(ps -eo pid,args | awk -v root="$root" 'index($0, "chroot " root) {print $1}'); do kill "$pid" 2>/dev/null || true; done
}
case "${1:-}" in
start)
    sh "$here/world.sh" stop
    mkdir -p "$root"
    ip netns add phone
    ip netns add station
    ip link add ap0 netns phone type veth peer name wlan0 netns station
    ip link add wifi0 netns phone type veth peer name home0 netns station
    $phone ip link set lo up
    $phone ip addr add 192.168.43.1/24 dev ap0
    $phone ip link set ap0 up
    $phone ip addr add 192.168.1.10/24 dev wifi0
    $phone ip link set wifi0 up
    $station ip link set lo up
    $station ip link set wlan0 address 02:00:5e:10:00:20
    $station ip addr add 192.168.43.20/24 dev wlan0
    $station ip link set wlan0 up
    $station ip route add default via 192.168.43.1
    $phone dnsmasq --conf-file="$here/dnsmasq.conf" --pid-file="$run/dnsmasq.pid"
    cd "$root"
    mkdir -p bin system/bin system/vendor/quasar data bkupgrade/data etc proc dev tmp root
    cp /bin/busybox bin/busybox
    for applet in $(busybox --list | grep -vx busybox); do ln -sf busybox "bin/$applet"; done
    # /bin/sh is Debian's dash with its libraries: busybox's own shell would run its uname applet
    # ahead of the station's.
    cp /bin/dash bin/dash
    ln -sf dash bin/sh
    for library in $(ldd /bin/dash | grep -o '/[^ ]*'); do
        mkdir -p ".$(dirname "$library")"
        cp -L "$library" ".$library"
    done
    rm bin/uname
    cp "$here/station/uname" bin/uname
    cp "$here/station/getprop" "$here/station/wpa_cli" "$here/station/busybox-smp" system/bin/
    cp "$here/station/build.prop" system/build.prop
    echo 2.108.3.12 > system/vendor/quasar/version_full
    echo yandex-mini2 > etc/hostname
    echo 'nameserver 192.168.43.1' > etc/resolv.conf
    python3 -c 'import hashlib; print(b"HomeNet".hex(), hashlib.pbkdf2_hmac("sha1", b"secret123", b"HomeNet", 4096, 32).hex())' > etc/home-ap
    fresh
    mount -t proc proc proc
    mount --bind data data
    mount --rbind /dev dev
    daemons
    for attempt in $(seq 50); do $station ss -ltn | grep -q ':5555 ' && break; sleep 0.1; done
    echo "world started: station 192.168.43.20 (root $root), resolver 127.0.0.53 in namespace phone"
    ;;
reboot)
    # adbd.py calls this on `adb reboot`: the station's background jobs end, as on a restart.
    kill_jobs
    ;;
reset)
    # The station back on the hotspot and as it left the factory, for the next test.
    kill_jobs
    if [ "$(cat "$root/data/misc/wifi/link")" = home ]; then
        $station chroot "$root" /bin/sh -c 'PATH=/bin:/system/bin wpa_cli select_network 0' > /dev/null
    fi
    cd "$root"
    rm -rf data/* opt tmp/*
    cp "$here/station/build.prop" system/build.prop
    fresh
    ;;
stop)
    for name in adbd queries dnsmasq; do
        [ -f "$run/$name.pid" ] && kill "$(cat "$run/$name.pid")" 2>/dev/null || true
    done
    umount -l "$root/dev" 2>/dev/null || true
    umount -l "$root/proc" 2>/dev/null || true
    umount -l "$root/data" 2>/dev/null || true
    ip netns del phone 2>/dev/null || true
    ip netns del station 2>/dev/null || true
    # The station root is removed only once nothing is mounted in it any more.
    if grep -q " $root/" /proc/mounts; then echo "world.sh: $root is still mounted"; exit 1; fi
    rm -rf "$run"
    ;;
*) echo "usage: world.sh start|stop|reset"; exit 2 ;;
esac
