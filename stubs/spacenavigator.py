#!/usr/bin/env python3
"""Stand-in for a USB SpaceNavigator (a stand-in for the device, not the device's software).
Plays the device's HID reports as the engine's gui.spacemouse.SpaceNavigatorHid reads them, on a
hidraw node of its own (see hidraw_node.py); start it through with-device.sh:

    stubs/with-device.sh stubs/spacenavigator.py 4: 2:ty=-40 3:rz=-60 3: 1:buttons=1 -- COMMAND...

Reports as the engine reads them: report 1 = id 1 and translation x, y, z; report 2 = id 2 and
rotation x, y, z (little-endian signed 16-bit, about +/-350 at full deflection); report 3 = id 3
and the buttons byte (bit 0 left, bit 1 right), two bytes in all.

The cap is played as a list of steps SECONDS:FIELD=VALUE,... with the fields tx ty tz rx ry rz
buttons; a field a step leaves out is at rest (0), so "2:" is two seconds with the cap let go.
The steps start when the engine first opens the device. On each change the device sends the
reports whose values changed; after the last step the cap rests until the stand-in is stopped.
"""

import argparse
import struct
import sys
import time

from hidraw_node import HidrawNode

FIELDS = ("tx", "ty", "tz", "rx", "ry", "rz", "buttons")


def parse_step(text):
    seconds, _, values = text.partition(":")
    state = dict.fromkeys(FIELDS, 0)
    for item in filter(None, values.split(",")):
        field, _, value = item.partition("=")
        if field not in state:
            raise argparse.ArgumentTypeError("unknown field %r in %r" % (field, text))
        state[field] = int(value)
    return float(seconds), state


def reports(old, new):
    """The reports a change of the cap from old to new makes the device send."""
    out = []
    if old is None or [old[f] for f in FIELDS[0:3]] != [new[f] for f in FIELDS[0:3]]:
        out.append(struct.pack("<Bhhh", 1, new["tx"], new["ty"], new["tz"]))
    if old is None or [old[f] for f in FIELDS[3:6]] != [new[f] for f in FIELDS[3:6]]:
        out.append(struct.pack("<Bhhh", 2, new["rx"], new["ry"], new["rz"]))
    if old is None or old["buttons"] != new["buttons"]:
        out.append(struct.pack("<BB", 3, new["buttons"]))
    return out


def main():
    parser = argparse.ArgumentParser(description="USB SpaceNavigator stand-in")
    parser.add_argument("--node", default="hidraw1", help="hidraw node name (default hidraw1)")
    parser.add_argument("steps", nargs="*", type=parse_step, metavar="SECONDS:FIELD=VALUE,...")
    args = parser.parse_args()
    rest = dict.fromkeys(FIELDS, 0)
    play = {"start": None, "current": None}

    def on_open():
        if play["start"] is None:
            play["start"] = time.monotonic()

    node = HidrawNode(args.node,
                      "DRIVER=hid-generic\nHID_ID=0003:0000046D:0000C626\n"
                      "HID_NAME=SpaceNavigator stand-in\nMODALIAS=hid:b0003g0001v0000046Dp0000C626\n",
                      on_open=on_open)

    def tick(now):
        if play["start"] is None or not node.is_open():
            return
        elapsed, state = now - play["start"], rest
        for seconds, step in args.steps:
            if elapsed < seconds:
                state = step
                break
            elapsed -= seconds
        if state != play["current"]:
            for report in reports(play["current"], state):
                node.send(report)
            print("spacenavigator: " + " ".join("%s=%d" % (f, state[f]) for f in FIELDS),
                  file=sys.stderr)
            play["current"] = state

    node.plug()
    print("spacenavigator: plugged in as /dev/%s" % args.node, file=sys.stderr)
    node.run(tick, 0.01)
    print("spacenavigator: unplugged", file=sys.stderr)


if __name__ == "__main__":
    main()
