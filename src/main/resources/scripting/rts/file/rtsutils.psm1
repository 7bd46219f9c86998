# Shared by the file recovery scripts: reads request.json beside them, watches for stop.signal, and writes result.json
# ({"code":..,"message":..,"warnings":[..],"data":[..]}), which it also prints on one line, as the caller reads it from
# the output when it runs the script through the VM agent.
Import-Module (Join-Path $PSScriptRoot 'logservice.psm1')
$script:Warnings = New-Object System.Collections.ArrayList
$script:Data = New-Object System.Collections.ArrayList

function Read-Request {
    $request = Get-Content -Raw -Path (Join-Path $PSScriptRoot 'request.json') | ConvertFrom-Json
    Set-LogFile $request.logFile
    $request
}

function Add-Warning([string] $Message) {
    Write-Log "WARNING: $Message"
    [void] $script:Warnings.Add($Message)
}

function Add-Data([string] $Item) {
    [void] $script:Data.Add($Item)
}

function Test-Stopped {
    Test-Path (Join-Path $PSScriptRoot 'stop.signal')
}

# Writes the result (code 12 when there are warnings on an otherwise good run) and ends the script well, so that the
# caller reads the code.
function Complete-Script([int] $Code, [string] $Message) {
    if ($Code -eq 0 -and $script:Warnings.Count -gt 0) { $Code = 12 }
    Write-Log "Finished with code ${Code}: $Message"
    $result = ConvertTo-Json -Compress -InputObject @{ code = $Code; message = $Message; warnings = @($script:Warnings); data = @($script:Data) }
    [System.IO.File]::WriteAllText((Join-Path $PSScriptRoot 'result.json'), $result)
    Remove-Item -Path (Join-Path $PSScriptRoot 'stop.signal') -ErrorAction SilentlyContinue
    Write-Output $result
    exit 0
}

Export-ModuleMember -Function Read-Request, Add-Warning, Add-Data, Test-Stopped, Complete-Script, Write-Log
