#!/bin/sh
# Prints the partitions and logical volumes of this Linux machine, one line each:
# VOLUME=ID=<partition> @@@ NAME=... @@@ SIZE=<bytes> @@@ DRIVER_TYPE=2 @@@ DISK_ID=<disk> @@@ UUID=<file system uuid>
#   @@@ PARTITION_TYPE=... @@@ PARTITION_UUID=... @@@ MOUNTPOINT=... @@@ DISK_IDENTIFIER=<partition table id> @@@ BOOT_VOLUME_NUMBER=...
# LVM=UUID=<lv uuid> @@@ PATH=<lv path> @@@ SIZE=<512-byte sectors> @@@ VOLUME=<physical volume> @@@ FILE_SYSTEM=... @@@
#   FILE_SYSTEM_VERSION=... @@@ MOUNTPOINT=...
PATH=$PATH:/sbin:/usr/sbin
D=' @@@ '
BOOT_SRC=$(findmnt -n -o SOURCE /boot 2>/dev/null || findmnt -n -o SOURCE / 2>/dev/null)
BOOT_PART=$(basename "$(readlink -f "$BOOT_SRC" 2>/dev/null)")
BOOT_NUM=$(cat "/sys/class/block/$BOOT_PART/partition" 2>/dev/null)
BOOT_DISK=$(basename "$(readlink -f "/sys/class/block/$BOOT_PART/.." 2>/dev/null)")
for dev in /sys/block/*; do
    name=${dev##*/}
    case $name in loop*|ram*|sr*|fd*|dm-*|md*|zram*|nbd*) continue ;; esac
    [ -e "$dev/device" ] || continue
    ptuuid=$(blkid -p -s PTUUID -o value "/dev/$name" 2>/dev/null)
    for part in "$dev/$name"*; do
        [ -e "$part/partition" ] || continue
        pname=${part##*/}
        ptype=$(blkid -p -s PART_ENTRY_TYPE -o value "/dev/$pname" 2>/dev/null)
        [ "$ptype" = "0xf" ] && ptype=0x0f
        bootnum=
        [ "$name" = "$BOOT_DISK" ] && bootnum=$BOOT_NUM
        echo "VOLUME=ID=/dev/$pname${D}NAME=/dev/$pname${D}SIZE=$(( $(cat "$part/size") * 512 ))${D}DRIVER_TYPE=2${D}DISK_ID=/dev/$name${D}UUID=$(blkid -s UUID -o value "/dev/$pname" 2>/dev/null)${D}PARTITION_TYPE=$ptype${D}PARTITION_UUID=$(blkid -p -s PART_ENTRY_UUID -o value "/dev/$pname" 2>/dev/null)${D}MOUNTPOINT=$(findmnt -n -o TARGET "/dev/$pname" 2>/dev/null | head -n 1)${D}DISK_IDENTIFIER=$ptuuid${D}BOOT_VOLUME_NUMBER=$bootnum"
    done
done
if command -v lvs >/dev/null 2>&1; then
    lvs --noheadings --separator '|' --units s --nosuffix -o lv_uuid,lv_path,lv_size,devices 2>/dev/null |
    while IFS='|' read -r uuid lv size devices; do
        uuid=$(echo $uuid); lv=$(echo $lv); size=$(echo $size)
        for pv in $(echo "$devices" | tr ',' ' '); do
            echo "LVM=UUID=$uuid${D}PATH=$lv${D}SIZE=$size${D}VOLUME=${pv%%(*}${D}FILE_SYSTEM=$(blkid -s TYPE -o value "$lv" 2>/dev/null)${D}FILE_SYSTEM_VERSION=$(blkid -s VERSION -o value "$lv" 2>/dev/null)${D}MOUNTPOINT=$(findmnt -n -o TARGET "$lv" 2>/dev/null | head -n 1)"
        done
    done
fi
exit 0
