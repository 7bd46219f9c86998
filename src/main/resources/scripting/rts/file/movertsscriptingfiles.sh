#!/bin/sh
# Moves the file recovery scripts and request uploaded beside this one into the scripts folder they run from.
DIR=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$DIR/scripts" || exit 1
for f in request.json json.sh mount.sh filerecoveryservice.sh listfilesystem.sh; do
    if [ -f "$DIR/$f" ]; then
        mv -f "$DIR/$f" "$DIR/scripts/$f" && chmod 755 "$DIR/scripts/$f" || exit 1
    fi
done
exit 0
