package lip6.pastis.block;

/**
 * No block is stored under the id asked for
 */
public class BlockNotFoundException extends Exception {}
