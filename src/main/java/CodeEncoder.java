/*
 * Turns a game id and version number into a scrambled code: the version is appended as six-digit
 * hex, eight characters are interleaved, and a character-sum checksum picks one of 24 block
 * orders.
 */
import app.core.Util;

public class CodeEncoder {
	private static short [] permutations = {1234, 1243, 1324, 1342,    1423, 1432, 2134, 2143,    2314, 2341, 2413, 2431   ,
	                                        3124, 3142, 3214, 3241,    3412, 3421, 4123, 4132,    4213, 4231, 4312, 4321 };
	public static String encode (String gameId, int versionNum) {
		String appendString = Integer.toHexString (versionNum);
		// For gameId "AB" and versionNum 26 this yields "AB00001a"; the interleave reads indices
		// up to 7, so gameId needs at least two characters.
		gameId += zeroPad (6-appendString.length()) + appendString;
		// The checksum covers the whole combined string: "AB00001a" sums to 469, and 469 % 24
		// selects entry 13, which is 3142.
		gameId = permute (gameId.charAt (0) + "" + gameId.charAt (4)  + "" + 
		                  gameId.charAt (1) + "" + gameId.charAt (5)  + "" +
		                  gameId.charAt (2) + "" + gameId.charAt (6)  + "" + 
		                  gameId.charAt (3) + "" + gameId.charAt (7)  , ((int) checksum (gameId) % 24));
		return gameId;
	}
	private static int checksum (String gameId) {
		int sum = 0;
		for (int n=0; n<gameId.length (); n++) sum = sum + (int) gameId.charAt (n);
		return sum;
	}
	private static String zeroPad (int digits) {
		StringBuffer ret = new StringBuffer ();
		for (int n=0; n<digits; n++) ret.append ('0');
		return ret.toString ();
	}
	private static String permute (String gameId, int permutation) {
		String blocks[] = {gameId.substring (0,2), gameId.substring (2,4), 
		                   gameId.substring (4,6), gameId.substring (6,8)};
		StringBuffer ret = new StringBuffer ();
		// Each table entry holds the digits 1 to 4 once each, so every two-character block is
		// emitted once.
		ret.append (blocks [Util.digitAt (permutations [permutation], 3) - 1]);
		ret.append (blocks [Util.digitAt (permutations [permutation], 2) - 1]);
		ret.append (blocks [Util.digitAt (permutations [permutation], 1) - 1]);
		ret.append (blocks [Util.digitAt (permutations [permutation], 0) - 1]);
		return ret.toString ();
	}
}
