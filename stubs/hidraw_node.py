"""Shared part of the device stand-ins in this folder. Not device software: it plays the
kernel's side of one Linux hidraw node, so that the engine's own device code can open, read,
write and poll it unchanged on a machine without the device.

It is used by rayneo_glasses.py and spacenavigator.py and must run inside the private mount
namespace that with-device.sh sets up (a tmpfs over /sys/class/hidraw and over /dev). There it

- writes /sys/class/hidraw/<node>/device/uevent with the device's HID ids,
- serves /dev/<node> as a one-file FUSE file system (Python standard library only), with the
  read semantics of hidraw: each read returns exactly one whole report, a read blocks until a
  report is queued, each write arrives as one report, poll reports POLLIN while reports are
  queued, and each open handle has its own queue of at most 64 reports (further ones are
  dropped while it is full),
- on unplug (SIGTERM, SIGINT or the end of the stand-in) removes the sysfs entry first and then
  drops the FUSE connection, so open handles fail as on a real unplug: read returns -1 and poll
  returns POLLERR.
"""

import ctypes
import os
import select
import signal
import struct
import sys
import time

# Opcodes and flags from the kernel's FUSE protocol (linux/fuse.h).
FUSE_GETATTR, FUSE_SETATTR, FUSE_OPEN, FUSE_READ, FUSE_WRITE = 3, 4, 14, 15, 16
FUSE_RELEASE, FUSE_FLUSH, FUSE_INIT, FUSE_INTERRUPT, FUSE_POLL = 18, 25, 26, 36, 40
NO_REPLY = {2, FUSE_INTERRUPT, 42}  # FORGET, INTERRUPT, BATCH_FORGET
FOPEN_DIRECT_IO, FOPEN_NONSEEKABLE, FOPEN_STREAM = 1, 4, 16
FUSE_POLL_SCHEDULE_NOTIFY = 1
FUSE_NOTIFY_POLL = 1
POLLIN, POLLOUT = 0x001, 0x004
EINTR, ENOSYS = 4, 38
IN_HEADER = struct.Struct("<IIQQIIIHH")
OUT_HEADER = struct.Struct("<IiQ")
MAX_QUEUE = 64
MNT_DETACH = 2

_libc = ctypes.CDLL(None, use_errno=True)


