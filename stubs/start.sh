#!/bin/bash
# Starts the app (not a test): the stand-ins up (stubs/standins.sh), the SIP stand-in (SIPp with
# stubs/uas.xml, G.729, RTP echo) on 127.0.0.1:5060, then the app run in Robolectric from
# SplashScreen as the launcher starts it (src/test/java/com/welrarel/start/AppStart.java) for
# START_SECONDS (default 30). Each screen is printed ("[screen] ...") and saved as a PNG under
# target/screens. A fresh install stops at the first-run dialog; with START_USER and
# START_PASSWORD the app starts as after a first run that stored that account and goes on to the
# sign-in, where it stops: the provisioning stand-in always refuses.
# Usage: [START_USER=1001 START_PASSWORD=secret] bash stubs/start.sh [mvn args]
cd "$(dirname "$0")/.."
bash stubs/standins.sh start || { bash stubs/standins.sh stop; exit 1; }
sipp -sf stubs/uas.xml -i 127.0.0.1 -p 5060 -mi 127.0.0.1 -mp 6000 -rtp_echo -key codec 18 \
	-key rtp_port 6000 -default_behaviors none -nostdin >/tmp/welrarel-sipp.log 2>&1 &
SIPP=$!
mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
	-Dwelrarel.start.seconds="${START_SECONDS:-30}" -Dwelrarel.start.user="${START_USER:-}" \
	-Dwelrarel.start.password="${START_PASSWORD:-}" "$@"
rc=$?
kill $SIPP 2>/dev/null
bash stubs/standins.sh stop
exit $rc
