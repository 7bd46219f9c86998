# Logging of the file recovery scripts: lines with their time, into the log file that the request names (script.log
# by default), beside the scripts.
$script:LogFile = Join-Path $PSScriptRoot 'script.log'

function Set-LogFile([string] $Name) {
    if ($Name) { $script:LogFile = Join-Path $PSScriptRoot (Split-Path -Leaf $Name) }
    Set-Content -Path $script:LogFile -Value $null
}

function Write-Log([string] $Message) {
    Add-Content -Path $script:LogFile -Value ((Get-Date -Format 'yyyy-MM-dd HH:mm:ss') + ' ' + $Message)
}

Export-ModuleMember -Function Set-LogFile, Write-Log
