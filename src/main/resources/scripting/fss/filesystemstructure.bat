@echo off
rem Lists the volumes of this machine into c:\acme_fss\filesystemstructure.log, one VOLUME line each.
powershell.exe -NoProfile -ExecutionPolicy Bypass -File "%~dp0filesystemstructure.ps1"
exit /b %ERRORLEVEL%
