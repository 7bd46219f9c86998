@echo off
rem Runs filerecoveryservice.ps1 beside this script.
powershell.exe -NoProfile -ExecutionPolicy Bypass -File "%~dp0filerecoveryservice.ps1"
exit /b %ERRORLEVEL%
