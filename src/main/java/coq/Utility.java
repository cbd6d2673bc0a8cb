package coq;

import ij.ImagePlus;

/**
 * Helpers shared by the jobs.
 */
class Utility {

	/** Returns image brought to the reference's width and height, its title kept, so that it can join the stack. */
	static ImagePlus imageToStack(ImagePlus reference, ImagePlus image) {
		return new ImagePlus(image.getTitle(), image.getProcessor().resize(reference.getWidth(), reference.getHeight()));
	}
}
