#!/usr/bin/env python3
"""Stand-in for RayNeo glasses (a stand-in for the device, not the device's software). Plays the
glasses' HID control endpoint as the engine's gui.headtrack.RayNeoHid and HeadTracker read it, on
a hidraw node of its own (see hidraw_node.py); start it through with-device.sh:

    stubs/with-device.sh stubs/rayneo_glasses.py --yaw 20 -- COMMAND...

Protocol as the engine uses it: the host writes 64-byte command frames 0x66, command, config
(0x38 proximity sensor on, 0x01 IMU stream on, 0x02 IMU stream off); while the IMU stream is on
the glasses send 64-byte frames: 0x99 (response magic), 0x65 (IMU type), then little-endian
floats at offset 4, 8, 12 (accelerometer x, y, z; gravity on +y for a level head) and 16, 20, 24
(gyro x = pitch, y = yaw, z = roll, in deg/s), and a 32-bit tick at offset 40.

Head motion, timed from the first IMU-on command: the head holds still for --still seconds
(the tracker calibrates its gyro bias then), then yaws at --yaw deg/s for --turn seconds
(default: until stopped), then holds still again. Every gyro reading carries a constant
--bias deg/s on each axis, as a real gyro does.
"""

import argparse
import struct
import sys
import time

from hidraw_node import HidrawNode

FRAME_SIZE = 64
MAGIC_OUT, MAGIC_IN, TYPE_IMU = 0x66, 0x99, 0x65
CMD_IMU_ON, CMD_IMU_OFF, CMD_PSENSOR_ENABLE = 0x01, 0x02, 0x38
GRAVITY = 9.80665


def main():
    parser = argparse.ArgumentParser(description="RayNeo glasses stand-in")
    parser.add_argument("--node", default="hidraw0", help="hidraw node name (default hidraw0)")
    parser.add_argument("--yaw", type=float, default=20.0, help="yaw rate in deg/s after the still time")
    parser.add_argument("--still", type=float, default=1.5, help="seconds of stillness first")
    parser.add_argument("--turn", type=float, default=float("inf"), help="seconds of turning")
    parser.add_argument("--bias", type=float, default=0.2, help="gyro bias in deg/s (below 0.5)")
    parser.add_argument("--rate", type=float, default=500.0, help="IMU frames per second")
    args = parser.parse_args()

    state = {"streaming": False, "start": None, "sent": 0}

    def on_write(data):
        if len(data) != FRAME_SIZE or data[0] != MAGIC_OUT:
            print("glasses: ignored a %d-byte write without the command magic" % len(data),
                  file=sys.stderr)
            return
        command = data[1]
        if command == CMD_PSENSOR_ENABLE:
            print("glasses: proximity sensor on", file=sys.stderr)
        elif command == CMD_IMU_ON:
            if state["start"] is None:
                state["start"] = time.monotonic()
            state["streaming"] = True
            print("glasses: IMU stream on", file=sys.stderr)
        elif command == CMD_IMU_OFF:
            state["streaming"] = False
            print("glasses: IMU stream off", file=sys.stderr)
        else:
            print("glasses: unknown command 0x%02x" % command, file=sys.stderr)

    node = HidrawNode(args.node,
                      "DRIVER=hid-generic\nHID_ID=0003:00001BBB:0000AF50\n"
                      "HID_NAME=RayNeo glasses stand-in\nMODALIAS=hid:b0003g0001v00001BBBp0000AF50\n",
                      on_write=on_write)

    def yaw_rate(t):
        return args.yaw if args.still <= t < args.still + args.turn else 0.0

    def tick(now):
        if not state["streaming"]:
            return
        # Frames are due at a steady rate from the first IMU-on; any that fell behind go out now.
        due = int((now - state["start"]) * args.rate)
        while state["sent"] < due and node.is_open():
            t = state["sent"] / args.rate
            frame = bytearray(FRAME_SIZE)
            frame[0], frame[1] = MAGIC_IN, TYPE_IMU
            struct.pack_into("<fff", frame, 4, 0.0, GRAVITY, 0.0)
            struct.pack_into("<fff", frame, 16, args.bias, yaw_rate(t) + args.bias, args.bias)
            struct.pack_into("<I", frame, 40, int(t * 1e6) & 0xFFFFFFFF)
            node.send(frame)
            state["sent"] += 1
        state["sent"] = max(state["sent"], due)

    node.plug()
    print("glasses: plugged in as /dev/%s" % args.node, file=sys.stderr)
    node.run(tick, 1.0 / args.rate)
    print("glasses: unplugged", file=sys.stderr)


if __name__ == "__main__":
    main()
