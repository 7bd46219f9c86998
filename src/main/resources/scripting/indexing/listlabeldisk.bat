@echo off
rem Lists the lettered volumes of this machine with their disks into listlabeldisk.log beside this script.
powershell.exe -NoProfile -ExecutionPolicy Bypass -File "%~dp0listlabeldisk.ps1"
exit /b %ERRORLEVEL%
