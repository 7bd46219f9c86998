#!/bin/sh
# Lists the folders in the folder that request.json names (the root folder when it names none) as the data of the result.
. "$(cd "$(dirname "$0")" && pwd)/json.sh"
path=$(request_field path)
path=${path:-/}
log "Listing the folders of $path"
[ -d "$path" ] || finish 1 "No folder $path"
for f in "$path"/* "$path"/.[!.]* "$path"/..?*; do
    [ -d "$f" ] && printf '%s\n' "${f##*/}" >>"$DATA"
done
finish 0 "Listed $path"
