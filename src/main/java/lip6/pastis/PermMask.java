package lip6.pastis;

/**
 * class <I><b>PermMask</b></I>
 * 
 * Describes a Permission mask associated with a file or a directory
 *
 */
public class PermMask {}
