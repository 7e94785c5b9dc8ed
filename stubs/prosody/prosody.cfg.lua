-- Stand-in config: Debian's prosody as the XMPP server of the Otoczenie network (nimbra.example), private, loopback only.
-- Data dir: $NIMBRA_XMPP_DATA (absolute), default /tmp/nimbra-xmpp; prosody, prosodyctl and register.sh must see the same value.
local data = ENV_NIMBRA_XMPP_DATA or "/tmp/nimbra-xmpp"
require "lfs".mkdir(data)
-- mod_groups reads this file at load; register.sh appends each new pin and reloads the module.
local groups = data .. "/groups.txt"
local f = io.open(groups, "r")
if f then f:close() else f = io.open(groups, "w"); f:write("[+Nimbra]\n"); f:close() end

run_as_root = true
data_path = data
pidfile = data .. "/prosody.pid"
log = { { levels = { min = "info" }, to = "file", filename = data .. "/prosody.log" } }
admins = {}
certificates = data -- none needed: no TLS

modules_enabled = { "roster"; "saslauth"; "legacyauth"; "disco"; "presence"; "message"; "iq";
	"offline"; "groups"; "ping"; "version"; "admin_shell" }
modules_disabled = { "s2s"; "tls" }

authentication = "internal_plain"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true

c2s_ports = { 5222 }
c2s_interfaces = { "127.0.0.1" }
s2s_ports = {}
http_ports = {}
https_ports = {}
component_ports = {}

VirtualHost "nimbra.example"
	groups_file = groups
