# Writes one line a volume to c:\acme_fss\filesystemstructure.log:
# VOLUME=DEVICE_ID=<id> @@@ SIZE=<bytes> @@@ DRIVER_TYPE=<Win32 drive type> @@@ FILE_SYSTEM=... @@@ DISK_NAME=<disk number>
#   @@@ DRIVE_LETTER=... @@@ VOLUME_LABEL=... @@@ VOLUME_LAYOUT=... @@@ VOLUME_STATUS=... @@@ IS_BOOT=True|False
$log = 'c:\acme_fss\filesystemstructure.log'
$d = ' @@@ '
$lines = foreach ($volume in Get-WmiObject Win32_Volume) {
    $disk = ''
    $layout = 'Simple'
    $status = 'Healthy'
    if (Get-Command Get-Partition -ErrorAction SilentlyContinue) {
        $partition = Get-Partition -ErrorAction SilentlyContinue | Where-Object { $_.AccessPaths -contains $volume.DeviceID } | Select-Object -First 1
        if ($partition) { $disk = $partition.DiskNumber }
        $info = Get-Volume -ErrorAction SilentlyContinue | Where-Object { $_.Path -eq $volume.DeviceID } | Select-Object -First 1
        if ($info) { $status = $info.HealthStatus }
    }
    $letter = if ($volume.DriveLetter) { $volume.DriveLetter.TrimEnd(':') } else { '' }
    'VOLUME=DEVICE_ID=' + $volume.DeviceID + $d + 'SIZE=' + $volume.Capacity + $d + 'DRIVER_TYPE=' + $volume.DriveType + $d +
        'FILE_SYSTEM=' + $volume.FileSystem + $d + 'DISK_NAME=' + $disk + $d + 'DRIVE_LETTER=' + $letter + $d +
        'VOLUME_LABEL=' + $volume.Label + $d + 'VOLUME_LAYOUT=' + $layout + $d + 'VOLUME_STATUS=' + $status + $d +
        'IS_BOOT=' + [bool]$volume.BootVolume
}
Set-Content -Path $log -Value $lines -Encoding UTF8
exit 0
