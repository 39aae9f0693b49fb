/*
 * Holds a list of SizedRetireBuffer entries that starts empty. As written, addToRetireQ stores
 * nothing, getModifiedLength returns its argument unchanged, and getMatchingRetiredBuffer returns
 * null for every length.
 */
package utils;

import java.util.ArrayList;
import java.util.List;

public class SizedRetireBufferList<T> {
  private final List<SizedRetireBuffer<T>> retireBufferList;

  public SizedRetireBufferList(int[] orderedSizeOfListEntries) {
    retireBufferList = new ArrayList<>();
  }

  public void addToRetireQ(T buffer, int bufferLen) {

  }

  public int getModifiedLength(int len) {
    return len;
  }

  public SizedRetireBuffer<T> getMatchingRetiredBuffer(int len) {
    return null;
  }
}
