// Stand-in for the maker's own controller library (com.nakivo.nbr), which no package registry serves.
package com.nakivo.nbr.controller.utils;

import com.company.product.api.plugin.features.transporter.call.CollectFileLevelInfoRequest;

/**
 * Shell scripts that collect what discovery needs from a Linux machine, printing it as the
 * "KEY=VALUE" lines (sub-values joined with " @@@ ") that LinuxPlatformHelper and
 * AixPlatformHelper parse.
 */
public final class LinuxHostUtils {

    /**
     * Re-runs the script under sudo when it does not run as root and a password is given. The
     * password goes in with {@code -S} and no prompt.
     */
    private static final String SUDO_PREAMBLE = """
            if [ "$(id -u)" != "0" ] && [ -n "$SUDO_PASSWORD" ]; then
              printf '%s\\n' "$SUDO_PASSWORD" | sudo -S -p '' "${BASH:-/bin/sh}" "$0"
              exit $?
            fi
            SUDO_PASSWORD=
            """;

    /**
     * Linux host information: OS, firmware, CPUs, memory (MB), disks and partitions from sysfs
     * and blkid, LVM physical and logical volumes, network adapters and video adapters. An Ubuntu
     * machine without any desktop package (bar the skipped ones) is reported as a server.
     */
    private static final String LINUX_HOST_INFO = """
            PATH=$PATH:/sbin:/usr/sbin
            D=' @@@ '
            if [ -r /etc/os-release ]; then . /etc/os-release; fi
            OS_PRETTY="${PRETTY_NAME:-$(uname -s)}"
            case "$(echo "$OS_PRETTY" | tr 'A-Z' 'a-z')" in
              *ubuntu*)
                desktop=
                for pkg in ubuntu-desktop ubuntu-desktop-minimal kubuntu-desktop xubuntu-desktop lubuntu-desktop ubuntu-mate-desktop ubuntucinnamon-desktop ubuntu-budgie-desktop; do
                  case ",$SKIP_INDICATORS," in *",$pkg,"*) continue;; esac
                  if dpkg-query -W -f='${Status}' "$pkg" 2>/dev/null | grep -q 'ok installed'; then desktop=$pkg; fi
                done
                case "$(echo "$OS_PRETTY" | tr 'A-Z' 'a-z')" in *server*) ;; *) [ -z "$desktop" ] && OS_PRETTY="$OS_PRETTY Server";; esac
                ;;
            esac
            echo "OS_NAME=\\"$OS_PRETTY\\""
            echo "OS_VERSION=\\"${VERSION_ID:-$(uname -r)}\\""
            echo "HOST_NAME=$(hostname)"
            if [ -d /sys/firmware/efi ]; then echo "BIOS_TYPE=uefi"; else echo "BIOS_TYPE=bios"; fi
            BIOS_ID=$(cat /sys/class/dmi/id/product_uuid 2>/dev/null)
            [ -z "$BIOS_ID" ] && BIOS_ID=$(dmidecode -s system-uuid 2>/dev/null)
            echo "BIOS_ID=$BIOS_ID"
            echo "CPU_ARCHITECTURE=$(uname -m)"
            MODEL=$(grep -m1 -i '^model name' /proc/cpuinfo | cut -d: -f2- | sed 's/^ *//')
            [ -z "$MODEL" ] && MODEL=$(grep -m1 '^cpu' /proc/cpuinfo | cut -d: -f2- | sed 's/^ *//')
            SOCKETS=$(grep '^physical id' /proc/cpuinfo | sort -u | wc -l)
            [ "$SOCKETS" -gt 0 ] || SOCKETS=1
            THREADS=$(grep -c '^processor' /proc/cpuinfo)
            CORES=$((THREADS / SOCKETS)); [ "$CORES" -gt 0 ] || CORES=1
            i=0
            while [ $i -lt $SOCKETS ]; do echo "CPU=UUID=CPU$i${D}CORES=$CORES${D}MODEL=$MODEL"; i=$((i + 1)); done
            echo "MEMORY=$(( $(awk '/^MemTotal:/ {print $2}' /proc/meminfo) / 1024 ))"
            BOOT_SRC=$(findmnt -n -o SOURCE /boot 2>/dev/null || findmnt -n -o SOURCE / 2>/dev/null)
            BOOT_PART=$(basename "$(readlink -f "$BOOT_SRC" 2>/dev/null)")
            BOOT_NUM=$(cat "/sys/class/block/$BOOT_PART/partition" 2>/dev/null)
            BOOT_DISK=$(basename "$(readlink -f "/sys/class/block/$BOOT_PART/.." 2>/dev/null)")
            for dev in /sys/block/*; do
              name=${dev##*/}
              case $name in loop*|ram*|sr*|fd*|dm-*|md*|zram*|nbd*) continue;; esac
              [ -e "$dev/device" ] || continue
              size=$(( $(cat "$dev/size") * 512 ))
              sector=$(cat "$dev/queue/logical_block_size" 2>/dev/null)
              pt=$(blkid -p -s PTTYPE -o value "/dev/$name" 2>/dev/null)
              [ "$pt" = "dos" ] && pt=msdos
              [ -z "$pt" ] && pt=loop
              ptuuid=$(blkid -p -s PTUUID -o value "/dev/$name" 2>/dev/null)
              case $name in
                nvme*) ctl=NVME;;
                vd*) ctl=VIRTIO;;
                *) ctl=$(lsblk -d -n -o TRAN "/dev/$name" 2>/dev/null | tr -d ' '); [ -z "$ctl" ] && ctl=SCSI;;
              esac
              case "$(cat "$dev/device/vendor" 2>/dev/null)" in *NAKIVO*|*nakivo*) iscsi=TRUE;; *) iscsi=FALSE;; esac
              echo "DISK=ID=/dev/$name${D}NAME=$name${D}SIZE=$size${D}DRIVER_TYPE=2${D}PARTITION_TYPE=$pt${D}DISK_CONTROLLER_TYPE=$ctl${D}DiskSectorSize=$sector${D}IS_NAKIVO_ISCSI=$iscsi"
              for part in "$dev"/"$name"*; do
                [ -e "$part/partition" ] || continue
                pname=${part##*/}
                psize=$(( $(cat "$part/size") * 512 ))
                ptype=$(blkid -p -s PART_ENTRY_TYPE -o value "/dev/$pname" 2>/dev/null)
                [ "$ptype" = "0xf" ] && ptype=0x0f
                puuid=$(blkid -p -s PART_ENTRY_UUID -o value "/dev/$pname" 2>/dev/null)
                bootnum=
                [ "$name" = "$BOOT_DISK" ] && bootnum=$BOOT_NUM
                echo "VOLUME=VOLUME_ID=/dev/$pname${D}NAME=/dev/$pname${D}SIZE=$psize${D}DRIVER_TYPE=2${D}DISK_ID=/dev/$name${D}PARTITION_TYPE=$ptype${D}PARTITION_UUID=$puuid${D}DISK_IDENTIFIER=$ptuuid${D}BOOT_VOLUME_NUMBER=$bootnum"
              done
            done
            if command -v pvs >/dev/null 2>&1; then
              pvs --noheadings --separator '|' --units s --nosuffix -o pv_uuid,pv_name,vg_name,pv_size 2>/dev/null |
              while IFS='|' read -r uuid pv vg size; do
                uuid=$(echo $uuid); pv=$(echo $pv); vg=$(echo $vg); size=$(echo $size)
                lvpaths=$(lvs --noheadings -o lv_path "$vg" 2>/dev/null | tr -d ' ' | tr '\\n' ',')
                echo "PV=UUID=$uuid${D}PATH=$pv${D}VG_NAME=$vg${D}SIZE=$size${D}LOGICAL_VOLUME=$lvpaths"
              done
              lvs --noheadings --separator '|' --units s --nosuffix -o lv_uuid,lv_path,lv_size,devices 2>/dev/null |
              while IFS='|' read -r uuid lv size devices; do
                uuid=$(echo $uuid); lv=$(echo $lv); size=$(echo $size)
                fs=$(blkid -s TYPE -o value "$lv" 2>/dev/null)
                fsver=$(blkid -s VERSION -o value "$lv" 2>/dev/null)
                for pv in $(echo "$devices" | tr ',' ' '); do
                  echo "LVM=UUID=$uuid${D}PATH=$lv${D}SIZE=$size${D}VOLUME=${pv%%(*}${D}FILE_SYSTEM=$fs${D}FILE_SYSTEM_VERSION=$fsver"
                done
              done
            fi
            for nic in /sys/class/net/*; do
              name=${nic##*/}
              [ "$name" = "lo" ] && continue
              mac=$(cat "$nic/address" 2>/dev/null)
              [ -z "$mac" ] || [ "$mac" = "00:00:00:00:00:00" ] && continue
              ip=$(ip -4 -o addr show dev "$name" 2>/dev/null | awk '{print $4}' | cut -d/ -f1 | head -n 1)
              echo "NIC=NAME=$name${D}MAC=$mac${D}IP=$ip"
            done
            if command -v lspci >/dev/null 2>&1; then
              lspci 2>/dev/null | grep -i -e 'vga compatible' -e '3d controller' -e 'display controller' |
              while read -r slot rest; do
                desc=${rest#*: }
                echo "VIDEO_ADAPTER=VENDOR=${desc%% *}${D}MODEL=$desc${D}SIZE="
              done
            fi
            """;

