@echo off
rem Moves the file recovery scripts and request uploaded beside this one into c:\acme_rts, the folder they run from.
if not exist "c:\acme_rts\" mkdir "c:\acme_rts" || exit /b 1
for %%f in (request.json rtsutils.psm1 logservice.psm1 filerecoveryservice.ps1 filerecoveryservice.bat listfilesystem.ps1 listfilesystem.bat) do (
    if exist "%~dp0%%f" move /y "%~dp0%%f" "c:\acme_rts\%%f" >nul || exit /b 1
)
exit /b 0
