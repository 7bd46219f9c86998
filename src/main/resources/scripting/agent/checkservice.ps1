# Checks that this machine can run the agent of @productName@ @productVersion@. The first argument names the application that will be
# recovered (MS_AD needs the Active Directory Web Services).
# Exit codes: 0 ready, 1/2/3 iSCSI initiator missing/not running/unknown, 4/5 net.exe missing/unknown, 6 not an administrator,
# 7/8/9 the domain/private/public firewall profile is on without a rule for the agent, 10 PowerShell 2.0 required,
# 12/13/14 AD Web Services missing/not running/unknown, 15 Windows older than 7 / 2008 R2.
param([string]$AppType = 'NONE')

function Test-Service([string]$Name, [int]$Missing, [int]$Stopped, [int]$Unknown) {
    try {
        $service = Get-Service -Name $Name -ErrorAction Stop
    } catch [Microsoft.PowerShell.Commands.ServiceCommandException] {
        Write-Output "$Name is not installed"; exit $Missing
    } catch {
        Write-Output "${Name}: $_"; exit $Unknown
    }
    if ($service.Status -ne 'Running') {
        try { Start-Service -Name $Name -ErrorAction Stop } catch { Write-Output "$Name does not run"; exit $Stopped }
    }
}

if ($PSVersionTable -eq $null -or $PSVersionTable.PSVersion.Major -lt 2) { exit 10 }
if ([Environment]::OSVersion.Version -lt [Version]'6.1') { Write-Output 'Windows is too old'; exit 15 }
$principal = New-Object Security.Principal.WindowsPrincipal([Security.Principal.WindowsIdentity]::GetCurrent())
if (-not $principal.IsInRole([Security.Principal.WindowsBuiltInRole]::Administrator)) { Write-Output 'Not an administrator'; exit 6 }
try {
    if (-not (Get-Command net.exe -ErrorAction SilentlyContinue)) { Write-Output 'net.exe is missing'; exit 4 }
} catch { exit 5 }
Test-Service 'MSiSCSI' 1 2 3
$rule = netsh advfirewall firewall show rule name="@productName@ Agent" | Select-String 'LocalPort'
if (-not $rule) {
    $profiles = @{ 'Domain' = 7; 'Private' = 8; 'Public' = 9 }
    foreach ($name in 'Domain', 'Private', 'Public') {
        $state = netsh advfirewall show ($name.ToLower() + 'profile') state | Select-String 'ON'
        if ($state) { Write-Output "The $name firewall profile blocks the agent"; exit $profiles[$name] }
    }
}
if ($AppType -eq 'MS_AD') { Test-Service 'ADWS' 12 13 14 }
Write-Output 'Ready'
exit 0
