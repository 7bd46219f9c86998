#!/bin/sh
# Checks that this machine can run the agent, before it is installed.
#   -s  the security settings that would block the agent's port 9445 (FirewallD, SELinux)
#   -d  the disk tools the agent mounts recovery points with (parted, fdisk, the iSCSI initiator); Linux only
# Exit codes: 0 ready, 4 FirewallD blocks the port, 5 not run as root, 6/7 parted missing/not runnable,
# 8/9 fdisk missing/not runnable, 10 iSCSI initiator missing, 11 iscsid not running, 14 SELinux enforcing,
# 16 iscsid not runnable, 17 iscsiadm not runnable.
PATH=$PATH:/sbin:/usr/sbin:/usr/local/sbin
SECURITY=0
DISKS=0
for arg in "$@"; do
    case "$arg" in
        -s) SECURITY=1 ;;
        -d) DISKS=1 ;;
    esac
done

[ "$(id -u)" = "0" ] || exit 5

if [ $SECURITY = 1 ]; then
    if command -v firewall-cmd >/dev/null 2>&1 && firewall-cmd --state >/dev/null 2>&1 \
        && ! firewall-cmd --query-port=9445/tcp >/dev/null 2>&1; then
        exit 4
    fi
    if command -v getenforce >/dev/null 2>&1 && [ "$(getenforce 2>/dev/null)" = "Enforcing" ]; then
        exit 14
    fi
fi

# $1 the tool, $2 the code when it is missing, $3 the code when it can't be run
tool() {
    found=$(command -v "$1" 2>/dev/null) || exit "$2"
    [ -x "$found" ] || exit "$3"
}

if [ $DISKS = 1 ] && [ "$(uname -s)" = "Linux" ]; then
    tool parted 6 7
    tool fdisk 8 9
    tool iscsiadm 10 17
    tool iscsid 10 16
    if command -v systemctl >/dev/null 2>&1; then
        systemctl is-active iscsid >/dev/null 2>&1 || systemctl is-active iscsid.socket >/dev/null 2>&1 || exit 11
    else
        pgrep -x iscsid >/dev/null 2>&1 || exit 11
    fi
fi
exit 0
