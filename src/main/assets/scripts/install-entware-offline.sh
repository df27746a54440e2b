#!/bin/sh
# Installs the offline Entware bundle unpacked in $1 (Entware build $2) into /opt, which lives on
# /data, then installs libpthread from the bundle's feed. The staging directory is removed.
set -eu
base=$1
arch=$2
[ -x "$base/opt/bin/opkg" ] || { echo "Entware: в $base нет распакованного комплекта"; exit 1; }
mkdir -p /data/opt
[ -e /opt ] || ln -s /data/opt /opt
cp -a "$base/opt/." /opt/
mkdir -p /opt/etc
echo "$arch" > /opt/etc/entware_arch
/opt/bin/opkg install libpthread
rm -rf "$base"
echo "Entware $arch установлен в /opt"
