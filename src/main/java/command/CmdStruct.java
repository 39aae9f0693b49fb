package command;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

/**
 * Holds a command together with the reply lines received for it.</br>
 * Can also be used as a generic command queue entry</br>
 *
 */
public class CmdStruct {
  public                BlockingQueue<String>   liveResponseStrs    = null;   // when set, reply strings are passed on here instead of being stored in response
  public                String  command;
  public                List<String>  response;
  public                byte[] bArray;
  public                ByteBuffer bBuffer = null;
  public                int     action;

  private               boolean kill = false;

  public CmdStruct() {
    init("");
  }

  public CmdStruct(String command) {
    init(command);
  }

  public CmdStruct(String command, String response) {
    init(command);
    this.response.add(response);
  }

  /**
   * Every constructor runs this, so response is never null and action starts at -1. The
   * no-argument form stores an empty command, not null.
   */
  private void init(String command) {
    this.command = command;
    response = new ArrayList<>();
    bArray = null;
    action = -1;
  }

  /**
   * When liveResponseStrs is set, each line goes only to that queue and response stays unchanged.
   * put blocks while a bounded queue is full.
   */
  public void addReplyStr(String s) {
    if (liveResponseStrs != null) {
      try {
        liveResponseStrs.put(s);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    } else {
      response.add(s);
    }
  }

  public boolean isKill() {
    return kill;
  }

  public void setKill(boolean kill) {
    this.kill = kill;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("CmdStruct\n");
    sb.append("command = ");
    sb.append(command);
    sb.append("\n");
    sb.append("response =\n");
    // Lines are joined by newlines with no trailing one. An empty response leaves the text ending
    // at "response =".
    for (int i = 0; i < response.size(); i++) {
      String  responseLine = response.get(i);
      sb.append(responseLine);
      if (i != response.size() - 1) {
        sb.append("\n");
      }
    }
    return sb.toString();
  }
}
