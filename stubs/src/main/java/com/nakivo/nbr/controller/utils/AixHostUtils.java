// Stand-in for the maker's own controller library (com.nakivo.nbr), which no package registry serves.
package com.nakivo.nbr.controller.utils;

import com.company.product.api.plugin.features.transporter.call.CollectFileLevelInfoRequest;

/**
 * Shell scripts that collect what discovery needs from an AIX machine, in the "KEY=VALUE" form
 * that AixPlatformHelper parses.
 */
public final class AixHostUtils {

    /**
     * AIX host information for sh: OS level, system id, processors, memory (MB), physical disks,
     * logical volumes of the active volume groups with the disks they lie on, and network adapters.
     */
    static final String AIX_HOST_INFO = """
            PATH=$PATH:/usr/sbin:/usr/bin:/etc
            D=' @@@ '
            echo "OS_NAME=\\"AIX\\""
            echo "OS_VERSION=\\"$(oslevel)\\""
            echo "HOST_NAME=$(hostname)"
            echo "BIOS_TYPE=bios"
            BIOS_ID=$(lsattr -El sys0 -a os_uuid -F value 2>/dev/null)
            [ -z "$BIOS_ID" ] && BIOS_ID=$(uname -u)
            echo "BIOS_ID=$BIOS_ID"
            echo "CPU_ARCHITECTURE=powerpc"
            CORES=$(lsdev -Cc processor | grep -c Available)
            [ "$CORES" -gt 0 ] || CORES=1
            MODEL=$(lsattr -El proc0 -a type -F value 2>/dev/null)
            echo "CPU=UUID=CPU0${D}CORES=$CORES${D}MODEL=$MODEL"
            echo "MEMORY=$(( $(lsattr -El sys0 -a realmem -F value) / 1024 ))"
            BOOT_DISK=$(bootinfo -b 2>/dev/null)
            lspv | while read -r hd pvid vg state; do
              mb=$(bootinfo -s "$hd" 2>/dev/null)
              [ -z "$mb" ] && continue
              echo "DISK=ID=/dev/$hd${D}NAME=$hd${D}SIZE=$((mb * 1048576))${D}DRIVER_TYPE=2${D}PARTITION_TYPE=LOOP${D}DISK_CONTROLLER_TYPE=SCSI${D}DiskSectorSize=512${D}IS_NAKIVO_ISCSI=FALSE"
            done
            for vg in $(lsvg -o); do
              for lv in $(lsvg -l "$vg" | awk 'NR > 2 {print $1}'); do
                info=$(lslv "$lv")
                lps=$(echo "$info" | awk '/^LPs:/ {print $2}')
                ppmb=$(echo "$info" | awk -F'PP SIZE:' 'NF > 1 {split($2, a, " "); print a[1]}')
                uuid=$(echo "$info" | awk -F'LV IDENTIFIER:' 'NF > 1 {split($2, a, " "); print a[1]}')
                vfs=$(echo "$info" | awk -F'TYPE:' '/^TYPE:/ {split($2, a, " "); print a[1]}')
                disk=$(lslv -l "$lv" | awk 'NR > 2 {print $1; exit}')
                boot=
                [ "$vfs" = "boot" ] && boot=$BOOT_DISK
                echo "VOLUME=VOLUME_ID=/dev/$lv${D}NAME=/dev/$lv${D}SIZE=$(( ${lps:-0} * ${ppmb:-0} * 1048576 ))${D}DRIVER_TYPE=9${D}DISK_ID=/dev/$disk${D}UUID=$uuid${D}PARTITION_TYPE=LVM${D}VFS=$vfs${D}BOOT_VOLUME_NUMBER=$boot"
              done
              for hd in $(lsvg -p "$vg" | awk 'NR > 2 {print $1}'); do
                pvid=$(lspv | awk -v d="$hd" '$1 == d {print $2}')
                sectors=$(( $(bootinfo -s "$hd") * 2048 ))
                for lv in $(lspv -l "$hd" | awk 'NR > 2 {print $1}'); do
                  echo "PV=UUID=$pvid${D}PATH=/dev/$hd${D}VG_NAME=$vg${D}SIZE=$sectors${D}LOGICAL_VOLUME=/dev/$lv"
                done
              done
            done
            for ent in $(lsdev -Cc adapter -F name | grep '^ent'); do
              n=${ent#ent}
              mac=$(entstat -d "$ent" 2>/dev/null | awk -F': ' '/Hardware Address/ {print $2; exit}')
              ip=$(lsattr -El "en$n" -a netaddr -F value 2>/dev/null)
              echo "NIC=NAME=en$n${D}MAC=$mac${D}IP=$ip"
            done
            """;

    private AixHostUtils() {
    }

    /**
     * The one-line command that answers a file-level request on AIX: LIST_FOLDER prints
     * "epoch-seconds path" per subfolder with '%' and white space percent-encoded, CHECK_FOLDER
     * prints EXISTS for a folder, GET_MOUNTED_ON prints the mount point of the folder.
     */
    public static String getCollectFileLevelInfoScriptByString(CollectFileLevelInfoRequest request) {
        String folder = LinuxHostUtils.quote(request.getTargetFolder());
        String command = switch (request.getCommand()) {
            case LIST_FOLDER -> "perl -e " + LinuxHostUtils.quote(
                    "my $f = $ARGV[0]; opendir(D, $f) or die \"ls: $f: $!\\n\";"
                            + " for (sort readdir D) { next if /^\\.\\.?$/; my $p = ($f eq '/' ? '' : $f) . '/' . $_;"
                            + " next if -l $p || !-d $p; my $m = (stat $p)[9];"
                            + " (my $e = $p) =~ s/([%\\s])/sprintf('%%%02X', ord $1)/ge; print \"$m $e\\n\" }")
                    + " " + folder;
            case CHECK_FOLDER -> "if [ -d " + folder + " ]; then echo EXISTS; else echo MISSING; fi";
            case GET_MOUNTED_ON -> "df -P " + folder + " | awk 'NR==2 {print $NF}'";
            default -> throw new IllegalArgumentException("Unsupported file-level command: " + request.getCommand());
        };
        return "sh -c " + LinuxHostUtils.quote(command) + " 2>&1";
    }
}
