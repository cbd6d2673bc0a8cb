/*
 * Stand-in for Bio-Formats' loci.formats.FormatException, which no package registry here serves.
 * Only what the plugin calls: an exception that carries a message about a file it cannot read.
 */
package loci.formats;

public class FormatException extends Exception {

	private static final long serialVersionUID = 1L;

	public FormatException(String message) {
		super(message);
	}
}
