#!/bin/sh
# Sourced by the file recovery scripts beside it: reads their request.json, logs to the log file the request names,
# watches for the stop signal, and writes result.json ({"code":..,"message":..,"warnings":[..],"data":[..]}), which
# it also prints on one line, as the caller reads it from the output when it runs the script through the VM agent.
# Arguments: [-s] [--physical] [--request NAME] [--result NAME] [--session ID]; names are taken beside the script.
PATH=$PATH:/sbin:/usr/sbin:/usr/local/sbin
DIR=$(cd "$(dirname "$0")" && pwd)
REQUEST=request.json RESULT=result.json SESSION=
while [ $# -gt 0 ]; do
    case $1 in
        --request) REQUEST=$2; shift ;;
        --result) RESULT=$2; shift ;;
        --session) SESSION=$2; shift ;;
    esac
    shift
done
REQUEST=$DIR/${REQUEST##*/} RESULT=$DIR/${RESULT##*/}
STOP=$DIR/stop${SESSION:+-$SESSION}.signal
WARNINGS=$(mktemp) DATA=$(mktemp)
exec 2>>"$DIR/error.log"

# json_field KEY: the value of KEY in the JSON object read from the input: a string or number as it is, an array one
# element a line, an object as its JSON text, null as nothing.
json_field() {
    awk -v key="$1" 'BEGIN { RS = "\001"; for (i = 1; i < 128; i++) chr[sprintf("%04x", i)] = sprintf("%c", i) }
    function token(   c, t) {
        while (substr(s, p, 1) ~ /[ \t\r\n,:]/) p++
        c = substr(s, p, 1); start = p
        if (c != "\"") {
            if (c ~ /[][{}]/) { p++; return c }
            t = c; while (substr(s, ++p, 1) !~ /[][{} \t\r\n,:]/ && p <= n) t = t substr(s, p, 1)
            return t
        }
        t = "\""
        while ((c = substr(s, ++p, 1)) != "\"" && p <= n) {
            if (c == "\\") {
                c = substr(s, ++p, 1)
                if (c == "n") c = "\n"; else if (c == "t") c = "\t"; else if (c == "r") c = "\r"
                else if (c == "b") c = "\b"; else if (c == "f") c = "\f"
                else if (c == "u") { c = chr[tolower(substr(s, p + 1, 4))]; p += 4 }
            }
            t = t c
        }
        p++; return t
    }
    function value(t) { return t == "null" ? "" : (substr(t, 1, 1) == "\"" ? substr(t, 2) : t) }
    {
        s = $0; n = length(s); p = 1; depth = 0
        while (p <= n) {
            t = token()
            if (t == "{" || t == "[") { depth++; continue }
            if (t == "}" || t == "]") { depth--; continue }
            if (depth != 1 || value(t) != key || substr(t, 1, 1) != "\"") { if (depth == 1) skip(); continue }
            t = token()
            if (t == "[") { while ((t = token()) != "]" && p <= n) print value(t); exit }
            if (t == "{") { from = start; d = 1; while (d > 0 && p <= n) { t = token(); if (t == "{") d++; else if (t == "}") d-- }
                print substr(s, from, p - from); exit }
            print value(t); exit
        }
    }
    function skip(   t, d) {
        t = token()
        if (t != "{" && t != "[") return
        d = 1
        while (d > 0 && p <= n) { t = token(); if (t == "{" || t == "[") d++; else if (t == "]" || t == "}") d-- }
    }'
}

# request_field KEY: json_field of the request.
request_field() {
    json_field "$1" <"$REQUEST"
}

LOG=$(request_field logFile)
LOG=$DIR/${LOG:-script.log}
: >"$LOG"

log() {
    echo "$(date '+%Y-%m-%d %H:%M:%S') $*" >>"$LOG"
}

warn() {
    log "WARNING: $*"
    echo "$*" >>"$WARNINGS"
}

# stopped: true once the caller has sent the stop signal.
stopped() {
    [ -f "$STOP" ]
}

json_string() {
    printf '"%s"' "$(printf '%s' "$1" | sed -e 's/\\/\\\\/g' -e 's/"/\\"/g' -e 's/	/\\t/g' | awk 'NR > 1 { printf "\\n" } { printf "%s", $0 }')"
}

json_array() {
    sep=
    printf '['
    while IFS= read -r line; do
        printf '%s%s' "$sep" "$(json_string "$line")"
        sep=,
    done <"$1"
    printf ']'
}

# finish CODE MESSAGE: writes the result (code 12 when there are warnings on an otherwise good run) and ends; the script
# itself ends well whenever it wrote its result, so that the caller reads the code.
finish() {
    code=$1
    [ "$code" -eq 0 ] && [ -s "$WARNINGS" ] && code=12
    log "Finished with code $code: $2"
    result="{\"code\":$code,\"message\":$(json_string "$2"),\"warnings\":$(json_array "$WARNINGS"),\"data\":$(json_array "$DATA")}"
    printf '%s\n' "$result" >"$RESULT"
    printf '%s\n' "$result"
    rm -f "$WARNINGS" "$DATA" "$STOP"
    exit 0
}
