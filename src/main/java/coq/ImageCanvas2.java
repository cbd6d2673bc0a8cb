package coq;

import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.ImageCanvas;

import java.awt.Dimension;
import java.awt.event.MouseEvent;

/**
 *	This extension gives various functions to image canvas.
 */
class ImageCanvas2 extends ImageCanvas {
	
 	private static final long serialVersionUID = 1L;
    	ImagePlus   		imagePlus;

	boolean 			enableClick;

	/**
	 *	Construct a new ImageCanvas2 object.
	 *
	 *	@param imp 		The image shown on the canvas.					
	 */
    	public ImageCanvas2(ImagePlus imp) {
		super(imp);
		imagePlus = imp;
		enableClick=true;
	}
	
	/**
	 * Builds a canvas showing the same image as the given canvas.
	 */
	public ImageCanvas2(ImageCanvas ic2) {
		super(ic2.getImage());
		imagePlus=ic2.getImage();
		enableClick=true;
	}
	
	/** Enables or disables clicking on the image. */
	public void setClick(boolean click) {
		enableClick=click;
	}

	/** Override ImageCanvas mouseClicked() method. */
    	public void mouseClicked(MouseEvent e) {
			// When enabled, a click makes this image's window current and keeps the magnification
			// at least COQ_.magnific. While COQ_.iw is set, it also pins the canvas to COQ_.imW by
			// COQ_.imH.
			if (enableClick) {
            		double magnification = getMagnification();
			if (WindowManager.getImageCount()>1) {WindowManager.setCurrentWindow(imp.getWindow());}
			if (getMagnification() < COQ_.magnific) {magnification=COQ_.magnific; }
			if (COQ_.iw!=null) {
			setMagnification(magnification);
			setDrawingSize((int)COQ_.imW, (int)COQ_.imH);
			setMinimumSize(new Dimension((int) COQ_.imW, (int) COQ_.imH));
			setMaximumSize(new Dimension((int) COQ_.imW, (int) COQ_.imH));
			}
			}
		}

	/** Removes the image window from the window manager. */
    	public void removeImage() {
		WindowManager.removeWindow(imp.getWindow());
	}
	
}
