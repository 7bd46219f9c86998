@echo off
rem Removes what an earlier file indexing left in its folder (the folder of this script).
powershell.exe -NoProfile -ExecutionPolicy Bypass -File "%~dp0cleanup.ps1"
exit /b %ERRORLEVEL%
