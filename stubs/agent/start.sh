#!/bin/sh
# Stand-in for the network device's SNMP agent: Debian's snmpsim serving public.snmprec
# (community "public") on 127.0.0.1:161. Installs snmpsim when missing, starts it in the
# background unless an agent already answers there, and waits until one does.
here=$(cd "$(dirname "$0")" && pwd)

answers() {
   # a v1 get of 1.3.6.1.2.1 with community "public"; any reply will do
   python3 -c "import socket; s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM); s.settimeout(1)
s.sendto(bytes.fromhex('302302010004067075626c6963a016020101020100020100300b300906052b060102010500'), ('127.0.0.1', 161)); s.recv(1500)" 2>/dev/null
}

answers && exit 0
command -v snmpsimd >/dev/null || { apt-get update -qq && apt-get install -y -qq snmpsim >/dev/null; } || exit 1
data=$(mktemp -d)
cp "$here/public.snmprec" "$data/"
chmod -R a+rX "$data"
snmpsimd --data-dir="$data" --agent-udpv4-endpoint=127.0.0.1:161 \
   --process-user=nobody --process-group=nogroup >"$data/agent.log" 2>&1 &
for i in $(seq 60); do
   answers && exit 0
   sleep 1
done
echo "snmp agent did not answer; see $data/agent.log" >&2
exit 1
