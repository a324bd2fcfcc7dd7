/*
 * Appends its own simple class name to the given builder when it is constructed.
 */
package xgs.febo;

public class FEBO_1 {

  public FEBO_1 (StringBuilder sb){
  sb.append(FEBO_1.class.getSimpleName());
  }

}
