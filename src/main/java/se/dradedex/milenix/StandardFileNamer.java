/*
 * Names an album object after its own name, with each character from the configured illegal set,
 * plus tab, newline and carriage return, swapped for a settable replacement character, '_' by
 * default.
 */
package se.dradedex.milenix;

public class StandardFileNamer implements FileNamer {
	private String illegalCharacters = Config.getConfig().getIllegalCharacters() + "\t\n\r";
	private char replacementCharacter = '_';
	
	public String createName(AlbumObject ao, FileNamerContext context) {
		return makeWebSafe(ao.getName());
	}
	
	/**
	 * One character is swapped for one, so the length is kept; with '/' in the illegal set,
	 * "a/b\tc" becomes "a_b_c".
	 */
	protected String makeWebSafe(String name) {
		char[] nameArray = name.toCharArray();
		
		for (int i = 0; i < nameArray.length; i++) {
			if (illegalCharacters.indexOf(nameArray[i]) != -1) {
				nameArray[i] = replacementCharacter;
			}
		}
		
		return new String(nameArray);
	}
	
	public char getReplacementCharacter() {
		return replacementCharacter;
	}
	public void setReplacementCharacter(char replacementCharacter) {
		this.replacementCharacter = replacementCharacter;
	}
}
