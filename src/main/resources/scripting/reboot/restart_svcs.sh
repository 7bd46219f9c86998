#!/bin/sh
# Restarts the product's services (the transporter, then the director). The restart runs apart from the director, whose stop
# would end this script; what it does goes to /tmp/nkv-install.log.
LOG=/tmp/nkv-install.log
RESTART='for s in bhsvc backup_replication; do
    if command -v systemctl >/dev/null 2>&1 && systemctl cat "$s.service" >/dev/null 2>&1; then systemctl restart "$s.service";
    elif [ -x "/etc/init.d/$s" ]; then "/etc/init.d/$s" restart;
    else service "$s" restart; fi
    echo "$(date) restarted $s: $?"
done'
echo "$(date) restarting the product services" >>"$LOG"
if command -v systemd-run >/dev/null 2>&1 && [ -d /run/systemd/system ]; then
    systemd-run --unit="product-restart-$(date +%s)" /bin/sh -c "($RESTART) >>$LOG 2>&1" >>"$LOG" 2>&1 && exit 0
fi
nohup setsid /bin/sh -c "($RESTART) >>$LOG 2>&1" >/dev/null 2>&1 &
exit 0
