#!/bin/bash
# Starts a MIDlet of the suite in MicroEmulator 2.0.4 on the 240x320 device (stubs/devices), together with the
# stand-in server (stubs/StandInServer.java) on 127.0.0.1:8765. Builds the suite first when target/ lacks it.
#   ./run.sh [001|002] [--headless]      001 = the word-puzzle MIDlet (default), 002 = the falling-blocks MIDlet
# The window needs a display ($DISPLAY); without one: xvfb-run ./run.sh. Saved data lives in ~/.microemulator.
cd "$(dirname "$0")" || exit 1
[ -f target/suite.jad ] || mvn -B -q -DskipTests package || exit 1
M2=~/.m2/repository/org/microemu
CP=$M2/microemu-javase-swing/2.0.4/microemu-javase-swing-2.0.4.jar:$M2/microemu-javase/2.0.4/microemu-javase-2.0.4.jar
CP=$CP:$M2/microemu-midp/2.0.4/microemu-midp-2.0.4.jar:$M2/microemu-cldc/2.0.4/microemu-cldc-2.0.4.jar
CP=$CP:$HOME/.m2/repository/asm/asm/3.1/asm-3.1.jar:stubs/devices:target/suite.jar
MIDLET=WheelOfFortuneMIDlet
MAIN=org.microemu.app.Main
for arg in "$@"; do
    case "$arg" in
        002) MIDLET=$(sed -n 's/^MIDlet-2: [^,]*,[^,]*,//p' target/suite.jad) ;;
        --headless) MAIN=org.microemu.app.Headless ;;
    esac
done
java stubs/StandInServer.java 8765 &
trap 'kill $! 2>/dev/null' EXIT
java -Djava.awt.headless=$([ $MAIN = org.microemu.app.Headless ] && echo true || echo false) \
    -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8765 -cp "$CP" \
    $MAIN --device d240x320/device.xml --rms file --propertiesjad target/suite.jad "$MIDLET"
