@echo off
rem Sets WinRM up on this Hyper-V host for the product's WS-Management client over HTTPS (port 5986), leaving the HTTPS listener
rem that the host already has as it is.
rem Exit codes: 0 done, 5 this Windows has no WinRM the product can use, 2 the WinRM service, 3 authentication, 4 the firewall could not be set.
where winrm.cmd >nul 2>&1 || exit /b 5
call winrm quickconfig -quiet >nul || exit /b 2
call winrm set winrm/config/service/auth @{Basic="true"} >nul || exit /b 3
netsh advfirewall firewall delete rule name="WinRM HTTPS (5986)" >nul 2>&1
netsh advfirewall firewall add rule name="WinRM HTTPS (5986)" dir=in action=allow protocol=TCP localport=5986 >nul || exit /b 4
exit /b 0
