package lip6.pastis;

import java.io.Serializable;

/**
 * Class Path
 * describes a file path and implements functions on that
 * 
 */
public class Path implements Serializable {

  /**
   * path
   * 
   */
  private String path;
  

  /**
   * Constructor<br>
   * 
   * Path
   * 
   * @param path
   * 
   * @throws IllegalArgumentException 
   */
  public Path(String path) throws IllegalArgumentException {
    this.path = path;
  }

  /**
   * method <I><b>toString</b></I><br><br>
   * 
   * Method to get the Path as a String<br><br>
   * 
   * This method returns a copy of the Path. Not the path itself.<br><br>
   * 
   * <table width="100%" border="1" cellspacing="0" cellpadding="5">
   * <tr><td bgcolor="#CCCCCC"><b>
   * This method return a String containing the path
   * </b></td></tr>
   * </table>
   * 
   * @return  the path described by a String Object
   *          
   */
  public String toString() {
    // Returns a distinct String with the same characters, so callers never get the stored
    // reference. A null path makes this throw NullPointerException.
    return new String(path);
  }

  /**
   * method <I><b>equals</b></I><br><br>
   * 
   * Method to test if two Path are equals<br><br>
   * 
   * This method returns a booleam value if te path are equals or not<br><br>
   * 
   * <table width="100%" border="1" cellspacing="0" cellpadding="5">
   * <tr><td bgcolor="#CCCCCC"><b>
   * This method return a Boolan equals to true if the paths are equals, false otherwise.
   * </b></td></tr>
   * </table>
   * 
   * @param o is the second Path to compare
   * 
   * @return  A Boolean 
   *          
   */
  public boolean equals (Object o) {
    // Equality is an exact text comparison, so "a/b" and "a/b/" are different paths. A null path
    // on either side throws NullPointerException instead of returning false.
    return (o instanceof Path) && (((Path) o).toString().equals(path.toString()));
  }

  public int hashCode () {
    return path.hashCode();
  }
}
