#!/bin/sh
# Prints the transporter's id and key (@BHSVC_ID_FILE@) in Base64, or __NO_KEY__ when the transporter has none.
if [ -s '@TRANSPORTER_DIR@/@BHSVC_ID_FILE@' ]; then
    base64 < '@TRANSPORTER_DIR@/@BHSVC_ID_FILE@' || { echo "NKV-TASK-FAILED: cannot read the key"; exit 1; }
else
    echo "__NO_KEY__"
fi
