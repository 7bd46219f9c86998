@echo off
rem Checks that this machine can run the agent; %1 is the application that will be recovered (NONE, MS_AD, ...).
powershell.exe -NoProfile -ExecutionPolicy Bypass -File "%~dp0checkservice.ps1" %1 > "%~dp0checkservice.log" 2>&1
exit /b %ERRORLEVEL%
