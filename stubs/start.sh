#!/bin/sh
# Stand-in for a server start script: stubs/start.sh [FOLDER] (default ./server).
# Copies the plug-in and the stand-in PlaceholderAPI, Vault and LuckPerms jars into FOLDER/plugins, then starts the stand-in server,
# which serves FOLDER/web on 127.0.0.1 as the outside web (update feed, downloads): no run calls an outside address.
set -e
root=$(dirname "$0")/..
folder=${1:-server}
mkdir -p "$folder/plugins" "$folder/web"
cp "$root"/plugin/target/FlareReferrals-*.jar "$root"/stubs/placeholderapi/target/PlaceholderAPI.jar \
    "$root"/stubs/vault/target/Vault.jar "$root"/stubs/luckperms/target/LuckPerms.jar "$folder/plugins/"
exec java -Dstandin.web="$folder/web" -jar "$root"/stubs/server/target/stand-in-server.jar "$folder"
