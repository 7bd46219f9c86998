#!/bin/sh
# Starts the update daemon apart from the product's service, so that it outlives the product while the installer replaces it.
DIR=$(cd "$(dirname "$0")" && pwd)
chmod 755 "$DIR/start"
if command -v systemd-run >/dev/null 2>&1 && [ -d /run/systemd/system ]; then
    exec systemd-run --unit="product-update-$(date +%s)" /bin/sh "$DIR/start"
fi
nohup setsid /bin/sh "$DIR/start" >/dev/null 2>&1 &
exit 0
