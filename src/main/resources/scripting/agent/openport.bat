@echo off
rem Run by the agent service when it starts: lets the agent's port through Windows Firewall.
powershell.exe -NoProfile -ExecutionPolicy Bypass -File "%~dp0openport.ps1" > "%~dp0openport.log" 2>&1
exit /b %ERRORLEVEL%
