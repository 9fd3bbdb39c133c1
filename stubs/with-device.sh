#!/usr/bin/env bash
# Launcher for the device stand-ins in this folder (not device software). Runs COMMAND as root in
# a private mount namespace, needing no kernel module, where STANDIN plays a hidraw device: a tmpfs
# over /sys/class/hidraw takes the stand-in's uevent, and a tmpfs over /dev, holding links to the
# real /dev entries, takes the stand-in's own node. Nothing changes outside the namespace.
#
#   stubs/with-device.sh STANDIN [STANDIN-ARGS...] -- COMMAND [ARGS...]
#
# A nested call adds another stand-in to the same namespace. `kill PID` with the printed pid
# unplugs the device; the stand-in is also stopped when COMMAND ends.
set -euo pipefail

if [ "${STUBS_NAMESPACE:-}" != 1 ]; then
    realdev=$(mktemp -d)
    trap 'rmdir "$realdev"' EXIT
    rc=0
    STUBS_NAMESPACE=1 STUBS_REALDEV=$realdev unshare --mount --propagation private "$0" "$@" || rc=$?
    exit $rc
fi

standin=()
while [ $# -gt 0 ] && [ "$1" != -- ]; do
    standin+=("$1")
    shift
done
if [ ${#standin[@]} -eq 0 ] || [ $# -lt 2 ]; then
    echo "usage: $0 STANDIN [STANDIN-ARGS...] -- COMMAND [ARGS...]" >&2
    exit 2
fi
shift

if ! grep -qs '^stubs-hidraw ' /proc/self/mounts; then
    mount --rbind /dev "$STUBS_REALDEV"
    mount -t tmpfs -o mode=755 stubs-dev /dev
    shopt -s nullglob dotglob
    for entry in "$STUBS_REALDEV"/*; do
        ln -s "$entry" /dev/
    done
    mount -t tmpfs -o mode=755 stubs-hidraw /sys/class/hidraw
fi

"${standin[@]}" &
pid=$!
sleep 0.5
if ! kill -0 $pid 2>/dev/null; then
    wait $pid || exit $?
    exit 1
fi
echo "stand-in ${standin[0]##*/} running as pid $pid (kill $pid unplugs it)" >&2

rc=0
"$@" || rc=$?
kill $pid 2>/dev/null || true
wait $pid 2>/dev/null || true
exit $rc
