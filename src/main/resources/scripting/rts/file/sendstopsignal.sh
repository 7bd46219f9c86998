#!/bin/sh
# Hands the stop signal uploaded beside this script to the running file recovery script, which watches its scripts folder.
DIR=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$DIR/scripts" && mv -f "$DIR/stop.signal" "$DIR/scripts/stop.signal"
