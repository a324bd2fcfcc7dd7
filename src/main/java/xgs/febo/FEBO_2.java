/*
 * Appends its own simple class name to the given builder when it is constructed.
 */
package xgs.febo;

public class FEBO_2 {

  public FEBO_2 (StringBuilder sb){
  sb.append(FEBO_2.class.getSimpleName());
  }

}
