/*
 * Fits a response curve to a stack of flat images with known air kerma. preControl wraps each
 * slice and checks for a rectangular ROI, then a dialog collects the settings. The mean pixel
 * value inside the ROI of each slice is then paired with its kerma and fitted with ImageJ's
 * CurveFitter. The formula and parameters go to the shared COQ_ results table, plot panel and
 * response-curve fields, where Uniformity later reads them to turn pixel values into kerma. All
 * state sits in static fields shared across calls.
 */
package coq;

import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.Plot;
import ij.gui.Roi;
import ij.measure.CurveFitter;
import ij.process.ImageProcessor;

import java.awt.Rectangle;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.JOptionPane;

/**
 * Class to calculate the response curve
 */
public class ResponseCurve {
	
	/**
	 * 1 when preControl rejected the input, 0 otherwise.
	 */
	static int error = 0;
	/**
	 * Next free row of COQ_.result; the table grows one row per value and this is reset to 0 at
	 * the end of a run.
	 */
	static int cRow = 0;
	static int nSlice;
	/**
	 * One wrapper per stack slice, index 0 holding slice 1; getDose gives the kerma paired with
	 * that slice.
	 */
	static ImageProcessor2[] ipResCurve;
	static ImageProcessor ip;
	static ImagePlus imp;
	static ImageStack ims;
	static Rectangle roiBounds;
	static Roi ro;
	static double[] dose;
	static double[] param;
	static double[] yValue;
	static String fitFunc;
	
