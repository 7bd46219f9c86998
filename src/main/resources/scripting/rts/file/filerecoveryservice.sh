#!/bin/sh
# Copies the files and folders that request.json names out of the mounted backup: to where they were (recoveryType
# ORIGINAL: into the partition of this machine that holds the file system of the backed-up one, mounted by mount.sh when
# it is not), or into the folder or CIFS share that the request names (CUSTOM). An existing file is replaced with
# overwriteBehaviour OVERWRITE, kept with SKIP, and else kept beside the recovered one, named recovered_<name>. The
# stop signal ends the copying; the result lists what was recovered and warns of what was not.
. "$(cd "$(dirname "$0")" && pwd)/json.sh"
overwrite=$(request_field overwriteBehaviour)
MNT=$DIR/mnt
mounts=
trap 'rm -f "$DIR/files.txt" "$DIR/mounted.txt" "$DIR/cifs.txt"; for m in $mounts; do umount "$m" && rmdir "$m"; done' EXIT

# copy SOURCE FOLDER: copies SOURCE into FOLDER.
copy() {
    src=${1%/}
    to=$2/${src##*/}
    if [ -e "$to" ] || [ -L "$to" ]; then
        case $overwrite in
            OVERWRITE) rm -rf "$to" ;;
            SKIP) log "Kept $to"; return ;;
            *) to=$2/recovered_${src##*/} ;;
        esac
    fi
    if mkdir -p "$2" && cp -pR "$src" "$to"; then
        log "Recovered $src to $to"
        printf '%s\n' "$to" >>"$DATA"
    else
        warn "Cannot recover $src to $2"
    fi
}

# mounted NAME SOURCE [CREDENTIALS_FILE]: mounts SOURCE on $MNT/NAME through mount.sh.
mounted() {
    sh "$DIR/mount.sh" "$2" "$MNT/$1" "$3" && mounts="$MNT/$1 $mounts"
}

request_field files >"$DIR/files.txt"
case $(request_field recoveryType) in
    CUSTOM)
        target=$(request_field path)
        if [ "$(request_field location)" = CIFS ]; then
            credentials=$(request_field credentials)
            user=$(printf '%s' "$credentials" | json_field username)
            (umask 077 && printf 'username=%s\npassword=%s\n' "${user#*\\}" "$(printf '%s' "$credentials" | json_field password)" >"$DIR/cifs.txt")
            case $user in *\\*) echo "domain=${user%%\\*}" >>"$DIR/cifs.txt" ;; esac
            share=$(printf '%s' "$target" | cut -d/ -f1-4)
            mounted share "$share" "$DIR/cifs.txt" || finish 3 "Cannot mount $share"
            target=$MNT/share${target#"$share"}
        fi
        mkdir -p "$target" || finish 3 "Cannot make the folder $target"
        log "Recovering to $target"
        while IFS= read -r file; do
            stopped && finish 1 "The recovery was stopped"
            copy "$file" "$target"
        done <"$DIR/files.txt"
        ;;
    ORIGINAL)
        request_field mounted >"$DIR/mounted.txt"
        n=0
        while IFS= read -r file; do
            stopped && finish 1 "The recovery was stopped"
            file=$(printf '%s' "$file" | tr -s /)
            root= rel=
            while IFS='=' read -r mountpath device; do
                mountpath=/$(printf '%s' "$mountpath" | tr -s / | sed 's#^/##; s#/$##')
                case $file in *"$mountpath"/*)
                    rel=${file#*"$mountpath"}
                    uuid=$(blkid -s UUID -o value "$device")
                    live=$([ -n "$uuid" ] && blkid -t "UUID=$uuid" -o device | grep -vx "$(readlink -f "$device")" | head -n 1)
                    root=$(findmnt -n -o TARGET --source "$live" | head -n 1)
                    if [ -z "$root" ] && [ -n "$live" ]; then
                        n=$((n + 1))
                        mounted "original$n" "$live" && root=$MNT/original$n
                    fi
                    break ;;
                esac
            done <"$DIR/mounted.txt"
            if [ -z "$root" ]; then
                warn "Cannot find where $file was"
            elif [ "${rel%/}" = "" ]; then
                for f in "${file%/}"/* "${file%/}"/.[!.]* "${file%/}"/..?*; do
                    [ -e "$f" ] && copy "$f" "${root%/}"
                done
            else
                rel=${rel%/}
                copy "$file" "${root%/}${rel%/*}"
            fi
        done <"$DIR/files.txt"
        ;;
    *) finish 1 "Unknown recovery type" ;;
esac
finish 0 "Recovered"
