# Copies the files and folders that request.json names out of the mounted backup with robocopy (logging to robocopy.log):
# to where they were (recoveryType ORIGINAL: onto the volume of this machine with the serial number of the backed-up
# volume mounted at the path of its "mounted" entry), or into the folder or CIFS share that the request names (CUSTOM).
# An existing file is replaced with overwriteBehaviour OVERWRITE, kept with SKIP, and else kept beside the recovered
# one, named recovered_<name>. The stop signal ends the copying; the result lists what was recovered and warns of what
# was not.
Import-Module (Join-Path $PSScriptRoot 'rtsutils.psm1')
$request = Read-Request
$robocopyLog = Join-Path $PSScriptRoot 'robocopy.log'

function Copy-Item-To([string] $Source, [string] $Folder) {
    $Source = $Source.TrimEnd('\')
    $name = Split-Path -Leaf $Source
    $target = Join-Path $Folder $name
    $options = @('/COPY:DAT', '/R:1', '/W:1', '/NP', "/LOG+:$robocopyLog")
    if (Test-Path -LiteralPath $target) {
        switch ($request.overwriteBehaviour) {
            'OVERWRITE' { $options += @('/IS', '/IT') }
            'SKIP' { Write-Log "Kept $target"; return }
            default { $target = Join-Path $Folder ('recovered_' + $name) }
        }
    }
    if (Test-Path -LiteralPath $Source -PathType Container) {
        & robocopy.exe $Source $target /E @options | Out-Null
        $code = $LASTEXITCODE
    } elseif ((Split-Path -Leaf $target) -eq $name) {
        & robocopy.exe (Split-Path -Parent $Source) $Folder $name @options | Out-Null
        $code = $LASTEXITCODE
    } else {
        Copy-Item -LiteralPath $Source -Destination $target -Force
        $code = if ($?) { 1 } else { 8 }
    }
    if ($code -lt 8) {
        Write-Log "Recovered $Source to $target"
        Add-Data $target
    } else {
        Add-Warning "Cannot recover $Source to $Folder"
    }
}

switch ($request.recoveryType) {
    'CUSTOM' {
        $target = $request.path
        if ($request.location -eq 'CIFS') {
            $share = ($target.TrimStart('\').Split('\') | Select-Object -First 2) -join '\'
            & net.exe use "\\$share" $request.credentials.password "/user:$($request.credentials.username)" | Out-Null
            if ($LASTEXITCODE -ne 0) { Complete-Script 3 "Cannot connect to \\$share" }
        }
        if (-not (Test-Path -LiteralPath $target)) { New-Item -ItemType Directory -Path $target -ErrorAction SilentlyContinue | Out-Null }
        if (-not (Test-Path -LiteralPath $target -PathType Container)) { Complete-Script 3 "Cannot make the folder $target" }
        Write-Log "Recovering to $target"
        foreach ($file in $request.files) {
            if (Test-Stopped) { Complete-Script 1 'The recovery was stopped' }
            Copy-Item-To $file $target
        }
        if ($share) { & net.exe use "\\$share" /delete /y | Out-Null }
    }
    'ORIGINAL' {
        $volumes = @(Get-WmiObject Win32_Volume)
        foreach ($file in $request.files) {
            if (Test-Stopped) { Complete-Script 1 'The recovery was stopped' }
            $root = $null
            foreach ($entry in $request.mounted) {
                $mountPath = ($entry -split '=', 2)[0].TrimEnd('\') + '\'
                if (-not ($file + '\').StartsWith($mountPath, [StringComparison]::OrdinalIgnoreCase)) { continue }
                $backup = $volumes | Where-Object { $_.Name -eq $mountPath } | Select-Object -First 1
                $original = $volumes | Where-Object { $backup -and $_.SerialNumber -eq $backup.SerialNumber -and $_.DeviceID -ne $backup.DeviceID } | Select-Object -First 1
                if ($original) { $root = $original.Name; $relative = ($file + '\').Substring($mountPath.Length).TrimEnd('\') }
                break
            }
            if (-not $root) {
                Add-Warning "Cannot find where $file was"
            } elseif (-not $relative) {
                foreach ($item in Get-ChildItem -LiteralPath $file -Force) { Copy-Item-To $item.FullName $root.TrimEnd('\') }
            } else {
                Copy-Item-To $file (Split-Path -Parent (Join-Path $root $relative))
            }
        }
    }
    default { Complete-Script 1 'Unknown recovery type' }
}
Complete-Script 0 'Recovered'
