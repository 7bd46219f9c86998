# Lists the folders in the folder that request.json names, or the drives of this machine when it names none, as the
# data of the result.
Import-Module (Join-Path $PSScriptRoot 'rtsutils.psm1')
$path = (Read-Request).path
if (-not $path) {
    Write-Log 'Listing the drives'
    foreach ($drive in Get-PSDrive -PSProvider FileSystem) { Add-Data ($drive.Name + ':') }
    Complete-Script 0 'Listed the drives'
}
if ($path -match '^[A-Za-z]:$') { $path += '\' }
Write-Log "Listing the folders of $path"
if (-not (Test-Path -LiteralPath $path -PathType Container)) { Complete-Script 1 "No folder $path" }
foreach ($folder in Get-ChildItem -LiteralPath $path -Force -ErrorAction SilentlyContinue | Where-Object { $_.PSIsContainer }) {
    Add-Data $folder.Name
}
Complete-Script 0 "Listed $path"
