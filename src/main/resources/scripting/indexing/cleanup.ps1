# Removes what an earlier file indexing left in the indexing folder (the folder of this script). The process id goes first to
# cleanup.log, so that a later cleanup can end this one if it hangs.
$folder = Split-Path -Parent $MyInvocation.MyCommand.Path
Set-Content -Path (Join-Path $folder 'cleanup.log') -Value $PID -Encoding ASCII
Get-ChildItem -Path $folder -Force | Where-Object { $_.Name -notlike 'cleanup.*' } | Remove-Item -Recurse -Force -ErrorAction SilentlyContinue
exit 0
