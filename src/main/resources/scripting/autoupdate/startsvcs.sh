#!/bin/sh
# Starts the product's services again (the director and the transporter), after a failed update was rolled back.
result=0
for SERVICE in backup_replication bhsvc; do
    if command -v systemctl >/dev/null 2>&1 && systemctl cat "$SERVICE.service" >/dev/null 2>&1; then
        systemctl start "$SERVICE.service" || result=1
    elif [ -x "/etc/init.d/$SERVICE" ]; then
        "/etc/init.d/$SERVICE" start || result=1
    else
        service "$SERVICE" start || result=1
    fi
done
exit $result
