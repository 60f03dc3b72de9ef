#!/bin/sh
# Stand-in for a server start script: stubs/start.sh [FOLDER] (default ./server).
# Copies the plug-in and the stand-in PlaceholderAPI, Vault and LuckPerms jars into FOLDER/plugins, then starts the stand-in server.
set -e
root=$(dirname "$0")/..
folder=${1:-server}
mkdir -p "$folder/plugins"
cp "$root"/plugin/target/FlareReferrals-*.jar "$root"/stubs/placeholderapi/target/PlaceholderAPI.jar \
    "$root"/stubs/vault/target/Vault.jar "$root"/stubs/luckperms/target/LuckPerms.jar "$folder/plugins/"
exec java -jar "$root"/stubs/server/target/stand-in-server.jar "$folder"
