/*
 * Tracks the mean grey value of one ROI through every slice of a stack and plots it against
 * acquisition time, as a two-step wizard driven by COQ_.countContinue. calLagA checks that images
 * are open and runs step 1, which validates the stack with preControl, gets the pixel spacing and
 * places a 10 mm square. The next calLag call reads the moved ROI, measures it on each slice and
 * reads each slice's time from COQ_.dicomInfo. It then sorts the means by time, fills COQ_.result
 * and replaces the plot in COQ_.panelPlotC. The static image fields set in step 1 are read again
 * in step 2.
 */
package coq;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.Plot;
import ij.gui.Roi;
import ij.plugin.frame.RoiManager;
import ij.process.ImageProcessor;

import java.awt.Rectangle;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.JOptionPane;

/**----------------------------------------------------------------------------
 * Calcolo Lag
 *-----------------------------------------------------------------------------
 */
public class LagAngio {

	// Class Constructor
	public  LagAngio() {
		}

	static ImagePlus imp;		
	static ImageProcessor ip;
	static ImageStack ims;
	static double value;
	static double  media1, media2, media3, media4;
	static Roi[] roi;
	static int cRow=0;

	public static void calLagA() {
		
		// Lag
		
		COQ_.reset();
		if (COQ_.roiManager!=null) COQ_.roiManager.close();
		// It needs COQ_.nImage of at least 2, and then runs step 1 at once by calling calLag
		// itself.
		if (COQ_.nImage < 2){   JOptionPane.showMessageDialog(COQ_.frame, "There is no active image, Please open at least two image.");
								return;
		}
		COQ_.butContinue.setVisible(true);
		COQ_.countContinue = 1;
		calLag();
	}	// end public static void calLagA()


	public static void calLag() {
		
		int x,index, indexS, y, side; 
		double spacing;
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
			// Same header parse as in Lag: the value after '=' or ':' up to the first backslash.
			if (index >=0) { if (COQ_.importLOCI==1)  indexS = header.indexOf('=',index); else  indexS = header.indexOf(':',index); 
			valueText= (header.substring(indexS+1,header.indexOf('\\',indexS)).trim());
			spacing = Double.parseDouble(valueText);
			COQ_.vPixelSize=spacing;
			} else {
				valueText= JOptionPane.showInputDialog(COQ_.frame,"Pixel spacing value:", value);
		        if( valueText == null ) return;
				spacing = Double.parseDouble(valueText);
				COQ_.vPixelSize=spacing;
			}

			x = imp.getWidth()/2;
			y = imp.getHeight()/2;
			// Example: a spacing of 0.2 mm gives a 50-pixel square whose top-left corner is the
			// image centre.
			side=(int)(10.0/spacing); // dimensione del rettangolo sull'immagine (10 mm)
			IJ.makeRectangle(x, y, side, side);
			COQ_.roiManager = new RoiManager();
			COQ_.roiManager.setVisible(false);
			

 			COQ_.roiManager.runCommand("Add");
		    COQ_.roiManager.runCommand("Combine");
		    COQ_.roiManager.setVisible(false);
		    
			JOptionPane.showMessageDialog(COQ_.frame, "Move the ROI \nThen press \"CONTINUE->\" button","Compute Lag",JOptionPane.INFORMATION_MESSAGE);
			COQ_.countContinue = 2;
			return;
		}	//end if(COQ_.countContinue ==1)