class HidrawNode:
    """One hidraw node: /dev/<name> served through FUSE, and its sysfs uevent."""

    def __init__(self, name, uevent, on_write=None, on_open=None):
        self.name = name
        self.uevent = uevent
        self.on_write = on_write or (lambda data: None)
        self.on_open = on_open or (lambda: None)
        self.sys_dir = "/sys/class/hidraw/" + name
        self.dev_path = "/dev/" + name
        self.fuse_fd = -1
        self.queues = {}          # file handle -> list of queued reports
        self.waiting_reads = {}   # file handle -> list of (unique, size) of blocked reads
        self.poll_handles = {}    # file handle -> kernel poll handle waiting for a wakeup
        self.next_fh = 1
        self.stopping = False

    def plug(self):
        """Mounts the FUSE node and then publishes the sysfs entry that announces it."""
        if os.environ.get("STUBS_NAMESPACE") != "1":
            sys.exit("run the stand-in through stubs/with-device.sh (it needs its private mounts)")
        if not os.path.exists(self.dev_path):
            open(self.dev_path, "w").close()
        self.fuse_fd = os.open("/dev/fuse", os.O_RDWR)
        options = "fd=%d,rootmode=100600,user_id=0,group_id=0" % self.fuse_fd
        if _libc.mount(b"stub-" + self.name.encode(), self.dev_path.encode(), b"fuse", 0,
                       options.encode()) != 0:
            err = ctypes.get_errno()
            sys.exit("mount of %s failed: %s" % (self.dev_path, os.strerror(err)))
        os.makedirs(self.sys_dir + "/device")
        with open(self.sys_dir + "/device/uevent", "w") as f:
            f.write(self.uevent)
        for sig in (signal.SIGTERM, signal.SIGINT):
            signal.signal(sig, self._request_stop)

    def unplug(self):
        """Removes the sysfs entry, then drops the connection so open handles fail."""
        if os.path.isdir(self.sys_dir):
            os.remove(self.sys_dir + "/device/uevent")
            os.rmdir(self.sys_dir + "/device")
            os.rmdir(self.sys_dir)
        if self.fuse_fd >= 0:
            os.close(self.fuse_fd)
            self.fuse_fd = -1
            _libc.umount2(self.dev_path.encode(), MNT_DETACH)

    def _request_stop(self, signum, frame):
        self.stopping = True

    def is_open(self):
        return bool(self.queues)

    def send(self, report):
        """Delivers one input report to every open handle, as the kernel does."""
        for fh, queue in self.queues.items():
            if len(queue) < MAX_QUEUE:
                queue.append(bytes(report))
            self._serve(fh)

    def run(self, tick, period):
        """Serves requests until stopped, calling tick(now) about every period seconds."""
        poller = select.poll()
        poller.register(self.fuse_fd, select.POLLIN)
        next_tick = time.monotonic()
        try:
            while not self.stopping:
                timeout_ms = max(0.0, next_tick - time.monotonic()) * 1000
                for _ in poller.poll(timeout_ms):
                    self._handle(os.read(self.fuse_fd, 1 << 17))
                now = time.monotonic()
                if now >= next_tick:
                    tick(now)
                    next_tick = max(next_tick + period, now - period)
        finally:
            self.unplug()

    def _reply(self, unique, payload=b"", error=0):
        self._write(OUT_HEADER.pack(OUT_HEADER.size + len(payload), -error, unique) + payload)

    def _write(self, message):
        try:
            os.write(self.fuse_fd, message)
        except FileNotFoundError:
            pass  # the request was given up meanwhile (its reader was interrupted or exited)

    def _serve(self, fh):
        """Answers a blocked read, else wakes a poller, once reports are queued."""
        queue = self.queues[fh]
        reads = self.waiting_reads[fh]
        while queue and reads:
            unique, size = reads.pop(0)
            self._reply(unique, queue.pop(0)[:size])
        if queue and fh in self.poll_handles:
            kh = self.poll_handles.pop(fh)
            self._write(OUT_HEADER.pack(OUT_HEADER.size + 8, FUSE_NOTIFY_POLL, 0)
                        + struct.pack("<Q", kh))

    def _handle(self, request):
        _, opcode, unique, _, _, _, _, _, _ = IN_HEADER.unpack_from(request)
        body = request[IN_HEADER.size:]
        if opcode == FUSE_INTERRUPT:  # a blocked read whose reader got a signal ends with EINTR
            target = struct.unpack_from("<Q", body)[0]
            for reads in self.waiting_reads.values():
                for read in [r for r in reads if r[0] == target]:
                    reads.remove(read)
                    self._reply(target, error=EINTR)
        if opcode in NO_REPLY:
            return
        if opcode == FUSE_INIT:
            major, minor, readahead, _ = struct.unpack_from("<IIII", body)
            self._reply(unique, struct.pack("<IIIIHHIIHHI28x", 7, min(minor, 31), readahead,
                                            0, 16, 12, 4096, 1, 1, 0, 0))
        elif opcode in (FUSE_GETATTR, FUSE_SETATTR):
            now = int(time.time())
            attr = struct.pack("<QQQQQQIIIIIIIIII", 1, 0, 0, now, now, now, 0, 0, 0,
                               0o100600, 1, 0, 0, 0, 4096, 0)
            self._reply(unique, struct.pack("<QII", 1, 0, 0) + attr)
        elif opcode == FUSE_OPEN:
            fh = self.next_fh
            self.next_fh += 1
            self.queues[fh] = []
            self.waiting_reads[fh] = []
            self._reply(unique, struct.pack("<QII", fh,
                                            FOPEN_DIRECT_IO | FOPEN_NONSEEKABLE | FOPEN_STREAM, 0))
            self.on_open()
        elif opcode == FUSE_READ:
            fh, _, size = struct.unpack_from("<QQI", body)
            self.waiting_reads[fh].append((unique, size))
            self._serve(fh)
        elif opcode == FUSE_WRITE:
            _, _, size = struct.unpack_from("<QQI", body)
            self.on_write(body[40:40 + size])
            self._reply(unique, struct.pack("<II", size, 0))
        elif opcode == FUSE_POLL:
            fh, kh, flags, _ = struct.unpack_from("<QQII", body)
            if self.queues[fh]:
                self.poll_handles.pop(fh, None)
            elif flags & FUSE_POLL_SCHEDULE_NOTIFY:
                self.poll_handles[fh] = kh
            self._reply(unique, struct.pack("<II", POLLOUT | (POLLIN if self.queues[fh] else 0), 0))
        elif opcode == FUSE_RELEASE:
            fh = struct.unpack_from("<Q", body)[0]
            self.queues.pop(fh, None)
            self.waiting_reads.pop(fh, None)
            self.poll_handles.pop(fh, None)
            self._reply(unique)
        elif opcode == FUSE_FLUSH:
            self._reply(unique)
        else:
            self._reply(unique, error=ENOSYS)
