package lip6.pastis;

/**
 * class <I><b>WCC</b></I>
 * 
 * the class describes attributes before and after some operations
 * this is useful in some calls in Pastis.
 * 
 */
public class WCC {

	/**
	 * the file handle
	 */
	Handle fhandle;
	
	/**
	 * the file attributes
	 */
	Attributes fattr;
	
	/**
	 * the directory WCC
	 */
	WCC dwcc;
}