		if(COQ_.countContinue ==2) {
			// Step 2 reads the single ROI the user moved; ims still holds the stack that
			// preControl found in step 1.
			imp = WindowManager.getCurrentImage();
			COQ_.roiLag = new Roi[1];
			COQ_.roiLag[0]=imp.getRoi();
			double[] meanGrey = new double[imp.getStackSize()];
			double[] time = new double[imp.getStackSize()];
			double[] meanGreyT = new double[imp.getStackSize()];
			
			
	           // meanGrey[j] is the bounding-box mean of slice j+1, in stack order.
	           for (int j=0;j<imp.getStackSize();j++) {
	        	   meanGrey[j] = media(COQ_.roiLag[0].getBounds(), ims.getProcessor(j+1));
		       }
	           
	           
			 double[] time2 = new double[imp.getStackSize()];
			 int[] indTime = new int[imp.getStackSize()];
			 String tag, header;
			
	           // Each slice's header comes from COQ_.dicomInfo[j], so that array must hold one
	           // header per slice in stack order. The time runs up to the next newline, and a
	           // missing tag leaves 0, which sorts first.
	           for (int j=0;j<imp.getStackSize();j++) {
	        	   tag = "0008,0033"; // Acquisition time
	        	   header = COQ_.dicomInfo[j];
				index = header.indexOf(tag);
				if (index >=0) { if (COQ_.importLOCI==1)  indexS = header.indexOf('=',index); else  indexS = header.indexOf(':',index); 
				valueText= (header.substring(indexS+1, header.indexOf('\n',indexS)).trim());
				time[j] = Double.parseDouble(valueText);
				time2[j] = Double.parseDouble(valueText);
				
	           } else {
				time[j] = 0;
				time2[j] = 0;
				}
			}

			// Maps each sorted position to its original slice; equal times take their slices from
			// the last one back. Example: times [30,10,20] give time2 [10,20,30] and indTime [1,2,0].
			Arrays.sort(time2);
	           for (int j=0;j<time2.length;j++) {
			for (int k=0;k<time.length;k++) {
			if (time2[j]==time[k] && (j==0 || time2[j]!=time2[j-1] || k<indTime[j-1]))
			 indTime[j] = k;
				}
			}
	        
	           // meanGreyT holds the means in time order: meanGreyT[j] is the mean of the slice
	           // with the j-th earliest time.
	           for (int j=0;j<indTime.length;j++) {
		        	meanGreyT[j]=meanGrey[indTime[j]];	
			}
			   
		      
			// The table lists means with their raw times in stack order, while the plot uses the
			// time-sorted values.
			COQ_.model.setRowCount(cRow+1);
			COQ_.result.setValueAt("Type of control:",cRow,0);
			COQ_.result.setValueAt("Lag",cRow,1);
			cRow++;
			cRow++;
			COQ_.model.setRowCount(cRow+1);
			COQ_.result.setValueAt("Pixel size:",cRow,0);
			COQ_.result.setValueAt(""+COQ_.vPixelSize,cRow,1);
			cRow++;
			cRow++;

			COQ_.model.setRowCount(cRow+1);
			COQ_.result.setValueAt("Mean",cRow,0);
			COQ_.result.setValueAt("Time",cRow,1);
			cRow++;
			for (int m=0;m<imp.getStackSize(); m++) {
				COQ_.model.setRowCount(cRow+1);
				COQ_.result.setValueAt(""+String.format(Locale.ENGLISH, "%6.3f", meanGrey[m]).trim(),cRow,0);
				COQ_.result.setValueAt(time[m]+"",cRow,1);
				cRow++;
				}
			
			// xValori shares the time2 array, so the shift below also moves the plotted times to
			// start at 0, in seconds from the hhmmss.frac values, e.g. [120058,120059,120101]
			// becomes [0,1,3].
			COQ_.xValori = time2;
			COQ_.yValori = meanGreyT;
			for (int m=0;m<time2.length;m++)
				time2[m] = Math.floor(time2[m]/10000)*3600 + Math.floor(time2[m]/100)%100*60 + time2[m]%100;
			double startTime = time2[0];
			for (int m=0;m<time2.length;m++) {
				time2[m] = time2[m]-startTime;
			}
				
   			// The old plot canvas and its image are dropped before the new plot is built, so the
   			// panel shows one plot.
   			COQ_.panelPlotC.remove(COQ_.pimc);
 			COQ_.pimp.close();

			COQ_.pw = new Plot("Lag","Time","mean Grey", COQ_.xValori, COQ_.yValori);
			COQ_.pw.setSize(COQ_.plotW-20, COQ_.canPlotH);
			// The while loops act as ifs, since the assignment ends them; both maxima start at 0,
			// so negative values never raise them.
			double xMax=0;
			for(int i=0; i<COQ_.xValori.length;i++) {
				while (COQ_.xValori[i]>xMax)
				xMax=COQ_.xValori[i];}

			double yMax=0;
			for(int i=0; i<COQ_.yValori.length;i++) {
				while (COQ_.yValori[i]>yMax)
				yMax=COQ_.yValori[i];}
			
			// The time axis runs from 10% below 0 to 10% above the largest time, so 10 s gives -1
			// to 11. The grey axis runs from 90% of the earliest slice's mean to 10% above the
			// highest mean.
			COQ_.pw.setLimits(-(xMax*.1),xMax*1.1,COQ_.yValori[0]*0.9,yMax*1.1);
			COQ_.pimp=COQ_.pw.getImagePlus(); 
	     	COQ_.pimc = new ImageCanvas2(COQ_.pimp);
			COQ_.panelPlotC.add(COQ_.pimc);
			
			// As in Lag, the step and row go back to 0 and the button is hidden.
			COQ_.countContinue=0;
			cRow=0;
			COQ_.butContinue.setVisible(false);
			return;
		}	//end if(COQ_.countContinue ==2)


	} 	// end static void calLag()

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
     * Same checks as in Lag, but any stack of two or more slices is accepted. It returns 1 after a
     * message on failure and 0 otherwise, and sets imp, ims and ip.
     */
    public static int preControl() {
		imp = WindowManager.getCurrentImage();
		if( imp == null ) { // No image
			JOptionPane.showMessageDialog(COQ_.frame, "There is no active image.");
			return 1;
		} 
		ims = imp.getImageStack();
		ip=ims.getProcessor(1);

		if( ims.getSize() < 2 ) { // No 2 active image
			JOptionPane.showMessageDialog(COQ_.frame, "There are no 2 active image.");
    		return 1;
		}

		return 0;
	} 	// end public static int preControl() { 
	
	/**
	 * Averages the bounding rectangle's pixels; a rectangle with no pixels gives 0/0, which is
	 * NaN.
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
