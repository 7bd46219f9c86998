#!/bin/sh
# Restarts the transporter service of this machine. $1: the transporter's folder.
# Exit 0 when restarted, 99 when the machine has no service control for the transporter, any other code when the restart failed.
TRANSPORTER_ROOT="$1"
SERVICE=bhsvc
if command -v systemctl >/dev/null 2>&1 && systemctl cat "$SERVICE.service" >/dev/null 2>&1; then
    systemctl restart "$SERVICE.service"
    exit $?
fi
if [ -x "/etc/init.d/$SERVICE" ]; then
    "/etc/init.d/$SERVICE" restart
    exit $?
fi
if command -v service >/dev/null 2>&1 && service "$SERVICE" status >/dev/null 2>&1; then
    service "$SERVICE" restart
    exit $?
fi
echo "No service control for the transporter in ${TRANSPORTER_ROOT:-this machine}"
exit 99
