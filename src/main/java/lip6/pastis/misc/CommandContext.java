package lip6.pastis.misc;

import lip6.pastis.Callback;

/**
 * State of a command carried from one continuation to the next
 */
public class CommandContext {
  /** where the command's result is signalled */
  public Callback callback;
}
