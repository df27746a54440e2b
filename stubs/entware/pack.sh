#!/bin/sh
# Packs the stand-in Entware and Zsh bundles of the test world (stubs/entware/{entware,zsh}) into
# stubs/assets/entware/<arch>.bin and zsh-<arch>.bin, each with the .json holding its sha256.
# The scripts in them run on either architecture; the archives are reproducible.
set -eu
cd "$(dirname "$0")"
for kind in entware zsh; do
    prefix=$([ "$kind" = zsh ] && echo zsh- || true)
    for arch in aarch64-k3.10 armv7sf-k3.2; do
        out=../assets/entware/$prefix$arch
        tar --format=ustar --sort=name --mtime=@0 --owner=0 --group=0 --numeric-owner -C "$kind" -cf - opt | gzip -n -9 > "$out.bin"
        printf '{"arch": "%s", "archiveSha256": "%s"}\n' "$arch" "$(sha256sum "$out.bin" | cut -d' ' -f1)" > "$out.json"
    done
done
