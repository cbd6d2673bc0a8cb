/*
 * Measures additive or multiplicative detector lag as a short wizard whose step is held in
 * COQ_.countContinue. calLagA and calLagM reset the shared state, ask for two or three images, set
 * lagM to 0 or 1 and set step 1; each call to calLag then does one step and advances it. Step 1
 * checks the stack with preControl, finds the pixel spacing and places a 10 mm square. Step 2
 * stores that ROI and places a second one. Step 3 or 4 averages both ROIs on the slices, writes
 * the percentage to COQ_.result and sets the step back to 0.
 */
package coq;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.Roi;
import ij.plugin.frame.RoiManager;
import ij.process.ImageProcessor;

import java.awt.Rectangle;
import java.util.Locale;

import javax.swing.JOptionPane;

public class Lag {

	// Class Constructor
	public  Lag() {
		}

	/**
	 * imp and ims are set by preControl in step 1 and read again by the measuring steps, so calLag
	 * must pass through step 1 before slices are taken from ims.
	 */
	static ImagePlus imp;		
	static ImageProcessor ip;
	static ImageStack ims;
	static double value;
	static double  media1, media2, media3, media4;
	static Roi[] roi;
	/**
	 * Next table row to write; the measuring steps advance it while filling COQ_.result, then set
	 * it back to 0 so the next run writes from the top row again.
	 */
	static int cRow=0;

	public static void calLagA() {
		
		// Lag Additive 
		
		COQ_.reset();
		if (COQ_.roiManager!=null) COQ_.roiManager.close();
		if (COQ_.nImage > 0) close();
		if (COQ_.countContinue > 1) COQ_.roiManager.close();
		JOptionPane.showMessageDialog(COQ_.frame, "Open 2 images: \n First an irradiated TEST image, \n then a NON-irradiated image. \nThen press \"CONTINUE->\" button","Compute Lag",JOptionPane.INFORMATION_MESSAGE);
		COQ_.butContinue.setVisible(true);
		COQ_.countContinue = 1;
		// lagM 0 makes step 2 hand over to step 3, the additive formula on two slices.
		COQ_.lagM=0;
	}	// end public static void calLagA()

	public static void calLagM() {
		// Lag Multiplicative
		
		COQ_.reset(); 
		if (COQ_.roiManager!=null) COQ_.roiManager.close();
		if (COQ_.nImage > 0) close();		
		if (COQ_.countContinue > 1) COQ_.roiManager.close();
		JOptionPane.showMessageDialog(COQ_.frame, "Open 3 images: \n First an irradiated TEST image, \n then a Uniform Image (before TEST). \nthen a Uniform Image (after TEST). \nThen press \"CONTINUE->\" button","Compute Lag",JOptionPane.INFORMATION_MESSAGE);
		COQ_.butContinue.setVisible(true);
		COQ_.countContinue = 1;
		// lagM 1 makes step 2 hand over to step 4, which also reads a third slice.
		COQ_.lagM=1;
	}	// end public static void calLagM()

