/*
 * Holds the two options of a create: whether it is exclusive, and its verification value.
 */
package lip6.pastis;

/**
 * Flags for Pastis create() command
 */

public class CreateFlags {

  private boolean exclusive;
  private CreateVerf verf;

  public CreateFlags (boolean exclusive, CreateVerf verf) {
    this.exclusive = exclusive;
    this.verf = verf;
  }

  public boolean isExclusive () {
    return this.exclusive;
  }

  public CreateVerf getVerf () {
    return this.verf;
  }

}
