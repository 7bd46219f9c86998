#!/bin/sh
# mount.sh SOURCE MOUNTPOINT [CREDENTIALS_FILE]: mounts the partition SOURCE, or the CIFS share SOURCE (//server/share)
# with the user name, password and domain of the credentials file, on MOUNTPOINT, which it makes when missing.
PATH=$PATH:/sbin:/usr/sbin:/usr/local/sbin
mkdir -p "$2" || exit 1
case $1 in
    //*) exec mount -t cifs "$1" "$2" -o "credentials=$3" ;;
    *) exec mount "$1" "$2" ;;
esac
