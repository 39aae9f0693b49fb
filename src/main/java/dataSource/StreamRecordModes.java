package dataSource;

/**
 * PREVIEWSTREAM recordings are temporary (deleted on close unless kept), PERSISTENTSTREAM recordings are kept.
 */
public enum StreamRecordModes
{
    PREVIEWSTREAM,
    PERSISTENTSTREAM
}
