package dataSource;

/**
 * Outcome of a data read.
 */
public enum SourceDataBufferListErrorCode
{
    Ok,
    NoDataForRange,
    DummyData
}
