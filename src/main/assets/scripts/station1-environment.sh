# Station 1: the offline bundles are staged under /data/local/tmp, and /opt is made to point at
# /data/opt, remounting the read-only root for the link when it is missing.
set -e
mkdir -p /data/local/tmp /data/opt
if [ ! -e /opt ]; then
    mount -o remount,rw / 2>/dev/null || true
    ln -s /data/opt /opt
    mount -o remount,ro / 2>/dev/null || true
fi
