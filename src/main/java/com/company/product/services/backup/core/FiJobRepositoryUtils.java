package com.company.product.services.backup.core;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.backup.repository.model.BackupRepository;

import org.apache.commons.lang3.StringUtils;

/**
 * This class is used to build paths and names of parent full-incremental repositories and their baby repositories
 */
public class FiJobRepositoryUtils {

    public static final String JOB_FI_REPO_PREFIX = "ExampleBackup-Job-";
    public static final String JOB_FI_REPO_NAME_SEPARATOR = " - ";
    private static final String FOLDER_SEPARATORS = "/\\";
    public static final int MAX_FI_JOB_BABY_REPOSITORY = 50;

    /**
     * Utility method to return a string prefix that is used for all folders containing backups per one backup job.
     *
     * @return string prefix for backup job folders name
     */
    public static String getFiJobRepoPrefix() {
        return JOB_FI_REPO_PREFIX;
    }

    /**
     * Utility method to return a path to the main parent FI Job repository i.e. to the parent repository folder.
     * If the last folder of the passed path starts with the job folder prefix, that folder is removed.
     * For example, for "D:\Backups\Repo1\&lt;prefix&gt;&lt;job uuid&gt;" the method returns "D:\Backups\Repo1".
     * Otherwise the path is cut before the first separator followed by the prefix; a path without the prefix
     * is returned unchanged.
     *
     * Note: a parent repository folder whose own name starts with the prefix is treated as a job folder.
     *
     * @param path backup path
     * @return path to the parent full-incremental repository i.e. path which is 1 level greater.
     */
    public static String getBabyRepoMainPath(String path) {
        // Trailing separators are stripped first, so "D:\Backups\Repo1\<prefix><uuid>\" still
        // yields "D:\Backups\Repo1".
        String folderPath = StringUtils.stripEnd(path, FOLDER_SEPARATORS);
        int separatorIndex = lastFolderSeparatorIndex(folderPath);
        if (separatorIndex >= 0 && folderPath.startsWith(getFiJobRepoPrefix(), separatorIndex + 1)) {
            return folderPath.substring(0, separatorIndex);
        }
        // Fallback: cuts at the first separator that is directly followed by the prefix. The
        // separator is backslash if the path has any backslash, else slash. For example,
        // "/data/<prefix>a/sub" gives "/data".
        return StringUtils.substringBefore(path, getRepoFolderSeparator(path) + getFiJobRepoPrefix());
    }

    public static String getFiJobRepoFolder(String fiJobUuid) {
        return getFiJobRepoPrefix() + fiJobUuid;
    }

    public static String getFiJobRepoFolderByPath(String fiFolderPath) {
        String fiJobUuid = parseFiJobUuid(fiFolderPath);
        return getFiJobRepoPrefix() + fiJobUuid;
    }

    public static String parseFiJobUuid(String fiFolderPath) {
        String fiFolder = StringUtils.stripEnd(fiFolderPath, FOLDER_SEPARATORS);
        // With no separator the index is -1, so the whole string is kept as the folder name.
        fiFolder = (fiFolder == null) ? null : fiFolder.substring(lastFolderSeparatorIndex(fiFolder) + 1);
        // A folder name without the prefix yields an empty uuid, not null.
        return StringUtils.substringAfter(fiFolder, getFiJobRepoPrefix());
    }

    public static String getTargetJobRepositoryPath(String fiJobUuid, BackupRepository fiRepository) {
        return fiRepository.getPath() + FiJobRepositoryUtils.getRepoFolderSeparator(fiRepository.getPath()) +
                getFiJobRepoFolder(fiJobUuid);
    }

    /**
     * The uuid is parsed from the folder name. The pair is (baby repository name, baby repository
     * path).
     */
    public static Pair<String, String> getBabyRepoInfoWithFolder(String fiJobRepoPath, String fiJobRepoName, String babyRepoFolder) {
        String fiJobUuid = parseFiJobUuid(babyRepoFolder);
        return getBabyRepoInfoWithFiUuid(fiJobRepoPath, fiJobRepoName, fiJobUuid, babyRepoFolder);
    }

    /**
     * The folder name is built from the uuid, the reverse of the method above.
     */
    public static Pair<String, String> getBabyRepoInfoByBabyUuid(String fiJobRepoPath, String fiJobRepoName, String babyRepoUuid) {
        String babyRepoFolder = getFiJobRepoFolder(babyRepoUuid);
        return getBabyRepoInfoWithFiUuid(fiJobRepoPath, fiJobRepoName, babyRepoUuid, babyRepoFolder);
    }

    /**
     * method used to get repository name and path of specified baby repository
     */
    private static Pair<String, String> getBabyRepoInfoWithFiUuid(String fiJobRepoPath, String fiJobRepoName,
                                                                  String babyRepoUuid, String babyRepoFolder) {
        String babyRepoName = getBabyRepoName(fiJobRepoName, babyRepoUuid);
        String babyRepoPath = fiJobRepoPath + getRepoFolderSeparator(fiJobRepoPath) + babyRepoFolder;
        return new ImmutablePair<>(babyRepoName, babyRepoPath);
    }

    private static String getRepoFolderSeparator(String fiJobRepoPath) {
        // Any backslash selects backslash, so joined paths keep the repository's separator style.
        return (fiJobRepoPath.contains("\\")) ? "\\" : "/";
    }

    private static int lastFolderSeparatorIndex(String path) {
        // Taking the larger index handles mixed separators. Returns -1 when there is no separator
        // or the path is null.
        return (path == null) ? -1 : Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
    }

    public static String getBabyRepoName(String fiJobRepoName, String babyRepoUuid) {
        // For example, "Repo1" and "abc" give "Repo1 - abc".
        return fiJobRepoName + JOB_FI_REPO_NAME_SEPARATOR + babyRepoUuid;
    }
}