	/**
	 * Expects nSlice, dose and fitFunc to hold values by the time the dialog returns, with dose
	 * having nSlice entries.
	 */
	public static void calculateResCurve(){
		
		COQ_.reset();
		error = preControl();
		if(error == 1)return;

		new DialogResCurve();
		if(COQ_.close == 1)return;

		COQ_.xValori = new double[nSlice];
		COQ_.yValori = new double[nSlice];
		yValue = new double[nSlice];
		
		for(int i=0;i<nSlice;i++){
			dose[i] = ipResCurve[i].getDose();
		}
		// Ascending kerma makes the table and plot run left to right; each slice is then found
		// again by its kerma value.
		Arrays.sort(dose);
		
		// each sorted kerma takes its slice; equal kerma take their slices from the last one back
		int taken=nSlice, slice=nSlice;
		// Example: slice kerma {2,1,2} sort to {1,2,2}; kerma 1 takes slice 1, the first 2 takes
		// the last match, slice 2, and the repeated 2 may only take a slice below 2, so slice 0.
		for(int i=0;i<nSlice;i++){
			COQ_.xValori[i] = dose[i];
			for(int c=0;c<nSlice;c++){
				if(dose[i]==ipResCurve[c].getDose() && (i==0 || dose[i]!=dose[i-1] || c<taken)){
					ip = ipResCurve[c].getImageProcessor();
					slice = c;
				}
			}
			taken = slice;
			
			///// average value inside the ROI
			int rWidth=roiBounds.width;
			int rHeight = roiBounds.height;
			int fromX = roiBounds.x;
			int fromY = roiBounds.y;
			float average=0,sum=0;
			// The mean covers the whole bounding rectangle of the ROI, rWidth*rHeight pixels.
			float nPix=roiBounds.width*roiBounds.height;
			float[][] PixArray = new float[rWidth][rHeight];

			///// create Pixel array
			int[] pixels = new int[rWidth];
			for (int cy=0;cy<rHeight;cy++)
			{
				// Copies rWidth values of row fromY+cy, starting at column fromX, into pixels.
				ip.getRow(fromX, fromY+cy, pixels, rWidth);

				for (int cx=0; cx<rWidth; cx++)
				{
					PixArray[cx][cy]=pixels[cx];
				}
			}
			for (int cy=0; cy<rHeight; cy++)
				for (int cx=0; cx<rWidth; cx++)
					sum =sum + PixArray[cx][cy]; 

			average = sum/nPix;
			yValue[i]=average;
			sum=0;
		}
		// Fits mean value (y) against kerma (x) with the macro-style formula in fitFunc; null
		// start parameters leave the first guess to CurveFitter and false keeps its settings
		// dialog hidden.
		CurveFitter cf = new CurveFitter(COQ_.xValori,yValue);
		cf.doCustomFit(fitFunc, null, false);
		param = cf.getParams();
		
		for(int i=0;i<nSlice;i++){
			// yValori holds the fitted curve at each kerma and draws the plot line, while yValue
			// keeps the measured means.
			COQ_.yValori[i] = cf.f(param, COQ_.xValori[i]);
		}

		////// write results
		COQ_.model.setRowCount(cRow+1);
		// Each write is preceded by growing the table model to cRow+1 rows, since setValueAt needs
		// the row to exist.
		COQ_.result.setValueAt("Compute:", cRow, 0);
		COQ_.result.setValueAt("Response Curve", cRow, 1);
		cRow++;
		COQ_.model.setRowCount(cRow+1);
		COQ_.result.setValueAt("Number of image:", cRow, 0);
		COQ_.result.setValueAt(""+nSlice, cRow, 1);
		cRow++;
		COQ_.model.setRowCount(cRow+1);
		COQ_.result.setValueAt("Formula:", cRow, 0);
		COQ_.result.setValueAt(""+cf.getFormula(), cRow, 1);
		cRow++;
		
		// memorize custom response curve for uniformity dose correction
		COQ_.funcResCurve = cf.getFormula();
		// One slot per fit parameter; Uniformity reads the first two or three of them to invert
		// the curve, and only the first five are shown and stored below.
		COQ_.argResCurve = new double[cf.getNumParams()];
		
		if(cf.getNumParams()>=1){
			COQ_.model.setRowCount(cRow+1);
			COQ_.result.setValueAt("a:", cRow, 0);
			COQ_.result.setValueAt(""+String.format(Locale.ENGLISH,"%10.3f",param[0]).trim(), cRow, 1);
			cRow++;
			COQ_.argResCurve[0] = param[0];
		}
		if(cf.getNumParams()>=2){
			COQ_.model.setRowCount(cRow+1);
			COQ_.result.setValueAt("b:", cRow, 0);
			COQ_.result.setValueAt(""+String.format(Locale.ENGLISH,"%10.3f",param[1]).trim(), cRow, 1);
			cRow++;
			COQ_.argResCurve[1] = param[1];
		}
		if(cf.getNumParams()>=3){
			COQ_.model.setRowCount(cRow+1);
			COQ_.result.setValueAt("c:", cRow, 0);
			COQ_.result.setValueAt(""+String.format(Locale.ENGLISH,"%10.3f",param[2]).trim(), cRow, 1);
			cRow++;
			COQ_.argResCurve[2] = param[2];
		}
		if(cf.getNumParams()>=4){
			COQ_.model.setRowCount(cRow+1);
			COQ_.result.setValueAt("d:", cRow, 0);
			COQ_.result.setValueAt(""+String.format(Locale.ENGLISH,"%10.3f",param[3]).trim(), cRow, 1);
			cRow++;
			COQ_.argResCurve[3] = param[3];
		}
		if(cf.getNumParams()>=5){
			COQ_.model.setRowCount(cRow+1);
			COQ_.result.setValueAt("e:", cRow, 0);
			COQ_.result.setValueAt(""+String.format(Locale.ENGLISH,"%10.3f",param[4]).trim(), cRow, 1);
			cRow++;
			COQ_.argResCurve[4] = param[4];
		}
		COQ_.model.setRowCount(cRow+1);
		COQ_.result.setValueAt("R^2:", cRow, 0);
		COQ_.result.setValueAt(""+String.format(Locale.ENGLISH,"%6.3f",cf.getRSquared()).trim(), cRow, 1);
		cRow++;
		// The second increment leaves an empty row before the per-slice list.
		cRow++;
		COQ_.model.setRowCount(cRow+1);
		COQ_.result.setValueAt("Air Kerma", cRow, 0);
		COQ_.result.setValueAt("Average value", cRow, 1);
		cRow++;
		for(int i=0;i<nSlice;i++){
			COQ_.model.setRowCount(cRow+1);
			COQ_.result.setValueAt(""+COQ_.xValori[i], cRow, 0);
			COQ_.result.setValueAt(""+String.format(Locale.ENGLISH,"%10.4f",yValue[i]).trim(), cRow, 1);
			cRow++;
		}
		
		//// plot
		COQ_.panelPlotC.remove(COQ_.pimc);
		// The previous plot canvas and image are dropped before the new plot takes their place in
		// panelPlotC.
		COQ_.pimp.close();
		COQ_.pw = new Plot("Response Curve","Air Kerma","Average value",COQ_.xValori,COQ_.yValori);
		COQ_.pw.setSize(COQ_.plotW-20,COQ_.canPlotH);
		double maxX = 0;
		for(int k=0;k<COQ_.xValori.length;k++)
			if(COQ_.xValori[k]>maxX)
				maxX = COQ_.xValori[k];
		double maxY = 0;
		for(int k=0;k<COQ_.yValori.length;k++)
			if(COQ_.yValori[k]>maxY)
				maxY = COQ_.yValori[k];
		// Axes run from 0 to the largest kerma and the largest fitted value; the measured means
		// are then added as markers.
		COQ_.pw.setLimits(0, maxX, 0, maxY);
		COQ_.pw.addPoints(COQ_.xValori, yValue, 0);
		COQ_.pimp = COQ_.pw.getImagePlus();
		COQ_.pimc = new ImageCanvas2(COQ_.pimp);
		COQ_.panelPlotC.add(COQ_.pimc);
		
		// list of response curve for uniformity dose correction
		COQ_.resCurveLin.setSelected(true);
		// Selecting resCurveLin and setting origLin to 1 makes Uniformity use this formula instead
		// of the identity y=x.
		COQ_.resCurveLin.setText(COQ_.funcResCurve);
		COQ_.origLin = 1;
		
		// Reset so the next run writes from the top of the table.
		cRow = 0;
	}
	
	/**
	 * pre-controls
	 * @return int error
	 */
	public static int preControl(){
		
		// Returns 1 after a message when no image is open or its ROI is missing or not a
		// rectangle, else 0; every slice is wrapped before the ROI check, and roiBounds comes from
		// the current processor.
		imp = WindowManager.getCurrentImage();

		if(imp==null){
			JOptionPane.showMessageDialog(COQ_.frame, "There is no active image, Please open an image.");
			return 1;
		}
		
		ims = imp.getImageStack();

		ipResCurve = new ImageProcessor2[ims.getSize()];
		for(int i=0;i<ims.getSize();i++){
			// ImageStack slices are numbered from 1.
			ip = ims.getProcessor(i+1); 
			ipResCurve[i] = new ImageProcessor2(ip);
		}		

		/// Set ROI
		ip = imp.getProcessor();		
		roiBounds=ip.getRoi();
		ro = imp.getRoi();
		if (ro==null){
			JOptionPane.showMessageDialog(COQ_.frame, "Rectangular ROI needed");
			return 1;
		}
		else if (ro.getType()!=Roi.RECTANGLE){
			JOptionPane.showMessageDialog(COQ_.frame, "Rectangular ROI needed");
			return 1;
		}
		else
			return 0;
	}
}
