/*
 * Building an instance constructs FEBO_1 and then FEBO_2, passing both the same StringBuilder.
 */
package xgs.febo;

public class FEBO {
  
  public FEBO (StringBuilder sb){
  new FEBO_1(sb);
  new FEBO_2(sb);
  }

}
