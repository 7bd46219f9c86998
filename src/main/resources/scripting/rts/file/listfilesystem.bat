@echo off
rem Runs listfilesystem.ps1 beside this script.
powershell.exe -NoProfile -ExecutionPolicy Bypass -File "%~dp0listfilesystem.ps1"
exit /b %ERRORLEVEL%
