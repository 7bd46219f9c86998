# Removes the firewall rule that openport.ps1 added.
netsh advfirewall firewall delete rule name="@productName@ Agent" | Out-Null
exit 0
