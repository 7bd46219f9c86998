#!/bin/sh
# Writes the transporter's id and key (@BHSVC_ID_FILE@) and restarts the transporter so that it reads them.
# A failure prints a line with NKV-TASK-FAILED and the reason.
fail() {
    echo "NKV-TASK-FAILED: $1"
    exit 1
}
[ -d '@TRANSPORTER_DIR@' ] || fail "no transporter in @TRANSPORTER_DIR@"
umask 077
echo '@BHSVC_ID_B64@' | base64 -d > '@TRANSPORTER_DIR@/@BHSVC_ID_FILE@.new' || fail "cannot write the key"
mv -f '@TRANSPORTER_DIR@/@BHSVC_ID_FILE@.new' '@TRANSPORTER_DIR@/@BHSVC_ID_FILE@' || fail "cannot replace the key"
if command -v systemctl >/dev/null 2>&1 && systemctl cat bhsvc.service >/dev/null 2>&1; then
    systemctl restart bhsvc.service || fail "cannot restart the transporter"
elif [ -x /etc/init.d/bhsvc ]; then
    /etc/init.d/bhsvc restart || fail "cannot restart the transporter"
fi
echo "Transporter key written"
