# Lets the agent's port (TCP 9445) through Windows Firewall, once.
$rule = '@productName@ Agent'
netsh advfirewall firewall delete rule name="$rule" | Out-Null
netsh advfirewall firewall add rule name="$rule" dir=in action=allow protocol=TCP localport=9445
Write-Output "Opened TCP port 9445 for $rule"
exit $LASTEXITCODE
