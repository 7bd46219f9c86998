# Writes one line a lettered volume to listlabeldisk.log beside this script:
# @{InterfaceType=SCSI; DriveLetter=C; ScsiAddress=<port>:<bus>:<target>:<lun>; DeviceId=\\?\Volume{...}\}
$log = Join-Path (Split-Path -Parent $MyInvocation.MyCommand.Path) 'listlabeldisk.log'
$lines = foreach ($disk in Get-WmiObject Win32_DiskDrive) {
    foreach ($partition in $disk.GetRelated('Win32_DiskPartition')) {
        foreach ($logical in $partition.GetRelated('Win32_LogicalDisk')) {
            $volume = Get-WmiObject Win32_Volume -Filter "DriveLetter='$($logical.DeviceID)'"
            $address = '{0}:{1}:{2}:{3}' -f $disk.SCSIPort, $disk.SCSIBus, $disk.SCSITargetId, $disk.SCSILogicalUnit
            '@{InterfaceType=' + $disk.InterfaceType + '; DriveLetter=' + $logical.DeviceID.Substring(0, 1) + '; ScsiAddress=' + $address +
                '; DeviceId=' + $volume.DeviceID + '}'
        }
    }
}
Set-Content -Path $log -Value $lines -Encoding ASCII
exit 0
