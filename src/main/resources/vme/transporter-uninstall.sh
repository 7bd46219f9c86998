#!/bin/sh
# Removes the transporter from this VME server with its own uninstaller; nothing to do when it is not installed.
if [ -x '@TRANSPORTER_DIR@/@UNINSTALL_SCRIPT@' ]; then
    '@TRANSPORTER_DIR@/@UNINSTALL_SCRIPT@' -s || { echo "NKV-TASK-FAILED: the uninstaller ended with exit code $?"; exit 1; }
fi
echo "Transporter removed"
