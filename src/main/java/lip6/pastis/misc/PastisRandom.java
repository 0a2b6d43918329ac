package lip6.pastis.misc;

import java.util.Random;

/**
 * Random numbers for Pastis
 */
public class PastisRandom extends Random {}
