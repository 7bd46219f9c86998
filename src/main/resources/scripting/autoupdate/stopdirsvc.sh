#!/bin/sh
# Stops the product's service (the director), before a failed update is rolled back.
SERVICE=backup_replication
if command -v systemctl >/dev/null 2>&1 && systemctl cat "$SERVICE.service" >/dev/null 2>&1; then
    exec systemctl stop "$SERVICE.service"
fi
if [ -x "/etc/init.d/$SERVICE" ]; then
    exec "/etc/init.d/$SERVICE" stop
fi
exec service "$SERVICE" stop
