package coq;

import ij.ImagePlus;
import ij.process.ImageProcessor;

/**
 * MTF by the edge method and NNPS, whose results CalDQE combines into the DQE.
 */
class DQE {

	/** The image and processor that DialogMTF and DialogNNPS read. */
	static ImagePlus imp;
	static ImageProcessor ip;
	/** Edge MTF: subpixel bin width (mm), number of bins in the line spread function, 1 = correct for the edge angle. */
	static double vMtfSize = COQ_.vPixelSize / 10;
	static int vProfLeng = 2048, angCor = 1;
	/** NNPS: fragment size (a power of two), lines next to each axis to omit and to use, 1 = show the 2-D NNPS. */
	static int vCutSize = 256, vNNPSleave = 1, vNNPScount = 7, nnps2D = 0;

	static void calMTFedge() {
	}

	static void calNNPS() {
	}
}
