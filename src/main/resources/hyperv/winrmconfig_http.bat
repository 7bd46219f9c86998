@echo off
rem Sets WinRM up on this Hyper-V host for the product's WS-Management client over HTTP (port 5985).
rem Exit codes: 0 done, 1 this Windows has no WinRM the product can use, 2 the listener, 3 authentication, 4 the firewall could not be set.
where winrm.cmd >nul 2>&1 || exit /b 1
call winrm quickconfig -quiet >nul || exit /b 2
call winrm set winrm/config/service/auth @{Basic="true"} >nul || exit /b 3
call winrm set winrm/config/service @{AllowUnencrypted="true"} >nul || exit /b 3
netsh advfirewall firewall delete rule name="WinRM HTTP (5985)" >nul 2>&1
netsh advfirewall firewall add rule name="WinRM HTTP (5985)" dir=in action=allow protocol=TCP localport=5985 >nul || exit /b 4
exit /b 0
