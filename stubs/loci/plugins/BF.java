/*
 * Stand-in for Bio-Formats' loci.plugins.BF, which no package registry here serves.
 * Only the member the plugin calls: openImagePlus, which opens a compressed DICOM.
 */
package loci.plugins;

import ij.ImagePlus;

import java.io.IOException;

import loci.formats.FormatException;

public class BF {

	public static ImagePlus[] openImagePlus(String path) throws FormatException, IOException {
		throw new FormatException("compressed DICOM not readable: " + path);
	}
}
