@echo off
rem Sets WinRM up on this Hyper-V host for the product's WS-Management client over HTTPS (port 5986), with a self-signed
rem certificate of the host's name for the listener.
rem Exit codes: 0 done, 5 this Windows has no WinRM or certificate tools the product can use, 2 the listener,
rem 3 authentication, 4 the firewall could not be set.
where winrm.cmd >nul 2>&1 || exit /b 5
call winrm quickconfig -quiet >nul || exit /b 2
powershell.exe -NoProfile -ExecutionPolicy Bypass -Command ^
  "if (-not (Get-Command New-SelfSignedCertificate -ErrorAction SilentlyContinue)) { exit 5 };" ^
  "$c = New-SelfSignedCertificate -DnsName $env:COMPUTERNAME -CertStoreLocation Cert:\LocalMachine\My;" ^
  "Get-ChildItem WSMan:\localhost\Listener | Where-Object { $_.Keys -contains 'Transport=HTTPS' } | Remove-Item -Recurse -Force;" ^
  "New-Item -Path WSMan:\localhost\Listener -Transport HTTPS -Address * -CertificateThumbPrint $c.Thumbprint -HostName $env:COMPUTERNAME -Force | Out-Null"
if errorlevel 5 exit /b 5
if errorlevel 1 exit /b 2
call winrm set winrm/config/service/auth @{Basic="true"} >nul || exit /b 3
netsh advfirewall firewall delete rule name="WinRM HTTPS (5986)" >nul 2>&1
netsh advfirewall firewall add rule name="WinRM HTTPS (5986)" dir=in action=allow protocol=TCP localport=5986 >nul || exit /b 4
exit /b 0
