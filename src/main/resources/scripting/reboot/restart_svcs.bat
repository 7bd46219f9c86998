@echo off
rem Restarts the product's services (the transporter, then the director). The restart runs apart from the director, whose stop
rem would end this script.
start "" /b cmd.exe /c "net stop bhsvc & net start bhsvc & net stop backup_replication & net start backup_replication"
exit /b 0