	public static void calLag() {
		
		int x,index, indexS, y, side; 
		double spacing, varValue;
		String valueText;
		
		value = COQ_.vPixelSize; // starting value
				
		if(COQ_.countContinue ==1) {
			if(preControl()==1) return;
			

			
			//Check Pixel spacing
			String tag, header;
	        spacing=0;
			tag = "0018,1164";
			header = COQ_.info;
			index = header.indexOf(tag);
			// The value follows '=' in Bio-Formats headers (importLOCI 1) and ':' otherwise, and
			// runs up to the first backslash, so only the first of the backslash-separated
			// spacings is kept.
			if (index >=0) { if (COQ_.importLOCI==1)  indexS = header.indexOf('=',index); else  indexS = header.indexOf(':',index); 
			valueText= (header.substring(indexS+1,header.indexOf('\\',indexS)).trim());
			spacing = Double.parseDouble(valueText);
			COQ_.vPixelSize=spacing;
			} else {
				// Without the tag the user is asked, with the previous pixel size prefilled;
				// cancel returns with the step still at 1, and non-numeric text makes parseDouble
				// throw NumberFormatException.
				valueText= JOptionPane.showInputDialog(COQ_.frame,"Pixel spacing value:", value);
		        if( valueText == null ) return;
				spacing = Double.parseDouble(valueText);
				COQ_.vPixelSize=spacing;
			}

			x = imp.getWidth()/2;
			y = imp.getHeight()/2;
			// Example: a spacing of 0.1 mm gives a 100-pixel side; the square's top-left corner is
			// the image centre, so it extends right and down from there.
			side=(int)(10.0/spacing); // dimensione del rettangolo sull'immagine (10 mm)
			IJ.makeRectangle(x, y, side, side);
			COQ_.roiManager = new RoiManager();
			COQ_.roiManager.setVisible(false);
			
 			COQ_.roiManager.runCommand("Add");
		    COQ_.roiManager.runCommand("Combine");
		    COQ_.roiManager.setVisible(false);
		    
			JOptionPane.showMessageDialog(COQ_.frame, "Move the ROI near the edge (inside phantom). \nThen press \"CONTINUE->\" button","Compute Lag",JOptionPane.INFORMATION_MESSAGE);
			COQ_.countContinue = 2;
			return;
		}	//end if(COQ_.countContinue ==1)

		if(COQ_.countContinue ==2) {
			// The ROI the user moved in step 1 is read from the current image and kept as
			// roiLag[0] before a new square replaces it.
			imp = WindowManager.getCurrentImage();
			COQ_.roiLag = new Roi[2];
			COQ_.roiLag[0]=imp.getRoi();
			
			// Here the side comes from value, read from COQ_.vPixelSize at the top of this call,
			// where step 1 stored the spacing.
			side=(int)(10.0/value); // dimensione del rettangolo sull'immagine (10 mm)
	 	    x = imp.getWidth()/2;
			y = imp.getHeight()/2;

			IJ.makeRectangle(x, y, side, side);
	        COQ_.roiManager.close();
	       	COQ_.roiManager = new RoiManager();
			COQ_.roiManager.setVisible(false);
			
      	COQ_.roiManager.runCommand("Add");
		    COQ_.roiManager.runCommand("Combine");
		    COQ_.roiManager.setVisible(false);
			
			JOptionPane.showMessageDialog(COQ_.frame, "Move the ROI near the edge (outside phantom). \nThen press \"CONTINUE->\" button","Compute Lag",JOptionPane.INFORMATION_MESSAGE);
			if (COQ_.lagM==0) COQ_.countContinue=3; else COQ_.countContinue=4; 
			return;
		}	//end if(COQ_.countContinue ==2)


		if(COQ_.countContinue ==3) { // Lag Additivo
			
			imp = WindowManager.getCurrentImage();
			// Both ROIs go into a fresh manager and are combined so they show together; the
			// measurement itself uses only their bounding rectangles.
			COQ_.roiLag[1]=imp.getRoi();
			COQ_.roiManager.close();
			COQ_.roiManager = new RoiManager();
			COQ_.roiManager.setVisible(false);
			COQ_.roiManager.addRoi(COQ_.roiLag[0]);
			COQ_.roiManager.addRoi(COQ_.roiLag[1]);
			COQ_.roiManager.runCommand("Combine");
			COQ_.roiManager.setVisible(false);
			
		 // Both ROIs are measured on slice 2, and the outside ROI on slice 1. Example: media1 105,
		 // media2 100 and media3 1000 give |105-100|/1000*100 = 0.5.
		 media1= media(COQ_.roiLag[0].getBounds(), ims.getProcessor(2));
		 media2= media(COQ_.roiLag[1].getBounds(), ims.getProcessor(2));
		 media3= media(COQ_.roiLag[1].getBounds(), ims.getProcessor(1));
		
		 varValue=(Math.abs(media1-media2)/media3)*100;
   	
			// Rows written are control type, blank, pixel size, blank, headers, then the value to
			// three decimals, so 0.5 shows as 0.500%.
			COQ_.model.setRowCount(cRow+1);
			COQ_.result.setValueAt("Type of control:",cRow,0);
			COQ_.result.setValueAt("Additive Lag",cRow,1);
			cRow++;
			cRow++;
			COQ_.model.setRowCount(cRow+1);
			COQ_.result.setValueAt("Pixel size:",cRow,0);
			COQ_.result.setValueAt(""+COQ_.vPixelSize,cRow,1);
			cRow++;
			cRow++;
			COQ_.model.setRowCount(cRow+1);
			COQ_.result.setValueAt("Result %",cRow,0);
			COQ_.result.setValueAt("Max %",cRow,1);
			cRow++;
			COQ_.model.setRowCount(cRow+1);
			COQ_.result.setValueAt(""+String.format(Locale.ENGLISH, "%6.3f%s", varValue, "%").trim(),cRow,0);
			COQ_.result.setValueAt("< 0,5%",cRow,1);
			cRow++;
			// Step 0 ends the wizard, and the button stays hidden until calLagA or calLagM starts
			// a new run.
			COQ_.countContinue=0;
			cRow=0;
			COQ_.butContinue.setVisible(false);
			return;
		}	//end if(COQ_.countContinue ==3)
		
		if(COQ_.countContinue ==4) { // Lag Multiplicative
			imp = WindowManager.getCurrentImage();
			COQ_.roiLag[1]=imp.getRoi();
			COQ_.roiManager.close();
			COQ_.roiManager = new RoiManager();
			COQ_.roiManager.setVisible(false);
			COQ_.roiManager.addRoi(COQ_.roiLag[0]);
			COQ_.roiManager.addRoi(COQ_.roiLag[1]);
			COQ_.roiManager.runCommand("Combine");
			COQ_.roiManager.setVisible(false);
			
		 // Example: media1 110 and media2 100 on slice 2, with media3 108 and media4 100 on slice
		 // 3, give 100*|2*(10-8)/200| = 2.0.
		 media1= media(COQ_.roiLag[0].getBounds(), ims.getProcessor(2));
		 media2= media(COQ_.roiLag[1].getBounds(), ims.getProcessor(2));
		 media3= media(COQ_.roiLag[0].getBounds(), ims.getProcessor(3));
		 media4= media(COQ_.roiLag[1].getBounds(), ims.getProcessor(3));

		 varValue=100*Math.abs(2*((media1-media2)-(media3-media4))/(media2+media4));
			COQ_.model.setRowCount(cRow+1);
			COQ_.result.setValueAt("Type of control:",cRow,0);
			COQ_.result.setValueAt("Multiplicative Lag",cRow,1);
			cRow++;
			cRow++;
			COQ_.model.setRowCount(cRow+1);
			COQ_.result.setValueAt("Pixel size:",cRow,0);
			COQ_.result.setValueAt(""+COQ_.vPixelSize,cRow,1);
			cRow++;
			cRow++;
			COQ_.model.setRowCount(cRow+1);
			COQ_.result.setValueAt("Result %",cRow,0);
			COQ_.result.setValueAt("Max %",cRow,1);
			cRow++;
			COQ_.model.setRowCount(cRow+1);
			COQ_.result.setValueAt(""+String.format(Locale.ENGLISH, "%6.3f%s", varValue, "%").trim(),cRow,0);
			COQ_.result.setValueAt("< 0,5%",cRow,1);
			cRow++;
			COQ_.countContinue=0;
			cRow=0;
			COQ_.butContinue.setVisible(false);
			return;
		}	//end if(COQ_.countContinue ==4)
	} 	// end static void calLag()