    private LinuxHostUtils() {
    }

    /**
     * The host information script, for sh (AIX) or bash (Linux).
     *
     * @param sudoPassword password for sudo when the SSH user is not root, or null to run as is
     * @param skipIndicators comma-separated desktop packages that do not make an Ubuntu machine a
     *            workstation, or null
     */
    public static String getCollectHostInfoScriptText(String sudoPassword, boolean isAix, String skipIndicators) {
        return "#!/bin/sh\n"
                + "SUDO_PASSWORD=" + quote(sudoPassword == null ? "" : sudoPassword) + "\n"
                + SUDO_PREAMBLE
                + "SKIP_INDICATORS=" + quote(skipIndicators == null ? "" : skipIndicators.replace(" ", "")) + "\n"
                + (isAix ? AixHostUtils.AIX_HOST_INFO : LINUX_HOST_INFO);
    }

    /**
     * The one-line command that answers a file-level request on Linux, run through sudo unless the
     * user is root: LIST_FOLDER prints a header line, then "epoch-seconds path" per subfolder (an
     * "ls:" error for a bad path); CHECK_FOLDER prints df's output or its "df:" error;
     * GET_MOUNTED_ON prints the mount point of the folder.
     */
    public static String getCollectFileLevelInfoScriptByString(String username, String suPassword,
                                                               CollectFileLevelInfoRequest request) {
        String folder = quote(request.getTargetFolder());
        String command = switch (request.getCommand()) {
            case LIST_FOLDER -> "ls -d -- " + folder + " >/dev/null && echo FOLDERS && find " + folder
                    + " -mindepth 1 -maxdepth 1 -type d -printf '%T@ %p\\n' | sed 's/^\\([0-9]*\\)\\.[0-9]* /\\1 /'";
            case CHECK_FOLDER -> "test -d " + folder + " && df -P -- " + folder + " || echo 'df: " + request.getTargetFolder().replace("'", "") + ": No such directory'";
            case GET_MOUNTED_ON -> "df -P -- " + folder
                    + " | awk 'NR==2 {for (i = 6; i <= NF; i++) printf \"%s%s\", $i, (i < NF ? \" \" : \"\\n\")}'";
            default -> throw new IllegalArgumentException("Unsupported file-level command: " + request.getCommand());
        };
        if ("root".equals(username) || suPassword == null) {
            return "sh -c " + quote(command + " 2>&1") + " 2>&1";
        }
        return "printf '%s\\n' " + quote(suPassword) + " | sudo -S -p '' sh -c " + quote(command + " 2>&1") + " 2>&1";
    }

    /**
     * The value in single quotes for sh.
     */
    static String quote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
