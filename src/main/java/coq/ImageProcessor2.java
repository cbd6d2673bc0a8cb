package coq;

import ij.process.ImageProcessor;

/**
 *	This class wraps an ImageProcessor to save additional values with it.
 *
 *	@see ImageProcessor
 */
class ImageProcessor2 {
	ImageProcessor ip;
	double dose;
	
	/** Creates a new ImageProcessor2 object. */
	public ImageProcessor2(ImageProcessor ip) {
		// The processor is kept by reference. The dose stays 0 until setDose, which DialogResCurve
		// fills with air kerma.
		this.ip=ip;
		dose=0;
	}
	
	/** Set the value of X-ray dose associated with an image in the stack. */
	public void setDose(double value) {
		dose=value;
	}
	
	/** Returns the ImageProcessor. */
	public ImageProcessor getImageProcessor() {
		return ip;
	}
	
	/** Returns the X-ray dose of the associated image. */
	public double getDose() {
		return dose;
	}
}
