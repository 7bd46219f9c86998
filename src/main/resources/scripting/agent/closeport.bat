@echo off
rem Run by the agent service when it stops: removes the firewall rule of the agent's port.
powershell.exe -NoProfile -ExecutionPolicy Bypass -File "%~dp0closeport.ps1"
exit /b %ERRORLEVEL%