	/**
	 * Closes the stack window when more than one image is open, otherwise the single image window,
	 * then drops the canvas and sets the image count to 0.
	 */
	static public void close() {
		if (COQ_.nImage > 1) {
			COQ_.sw.close();
			COQ_.imageS.setEnabled(false); 
			COQ_.imageD.setEnabled(false);
		} else { // single
			COQ_.iw.close();
		}
		COQ_.panelImage.remove(COQ_.canv);
		COQ_.nImage=0;
	}

    /**
     * Sets imp, ims and ip from the current image. It returns 1 after a message when there is no
     * image, or when the slice count is not exactly 2 (additive) or 3 (multiplicative), and
     * returns 0 otherwise.
     */
    public static int preControl() {
		imp = WindowManager.getCurrentImage();
		if( imp == null ) { // No image
			JOptionPane.showMessageDialog(COQ_.frame, "There is no active image.");
			return 1;
		} 
		ims = imp.getImageStack();
		ip=ims.getProcessor(1);
        if (COQ_.lagM==0) { // Lag Additivo
			if( ims.getSize() !=2 ) { // No 2 active image
				JOptionPane.showMessageDialog(COQ_.frame, "There are no 2 active image.");
	    		return 1;
			}
        } else { // Lag Multiplicativo
 			if( ims.getSize() !=3 ) { // No 3 active image
				JOptionPane.showMessageDialog(COQ_.frame, "There are no 3 active image.");
	    		return 1;
			}
        }

		return 0;
	} 	// end public static int preControl() { 
	
	/**
	 * Averages getPixel over the whole bounding rectangle, not the ROI shape. Example: a 2x2 box
	 * holding 10, 20, 30 and 40 gives 25, while a zero-width or zero-height box gives 0/0, which
	 * is NaN.
	 */
	public static double media(Rectangle bounds, ImageProcessor ip) {
		double somma=0;
		int k=0;
		for (int m = 0; m < bounds.width; m++)
		    for (int n = 0; n < bounds.height; n++) {
		    	somma+= ip.getPixel( bounds.x+m, bounds.y+n);
		    	k++;
		    }

		return somma/k;
	} 	// end public static double media(Rectangle bounds, ImageProcessor ip)

}
