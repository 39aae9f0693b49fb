// Stand-in for the maker's in-house library qcommon (enum IntermediateValueType), written from its callers.
package com.quarch.qc.files.sparse;

/**
 * What a dense view of sparse data holds between stored points: VALUE = the last stored value (step-hold).
 */
public enum IntermediateValueType
{
    VALUE
}
