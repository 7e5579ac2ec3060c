#!/bin/bash
# Starts or stops the dialer's stand-in servers on loopback (the SIP server, SIPp, is started by
# the tests and by stubs/start.sh as each needs it):
#   DNS            dnsmasq with stubs/dnsmasq.conf            127.0.0.1:53/udp
#   STUN           jstun's own demo StunServer                127.0.0.1:3478 and 127.0.0.2:3479/udp
#   provisioning   java stubs/AuthServer.java (always refuses) 127.0.0.1:8088/tcp
#   and balance
# Usage: bash stubs/standins.sh start|stop     (PIDs in $STANDINS_DIR, default /tmp/welrarel-standins)
#        bash stubs/standins.sh test [mvn args]  starts them, runs mvn -B test, stops them
set -u
cd "$(dirname "$0")/.."
DIR=${STANDINS_DIR:-/tmp/welrarel-standins}
M2=${M2_REPO:-$HOME/.m2/repository}
mkdir -p "$DIR"

listening() { ss -Hlnut 2>/dev/null | grep -qE "127\.0\.0\.1\]?:$1\s"; }
running() { [ -f "$DIR/$1.pid" ] && kill -0 "$(cat "$DIR/$1.pid")" 2>/dev/null; }

# launch NAME PORT COMMAND...: runs COMMAND in the background until 127.0.0.1:PORT listens
launch() {
	local name=$1 port=$2; shift 2
	if running "$name"; then echo "$name already running (pid $(cat "$DIR/$name.pid"))"; return 0; fi
	if listening "$port"; then echo "$name: 127.0.0.1:$port already answers (another process); not started"; return 0; fi
	"$@" >"$DIR/$name.log" 2>&1 &
	echo $! >"$DIR/$name.pid"
	for _ in $(seq 1 100); do
		if listening "$port"; then
			echo "$name up on 127.0.0.1:$port (pid $(cat "$DIR/$name.pid"))"; return 0
		fi
		running "$name" || break
		sleep 0.2
	done
	echo "$name did not start; see $DIR/$name.log" >&2; cat "$DIR/$name.log" >&2; return 1
}

start() {
	local cp rc=0
	launch dns 53 dnsmasq --keep-in-foreground --conf-file=stubs/dnsmasq.conf --pid-file="$DIR/dnsmasq.pid.own" || rc=1
	[ -f "$M2"/de/javawi/jstun/jstun/0.7.4/jstun-0.7.4.jar ] ||
		mvn -B -q dependency:get -Dartifact=de.javawi.jstun:jstun:0.7.4 -Dmaven.repo.local="$M2"
	cp=$(ls "$M2"/de/javawi/jstun/jstun/0.7.4/jstun-0.7.4.jar):$(ls "$M2"/org/slf4j/slf4j-api/*/slf4j-api-*.jar | head -1)
	launch stun 3478 java -cp "$cp" de.javawi.jstun.test.demo.StunServer 3478 127.0.0.1 3479 127.0.0.2 || rc=1
	launch auth 8088 java stubs/AuthServer.java || rc=1
	return $rc
}

stop() {
	local name pid
	for name in auth stun dns; do
		if running "$name"; then
			pid=$(cat "$DIR/$name.pid"); kill "$pid"
			while ps -o stat= -p "$pid" | grep -qv Z; do sleep 0.1; done
			echo "$name stopped"
		fi
		rm -f "$DIR/$name.pid"
	done
}

case "${1:-}" in
	start) start ;;
	stop) stop ;;
	test) shift; start; mvn -B test "$@"; rc=$?; stop; exit $rc ;;
	*) echo "usage: $0 start|stop|test" >&2; exit 2 ;;
esac
