#!/bin/sh
# Installs the transporter on this VME server: downloads the installer and runs it silently.
# A failure prints a line with NKV-TASK-FAILED and the reason.
fail() {
    echo "NKV-TASK-FAILED: $1"
    exit 1
}
WORK=$(mktemp -d 2>/dev/null) || fail "cannot create a temporary folder"
trap 'rm -rf "$WORK"' EXIT
if command -v curl >/dev/null 2>&1; then
    curl -fsSL -o "$WORK/@INSTALLER_FILE@" '@INSTALLER_URL@' || fail "cannot download @INSTALLER_URL@"
elif command -v wget >/dev/null 2>&1; then
    wget -q -O "$WORK/@INSTALLER_FILE@" '@INSTALLER_URL@' || fail "cannot download @INSTALLER_URL@"
else
    fail "neither curl nor wget can download the installer"
fi
sh "$WORK/@INSTALLER_FILE@" @INSTALL_ARGS@ || fail "the installer ended with exit code $?"
echo "Transporter installed"
