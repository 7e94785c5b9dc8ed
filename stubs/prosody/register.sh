#!/bin/sh
# Stand-in glue for the portal's account creation on the XMPP side: makes/updates the prosody account <pin>@nimbra.example
# and puts it into the shared group, so that every Otoczenie user sees the others' presence. Usage: register.sh <pin> <password>
set -e
cfg="$(dirname "$0")/prosody.cfg.lua"
data="${NIMBRA_XMPP_DATA:-/tmp/nimbra-xmpp}"
prosodyctl --config "$cfg" register "$1" nimbra.example "$2"
jid="$(printf '%s' "$1" | tr 'A-Z' 'a-z')@nimbra.example"
grep -qxF "$jid" "$data/groups.txt" || echo "$jid" >> "$data/groups.txt"
# If prosody runs: reload mod_groups and rebuild the rosters of the users online now, so they see the new member at once.
prosodyctl --config "$cfg" shell '>local h="nimbra.example"; require"core.modulemanager".reload(h,"groups"); prosody.hosts[h].roster_cache=nil; local rm=require"core.rostermanager"; for j,u in pairs(prosody.bare_sessions) do local n,d=j:match("^(.-)@(.+)$"); if d==h then u.roster=nil; local r=rm.load_roster(n,d); for _,s in pairs(u.sessions) do s.roster=r end end end' >/dev/null 2>&1 || true
