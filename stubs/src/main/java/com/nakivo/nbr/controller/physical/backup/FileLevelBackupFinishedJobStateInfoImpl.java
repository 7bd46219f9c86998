// Stand-in for the maker's own controller library (com.nakivo.nbr), which no package registry serves.
package com.nakivo.nbr.controller.physical.backup;

public class FileLevelBackupFinishedJobStateInfoImpl {
}
