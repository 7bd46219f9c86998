@echo off
rem Hands the stop signal uploaded beside this script to the running recovery script, which watches c:\acme_rts.
if not exist "c:\acme_rts\" mkdir "c:\acme_rts"
move /y "%~dp0stop.signal" "c:\acme_rts\stop.signal" >nul
exit /b %ERRORLEVEL%
