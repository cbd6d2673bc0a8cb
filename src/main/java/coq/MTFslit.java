/*
 * Computes a modulation transfer function from an image of a narrow slit inside a rectangular ROI,
 * for a slit running down the image or across it. Each entry point linearises the ROI pixels
 * through an inverse response curve, estimates the slit tilt with a least-squares line through the
 * maximum of each line, projects every pixel onto the axis across the slit, and bins the sorted
 * projections at a tenth of a pixel into a line spread profile. The profile is
 * background-corrected, peak-normalised, given exponential tails by FittaCode and Fourier
 * transformed. Results go to COQ_'s table, MTF arrays and plot panel, and the static fields carry
 * shared state.
 */
package coq;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.Plot;
import ij.gui.Roi;
import ij.macro.Interpreter;
import ij.process.ImageProcessor;

import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Scanner;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * All state is static, so both entry points and DisplayMTFValues share the image, the row counter
 * and the last curve, and calls must not overlap.
 */
public class MTFslit {

	/**
	 * Image and processor for one computation; both are set back to null when a computation
	 * completes.
	 */
	static ImagePlus imp;
	static ImageProcessor ip;
	/**
	 * Next free row of COQ_.result. Each writer calls setRowCount(cRow+1) before writing and then
	 * advances it, and a completed computation sets it back to 0.
	 */
	static int cRow = 0;
	/**
	 * Frequency step and point count of the last curve, derived near the end of each computation.
	 */
	static float DeltafMTF;
	static int NPointsMTF;
	/**
	 * Frequencies and normalised MTF values of the last curve; the vertical and the horizontal
	 * entry points both overwrite them.
	 */
	static float[] xMTFVer;
	static float[] yMTFVer;
	/**
	 * Holds the result of openResCurve and the answer from the confirm dialog between steps.
	 */
	static int ret;
	static int val;
	
	public static void calMTFvertSlit() {
		int i,j,b,k,m;
		int width,height;
		float[][] puntiLinee;
		float peak,somma,phase0,phase;
		
		COQ_.reset();
		// With linearisation on, the curve comes from the text field. If none is stored, the user
		// reads one from a file (YES) or types a macro expression (NO), and closing the dialog or
		// cancelling either path aborts. With linearisation off, the identity y=x is used.
		if(COQ_.origLin==1){
			COQ_.funcResCurve = COQ_.resCurveLin.getText();
			if(COQ_.txtDQE == 1 || COQ_.funcResCurve==null || COQ_.funcResCurve=="custom                   "){
	    		val = JOptionPane.showConfirmDialog(COQ_.frame, "No memorized value. \n Insert response function from csv file?", "Compute MTF", JOptionPane.YES_NO_OPTION);
				if(val == JOptionPane.CLOSED_OPTION){
					return;
				}
				if(val == JOptionPane.NO_OPTION){
					COQ_.funcResCurve = JOptionPane.showInputDialog(COQ_.frame, "Your custom function:", "y=x");
					COQ_.resCurveLin.setText(COQ_.funcResCurve);

					if(COQ_.funcResCurve == null){
		    			return;
		   			}
				}

				if(val == JOptionPane.YES_OPTION){
			    	ret=openResCurve();
					if(ret==0){
						return; 
					}
				}
			}
		} else {
			COQ_.funcResCurve = "y=x";
		}
	   
        // An open image with a rectangular ROI is required; r is the ROI's bounding rectangle, and
        // only that rectangle is read below.
        imp = WindowManager.getCurrentImage();
        if (imp==null) {
        	JOptionPane.showMessageDialog(COQ_.frame, "There is no active image, Please open an image.");
			return;
        }
    	ip = imp.getProcessor();
    	Rectangle r = ip.getRoi();
    	Roi imageRoi = imp.getRoi();
    	if (imageRoi==null || imageRoi.getType()!=Roi.RECTANGLE) {
    		JOptionPane.showMessageDialog(COQ_.frame, "Rectangular ROI needed");
			return;
		}
    	//INSERIMENTO DATI ESTERNI
		new DialogMTFslit();
		// DialogMTFslit is built for its effect on COQ_; a value of 1 in COQ_.close stops the
		// computation before any pixel is read.
		if(COQ_.close==1){
			return;
		}
   		
   				
   		width = r.width; 	
   		height = r.height;
   		float[][] matrice = new float[width][height];
	    float dimPixel,tant,angle;
     	float tSlit;
	   	int roiX = r.x;
	   	int roiY = r.y;
	   	float[] RigaImg = new float[width];
		Interpreter I;
		I = new Interpreter();
		// Each named response form is replaced by its inverse solved for x, so pixel values map
		// back to the curve's input: for y=a+b*x with a=100 and b=2, a pixel of 300 gives 100. Any
		// other text is run as macro code that must set y from x, and empty text means the
		// identity.
		if(COQ_.funcResCurve.equals("y=a+b*x")){
			I.run("y=(x-a)/b;\n" + "function dummy() {}\n" + "var x, a, b;\n");
			I.setVariable("a", COQ_.argResCurve[0]);
			I.setVariable("b", COQ_.argResCurve[1]);
		} else if(COQ_.funcResCurve.equals("y=a+b*log(1+c*x)")){
			I.run("y=(exp((x-a)/b)-1)/c;\n" + "function dummy() {}\n" + "var x, a, b, c;\n");
			I.setVariable("a", COQ_.argResCurve[0]);
			I.setVariable("b", COQ_.argResCurve[1]);
			I.setVariable("c", COQ_.argResCurve[2]);
		} else if(COQ_.funcResCurve.equals("y=a+b*log(x)")){
			I.run("y=exp((x-a)/b);\n" + "function dummy() {}\n" + "var x, a, b;\n");
			I.setVariable("a", COQ_.argResCurve[0]);
			I.setVariable("b", COQ_.argResCurve[1]);
		} else if(COQ_.funcResCurve.equals("y=a+b*sqrt(x)")){
			I.run("y=pow((x-a)/b, 2);\n" + "function dummy() {}\n" + "var x, a, b;\n");
			I.setVariable("a", COQ_.argResCurve[0]);
			I.setVariable("b", COQ_.argResCurve[1]);
		} else if(COQ_.funcResCurve.equals("")){
			I.run("y=x;\n" + "function dummy() {}\n" + "var x;\n");
		} else {
			I.run(COQ_.funcResCurve + ";\n" + "function dummy() {}\n" + "var x;\n");
		}
	    // The macro program is defined once above; here x is set for each pixel, the program is
	    // run again from its start, and y is stored in matrice[column][row].
	    for (j=0;j<height;j++){
	        imp.getProcessor().getRow(roiX, roiY+j, RigaImg, width);
	        for(i = 0;i<width;i++){
				I.setVariable("x", RigaImg[i]);
				I.run(0);
				matrice[i][j]=(float) I.getVariable("y");
			}
	    }	    
        // For each row, posmax holds the column of the brightest linearised pixel. Ties keep the
        // leftmost, and a row with no value above 0 keeps 0.
        float[] posmax=new float[height];
	    float maxim;
	    
	    for(i=0;i<height;i++){
	    	maxim=0;
			for(j=0;j<width;j++){
				if(matrice[j][i]>maxim){
					posmax[i] = j;
					maxim=matrice[j][i];
				}
			}
		}
	    // The mean row index: a height of 6 gives 2.5.
	    float ymed=(height-1)/2f,xmed=0;
	    float den=0,num=0;
	    // Least-squares slope of peak column against row index: num is the covariance sum and den
	    // the spread of row indices. Example: peaks at columns 10, 11 and 12 on rows 0 to 2 give
	    // xmed 11, ymed 1, den 2, num 2, slope 1 and an angle of 45 degrees.
	    for(j=0;j<height;j++){
	    	xmed=xmed+posmax[j]; 
		}
	    xmed=xmed/height;
	    for (i=0;i<height;i++){
			den=den+(i-ymed)*(i-ymed);
			num=num+(i-ymed)*(posmax[i]-xmed);
		}
	    tant=(float) (num/den);
	    angle=(float) Math.atan(tant);
	    // Writes three labelled rows to the result table: the image title, the pixel size and the
	    // slit angle in degrees with three decimals.
	    COQ_.model.setRowCount(cRow + 1);
		COQ_.result.setValueAt("Image name:", cRow, 0);
		COQ_.result.setValueAt("" + imp.getTitle(), cRow, 1);
		cRow++;
		COQ_.model.setRowCount(cRow + 1);
		COQ_.result.setValueAt("Pixel Size:", cRow, 0);
		COQ_.result.setValueAt(""+ COQ_.vPixelSize, cRow, 1);
		cRow++;
	    COQ_.model.setRowCount(cRow + 1);
		COQ_.result.setValueAt("Slit angle:", cRow, 0);
		COQ_.result.setValueAt("" + String.format(Locale.ENGLISH,"%7.3f",angle*180/Math.PI).trim(), cRow, 1);
		cRow++;
	    // Projects each pixel onto the axis across the tilted slit in pixel-size units, giving
	    // (distance, value) pairs that sample the profile more finely than the pixel grid.
	    float co=(float) Math.cos(angle);
		float se=(float)  Math.sin(angle);
		dimPixel=(float) COQ_.vPixelSize;
		float spos;
	   	puntiLinee = new float[width*height][2];
	   	for(i=0;i<height;i++){
			for(j=0;j<width;j++){
			   spos=j*co*dimPixel-i*se*dimPixel;
			   puntiLinee[i*width+j][0]=spos;
			   puntiLinee[i*width+j][1]=matrice[j][i];
			   }
			}
	   	
	   	// Sorting by distance and then shifting so the smallest is 0 lets the binning below walk
	   	// the points in one pass.
	   	puntiLinee=ordina(puntiLinee, width*height);
	   	
	   	spos=puntiLinee[0][0];
	   	for(i=0;i<width*height;i++){
	   		puntiLinee[i][0]=puntiLinee[i][0]-spos;
	   	}
       	// Points below k*span are averaged into bin k, stored at lsf[k] with position (k-1)*span,
       	// and the first point past the limit starts the next bin. lsf[0] is never written and the
       	// final bin is not stored, so k ends one past the last stored bin. Example: pixel size 0.1
       	// gives span 0.01; distances 0.003 and 0.007 fall in bin 1, and 0.012 starts bin 2.
       	k=1;
	   	m=0;
		tSlit=0;
		float[][] lsf=new float[width*height][2];
		float span = (float) (dimPixel/10.0);
		for(j=0;j<width*height;j++){
			if(puntiLinee[j][0]<k*span){
			   tSlit=tSlit+puntiLinee[j][1];
			   m=m+1;}
			else{
			   lsf[k][1]=tSlit/m;
			   lsf[k][0]=(k-1)*span;
			   k=k+1;
			   tSlit=puntiLinee[j][1];
			   m=1;
			}
		}
		// The background is the mean of b=k/10 bins at each end, lsf[1..b] and lsf[k-b..k-1], so
		// k=200 uses 20 per side. The curve is then divided by its peak and shifted down one
		// index, which drops the unused lsf[0] and leaves lsf[k-1] at 0, because lsf[k] was never
		// written.
		spos=0;
		b=k/10;
		somma=0;
		for(j=1;j<=b;j++){
			somma=somma+lsf[k-j][1]+lsf[j][1];
		}
	    somma=somma/(2*b);
	    peak=0;
	    for(j=0;j<k;j++){
	        lsf[j][1]=lsf[j][1]-somma;
	    }
	    for(j=0;j<k;j++){
	    	if(lsf[j][1]>peak){peak=lsf[j][1];}
		}
	    for(j=0;j<k;j++){
	        lsf[j][1]=lsf[j+1][1]/peak;
	    }
	   	// FittaCode replaces each tail past the first value at or below 0.01 with an exponential
	   	// fitted to the points between 0.01 and 0.3.
	   	lsf = FittaCode(lsf,k);
	   	
	   	// A direct k-point discrete Fourier transform, costing k squared steps. spos is 0, so the
	   	// phase carries no shift, and only the first N=k/2 magnitudes are kept.
	   	float[][] MTFs = new float[k][2];
		for(i=0;i<k;i++){
			MTFs[i][0]=0;
			MTFs[i][1]=0;
			for(j=0;j<k;j++){
		       	phase0=(float) (2*Math.PI*j*i/k);
		       	phase=(float) (phase0+spos);
		       	MTFs[i][0]=MTFs[i][0]+(float) (lsf[j][1]*Math.cos(phase));
		       	MTFs[i][1]=MTFs[i][1]-(float) (lsf[j][1]*Math.sin(phase));
			}
		}
   		int N=k/2;
	    float [] fft1=new float[N];

		for(i=0;i<N;i++){
			fft1[i]=(float) Math.sqrt(MTFs[i][0]*MTFs[i][0]+MTFs[i][1]*MTFs[i][1]);
		}
			
		// The step is 1/(2*N*span): with span 0.01 and N=500 it is 0.1 cycles per pixel-size unit,
		// and nmax=8/0.1 gives 80 points, capped at N. Dividing by the zero-frequency magnitude
		// makes the curve start at 1.
		DeltafMTF=(float) (1/(N*2*span));
		int nmax=(int) (8/DeltafMTF);
	
		NPointsMTF=nmax;
		if(NPointsMTF>N) NPointsMTF=N;
		
		xMTFVer = new float[NPointsMTF];
		yMTFVer = new float[NPointsMTF];
			for(i=0;i<NPointsMTF;i++) {
				xMTFVer[i]=i*DeltafMTF;
				yMTFVer[i]=fft1[i]/fft1[0];
			}
	
		//Display values
		DisplayMTFValues(xMTFVer,yMTFVer);
		//Display plot
		COQ_.panelPlotC.remove(COQ_.pimc);
		COQ_.pimp.close();
		// COQ_.xValueMTF and yValueMTF point to the same arrays as xValori and yValori, which are
		// filled below, and valueMTF=1 marks a stored curve.
		COQ_.xValori = new double[xMTFVer.length];
		COQ_.yValori = new double[yMTFVer.length];
		COQ_.xValueMTF= COQ_.xValori;
		COQ_.yValueMTF= COQ_.yValori;
		COQ_.valueMTF = 1;
		for(i=0;i<xMTFVer.length;i++){
			COQ_.xValori[i] = xMTFVer[i];
		}
		for(i=0;i<yMTFVer.length;i++){
			COQ_.yValori[i] = yMTFVer[i];
		}
		COQ_.pw = new Plot("MTF","lp/mm","MTF",COQ_.xValori,COQ_.yValori);
		COQ_.pw.setSize(COQ_.plotW-20 ,COQ_.canPlotH);
		// The plot runs from 0 to the largest x and y; each while runs at most once, because it
		// sets the bound to the value it tests.
		double xRange = 0;
		for(i=0;i<COQ_.xValori.length;i++){
			while(COQ_.xValori[i]>xRange){
				xRange=COQ_.xValori[i];
			}
		}
		double yRange = 0;
		for(i=0;i<COQ_.yValori.length;i++){
			while(COQ_.yValori[i]>yRange){
				yRange=COQ_.yValori[i];
			}
		}
		COQ_.pw.setLimits(0, xRange, 0, yRange);
		COQ_.pimp= COQ_.pw.getImagePlus();
		COQ_.pimc = new ImageCanvas2(COQ_.pimp);
		COQ_.panelPlotC.add(COQ_.pimc);
	
	
		// Resets the row counter and drops the image references so the next computation starts
		// fresh.
		cRow =0;
		ip = null;
		imp = null;

	}
	
	/**
	 * Same pipeline as calMTFvertSlit for a slit running across the image; only the differences
	 * are noted here.
	 */
	public static void calMTFhorSlit() {
		int i,j,b,k,m;
		int width,height;
		float[][] puntiLinee,matriceTras;
		float peak,somma,phase0,phase;

		COQ_.reset();
		if(COQ_.origLin==1){
			COQ_.funcResCurve = COQ_.resCurveLin.getText();
			if(COQ_.txtDQE == 1 || COQ_.funcResCurve==null || COQ_.funcResCurve=="custom                   "){
	    		val = JOptionPane.showConfirmDialog(COQ_.frame, "No memorized value. \n Insert response function from csv file?", "Compute MTF", JOptionPane.YES_NO_OPTION);
				if(val == JOptionPane.CLOSED_OPTION){
					return;
				}
				// Unlike the vertical path, a typed custom function is not written back to the
				// resCurveLin field.
				if(val == JOptionPane.NO_OPTION){
					COQ_.funcResCurve = JOptionPane.showInputDialog(COQ_.frame, "Your custom function:", "y=x");

					if(COQ_.funcResCurve == null){
		    			return;
		   			}
				}

				if(val == JOptionPane.YES_OPTION){
			    	ret=openResCurve();
					if(ret==0){
						return;
					}
				}
			}
		} else {
			COQ_.funcResCurve = "y=x";
		}

        imp = WindowManager.getCurrentImage();
        if (imp==null) {
        	JOptionPane.showMessageDialog(COQ_.frame, "There is no active image, Please open an image.");
			return;
        }
    	ip = imp.getProcessor();
    	Rectangle r = ip.getRoi();
    	Roi imageRoi = imp.getRoi();
    	if (imageRoi==null || imageRoi.getType()!=Roi.RECTANGLE) {
    		JOptionPane.showMessageDialog(COQ_.frame, "Rectangular ROI needed");
			return;
		}
    	//INSERIMENTO DATI ESTERNI
		new DialogMTFslit();
		if(COQ_.close==1){
			return;
		}
   		
   				
   		width = r.width; 	
   		height = r.height;
   		float[][] matrice = new float[width][height];
	    float dimPixel,tant,angle;
     	float tSlit;
	   	int roiX = r.x;
	   	int roiY = r.y;
	   	float[] RigaImg = new float[width];
		Interpreter I;
		I = new Interpreter();
		if(COQ_.funcResCurve.equals("y=a+b*x")){
			I.run("y=(x-a)/b;\n" + "function dummy() {}\n" + "var x, a, b;\n");
			I.setVariable("a", COQ_.argResCurve[0]);
			I.setVariable("b", COQ_.argResCurve[1]);
		} else if(COQ_.funcResCurve.equals("y=a+b*log(1+c*x)")){
			I.run("y=(exp((x-a)/b)-1)/c;\n" + "function dummy() {}\n" + "var x, a, b, c;\n");
			I.setVariable("a", COQ_.argResCurve[0]);
			I.setVariable("b", COQ_.argResCurve[1]);
			I.setVariable("c", COQ_.argResCurve[2]);
		} else if(COQ_.funcResCurve.equals("y=a+b*log(x)")){
			I.run("y=exp((x-a)/b);\n" + "function dummy() {}\n" + "var x, a, b;\n");
			I.setVariable("a", COQ_.argResCurve[0]);
			I.setVariable("b", COQ_.argResCurve[1]);
		} else if(COQ_.funcResCurve.equals("y=a+b*sqrt(x)")){
			I.run("y=pow((x-a)/b, 2);\n" + "function dummy() {}\n" + "var x, a, b;\n");
			I.setVariable("a", COQ_.argResCurve[0]);
			I.setVariable("b", COQ_.argResCurve[1]);
		} else if(COQ_.funcResCurve.equals("")){
			I.run("y=x;\n" + "function dummy() {}\n" + "var x;\n");
		} else {
			I.run(COQ_.funcResCurve + ";\n" + "function dummy() {}\n" + "var x;\n");
		}
	    for (j=0;j<height;j++){
	        imp.getProcessor().getRow(roiX, roiY+j, RigaImg, width);
	        for(i = 0;i<width;i++){
				I.setVariable("x", RigaImg[i]);
				I.run(0);
				matrice[i][j]=(float) I.getVariable("y");
			}
	    }
	    // The ROI is transposed to [row][column], so posmax holds the row of the brightest pixel
	    // in each column, and the slope is fitted as peak row against column index.
	    matriceTras=new float[height][width];
	    for(i=0;i<height;i++){
			for(j=0;j<width;j++){
				matriceTras[i][j]=matrice[j][i];
			}
		}
        float[] posmax=new float[width];
	    float[] maxmatr=new float[width];
	    float ymed=(width-1)/2f,xmed=0;
	    float den=0,num=0; 
 	    for(i=0;i<width;i++){
	    	maxmatr[i]=0;
			for(j=0;j<height;j++){
				if(matriceTras[j][i]>maxmatr[i]){
					posmax[i] = j;
					maxmatr[i]=matriceTras[j][i];
				}
			}
		}
	    for(j=0;j<width;j++){
	    	xmed=xmed+posmax[j]; 
		}
	    xmed=xmed/width;
	    for (i=0;i<width;i++){
			den=den+(i-ymed)*(i-ymed);
			num=num+(i-ymed)*(posmax[i]-xmed);
		}
	    tant=(float) (num/den);
	    angle=(float) Math.atan(tant);
    		
	   	puntiLinee = new float[width*height][2];
	   	float spos;

	   	float co=(float) Math.cos(angle);
		float se=(float)  Math.sin(angle);

		dimPixel=(float) COQ_.vPixelSize;
		COQ_.model.setRowCount(cRow + 1);
		COQ_.result.setValueAt("Image name:", cRow, 0);
		COQ_.result.setValueAt("" + imp.getTitle(), cRow, 1);
		cRow++;
		COQ_.model.setRowCount(cRow + 1);
		COQ_.result.setValueAt("Pixel Size:", cRow, 0);
		COQ_.result.setValueAt("" + COQ_.vPixelSize, cRow, 1);
		cRow++;
	    COQ_.model.setRowCount(cRow + 1);
		COQ_.result.setValueAt("Slit angle:", cRow, 0);
		// IJ.d2s gives two decimals here, where the vertical path uses three.
		COQ_.result.setValueAt(""+IJ.d2s(angle*180/Math.PI), cRow, 1);
		cRow++;

	   	// Points are stored column by column at i*height+j, with j the row; this is the vertical
	   	// projection with the roles of row and column swapped.
	   	for(i=0;i<width;i++){
			for(j=0;j<height;j++){
			   spos=j*co*dimPixel-i*se*dimPixel;
			   puntiLinee[i*height+j][0]=spos;
			   puntiLinee[i*height+j][1]=matriceTras[j][i];
			   }
			}
	   	
	   	puntiLinee=ordina(puntiLinee, width*height);
	   	
	   	spos=puntiLinee[0][0];
	   	for(i=0;i<width*height;i++){
	   		puntiLinee[i][0]=puntiLinee[i][0]-spos;
	   	}
       	k=1;
	   	m=0;
		tSlit=0;
		float[][] lsf=new float[width*height][2];
		float span = (float) (dimPixel/10.0);
		for(j=0;j<width*height;j++){
			if(puntiLinee[j][0]<k*span){
			   tSlit=tSlit+puntiLinee[j][1];
			   m=m+1;}
			else{
			   lsf[k][1]=tSlit/m;
			   lsf[k][0]=(k-1)*span;
			   k=k+1;
			   tSlit=puntiLinee[j][1];
			   m=1;
			}
		}
		// From here on the background, normalisation, tail fit, transform and display match
		// calMTFvertSlit, and the results overwrite the same fields.
		spos=0;
		b=k/10;
		somma=0;
		for(j=1;j<=b;j++){
			somma=somma+lsf[k-j][1]+lsf[j][1];
		}
	    somma=somma/(2*b);
	    peak=0;
	    for(j=0;j<k;j++){
	        lsf[j][1]=lsf[j][1]-somma;
	    }
	    for(j=0;j<k;j++){
	    	if(lsf[j][1]>peak){peak=lsf[j][1];}
		}
	    for(j=0;j<k;j++){
	        lsf[j][1]=lsf[j+1][1]/peak;
	    }
	   	lsf = FittaCode(lsf,k);
	   	
	   	float[][] MTFs = new float[k][2];
		for(i=0;i<k;i++){
			MTFs[i][0]=0;
			MTFs[i][1]=0;
			for(j=0;j<k;j++){
		       	phase0=(float) (2*Math.PI*j*i/k);
		       	phase=(float) (phase0+spos);
		       	MTFs[i][0]=MTFs[i][0]+(float) (lsf[j][1]*Math.cos(phase));
		       	MTFs[i][1]=MTFs[i][1]-(float) (lsf[j][1]*Math.sin(phase));
			}
		}
   		int N=k/2;
	    float [] fft1=new float[N];

		for(i=0;i<N;i++){
			fft1[i]=(float) Math.sqrt(MTFs[i][0]*MTFs[i][0]+MTFs[i][1]*MTFs[i][1]);
		}
			
		DeltafMTF=(float) (1/(N*2*span));
		int nmax=(int) (8/DeltafMTF);
	
		NPointsMTF=nmax;
		if(NPointsMTF>N) NPointsMTF=N;
		
		xMTFVer = new float[NPointsMTF];
		yMTFVer = new float[NPointsMTF];
			for(i=0;i<NPointsMTF;i++) {
				xMTFVer[i]=i*DeltafMTF;
				yMTFVer[i]=fft1[i]/fft1[0];
			}
	
		//Display values
		DisplayMTFValues(xMTFVer,yMTFVer);
		//Display plot
		COQ_.panelPlotC.remove(COQ_.pimc);
		COQ_.pimp.close();
		COQ_.xValori = new double[xMTFVer.length];
		COQ_.yValori = new double[yMTFVer.length];
		COQ_.xValueMTF= COQ_.xValori;
		COQ_.yValueMTF= COQ_.yValori;
		COQ_.valueMTF = 1;
		for(i=0;i<xMTFVer.length;i++){
			COQ_.xValori[i] = xMTFVer[i];
		}
		for(i=0;i<yMTFVer.length;i++){
			COQ_.yValori[i] = yMTFVer[i];
		}
		COQ_.pw = new Plot("MTF","lp/mm","MTF",COQ_.xValori,COQ_.yValori);
		COQ_.pw.setSize(COQ_.plotW-20 ,COQ_.canPlotH);
		double xRange = 0;
		for(i=0;i<COQ_.xValori.length;i++){
			while(COQ_.xValori[i]>xRange){
				xRange=COQ_.xValori[i];
			}
		}
		double yRange = 0;
		for(i=0;i<COQ_.yValori.length;i++){
			while(COQ_.yValori[i]>yRange){
				yRange=COQ_.yValori[i];
			}
		}
		COQ_.pw.setLimits(0, xRange, 0, yRange);
		COQ_.pimp= COQ_.pw.getImagePlus();
		COQ_.pimc = new ImageCanvas2(COQ_.pimp);
		COQ_.panelPlotC.add(COQ_.pimc);
	
	
		cRow =0;
		ip = null;
		imp = null;

	}

    /**
     * Selection sort of the first num pairs, ascending by column 0, done in place, so the returned
     * array is the argument itself and each pair moves as a unit. It makes about num squared over
     * 2 comparisons, about 50 million for a 100 by 100 ROI.
     */
    static float[][] ordina(float[][] spos, int num) {
    	int i,j,pos=0;
    	float min=100000;
     	float[] temp = new float[2];
     	
      	for(i=0;i<num;i++){
      		min=100000;
    	   for(j=i;j<num;j++){
    		  if(spos[j][0]<min){
	    		 min = spos[j][0];  //MEMORY OF POSSIBLE LOCAL MINIMUM
	    		 pos = j;  //MEMORY POSITION OF LOCAL MINIMUM
    		  }
    	   }
    	   temp[0] = spos[i][0];  //SWAPPING VALUES
    	   temp[1] = spos[i][1];  //SWAPPING VALUES
    	   spos[i][0] = spos[pos][0];  //SWAPPING VALUES
    	   spos[i][1] = spos[pos][1];  //SWAPPING VALUES
    	   spos[pos][0] = temp[0];  //SWAPPING VALUES
    	   spos[pos][1] = temp[1];  //SWAPPING VALUES
       	}
      	return(spos);
	}
    
    /**
     * Writes a header row, then one row per point up to the shorter array. Both columns use English
     * number formats, so the rows read back through CalDQE.openMTF in any locale.
     */
    public static void DisplayMTFValues(float[] x, float[] y){
		
		int i;

	    // The header row f / MTF goes after any rows already written, at cRow.
	    COQ_.model.setRowCount(cRow+1);
		COQ_.result.setValueAt("f", cRow, 0);
		COQ_.result.setValueAt("MTF", cRow, 1);
		cRow++;
		// Both branches write the same rows; the test only picks the shorter length as the count.
		if(x.length<=y.length){
			for(i=0;i<x.length;i++) {	
			    COQ_.model.setRowCount(cRow+1);
			    COQ_.result.setValueAt("" + String.format(Locale.ENGLISH,"%5.3f",x[i]).trim(), cRow, 0);
				COQ_.result.setValueAt("" + String.format(Locale.ENGLISH,"%4.2e",y[i]).trim(), cRow, 1);
				cRow++;
			}
		} else{
			for(i=0;i<y.length;i++) {	
			    COQ_.model.setRowCount(cRow+1);
			    COQ_.result.setValueAt("" + String.format(Locale.ENGLISH,"%5.3f",x[i]).trim(), cRow, 0);
				COQ_.result.setValueAt("" + String.format(Locale.ENGLISH,"%4.2e",y[i]).trim(), cRow, 1);
				cRow++;
			}
		}
	}

	/**
	 * Linear interpolation: the scan stops at the first x[i] not below xValue, and the result lies
	 * on the line through points i-1 and i. x must be ascending with x[0] < xValue <= the last x.
	 * Example: x 0, 0.1, 0.2 with y 1, 0.9, 0.7 and xValue 0.15 gives i=2 and 0.8.
	 */
	public static float MTFValueAt(float[] x, float[] y, float xValue){
		
		int i;
		float yValue;

	    for(i=0;x[i]<xValue;){
	    	i++;
	    }
	    yValue=y[i-1]+(xValue-x[i-1])*(y[i]-y[i-1])/(x[i]-x[i-1]);

		return yValue;
	}
    
    /**
     * Fits log(value) against index by least squares on each side of the peak, using only points
     * between 0.01 and 0.3, and replaces the tails with the fitted exponentials. The peak is
     * searched in indices 1 to k-1, and the array is changed in place and returned.
     */
    public static float[][] FittaCode(float[][] x, int k){
		int i,j,max,maxO,sumIndex;
		float maxValue,maxVaO,maxVaB,q,a,b,m,count,somma,mediaAsseX,mediaAsseY,deviaAsseX,covarianza;
		maxValue=0;
		max=0;
		//CERCO IL MASSIMO ESTROMEDIANO
		for(j=1;j<k;j++){
			if(x[j][1]>maxValue){
				maxValue=x[j][1];
				max=j;
			}
		}
		//CERCO LA DEVIAZIONE DELLA CODA SINISTRA
		sumIndex=0;
		count=0;
		somma=0;
		maxO=max;
		mediaAsseX=0;
		mediaAsseY=0;
		deviaAsseX=0;
		covarianza=0;
		// Walks left from the peak until a value at or below 0.01, or past index 0 (maxO -1: no left
		// tail is replaced). If no point falls below 0.3, count stays 0 and the fit is NaN.
		while(maxO>=0 && x[maxO][1]>0.01){
			if(x[maxO][1]<0.3){
				sumIndex=sumIndex+maxO;
				count=count+1;
				somma=somma+(float) Math.log(x[maxO][1]); 
			}
			maxO--;
		}
		maxVaO=maxO;
		mediaAsseX=sumIndex/count;
		mediaAsseY=somma/count;
		// With the means known, this second pass sums the index variance and its covariance with
		// log(value), so a is the slope and b the intercept of log(value)=a*index+b. Example: 0.1
		// at index 4 and 0.2 at index 5 give a = ln 2, about 0.693, so the tail halves with each
		// step to the left.
		for (i=max;i>=0 && x[i][1]>0.01;i--){
			if(x[i][1]<0.3){
				deviaAsseX=deviaAsseX+(i-mediaAsseX)*(i-mediaAsseX);
				covarianza=covarianza+(i-mediaAsseX)*((float) Math.log(x[i][1])-mediaAsseY);
			}
		}
		a=covarianza/deviaAsseX;
		b=(float) (mediaAsseY-(a*mediaAsseX));
		//CERCO LA DEVIAZIONE DELLA CODA DESTRA
		sumIndex=0;
		count=0;
		somma=0;
		maxO=max;
		mediaAsseX=0;
		mediaAsseY=0;
		deviaAsseX=0;
		covarianza=0;
		// The rightward walk has no index bound; it stops at the first value at or below 0.01, and
		// the zero the callers leave at lsf[k-1] provides one.
		while(x[maxO][1]>0.01){
			if(x[maxO][1]<0.3){
				sumIndex=sumIndex+maxO;
				count=count+1;
				somma=somma+(float) Math.log(x[maxO][1]); 
			}
			maxO++;
		}
		maxVaB=maxO;
		mediaAsseX=sumIndex/count;
		mediaAsseY=somma/count;
		for (j=max;x[j][1]>0.01;j++){
			if(x[j][1]<0.3){
				deviaAsseX=deviaAsseX+(j-mediaAsseX)*(j-mediaAsseX);
				covarianza=covarianza+(j-mediaAsseX)*((float) Math.log(x[j][1])-mediaAsseY);
			}
		}
		m=covarianza/deviaAsseX;
		q=(float) (mediaAsseY-(m*mediaAsseX));
		//CREO LA FUNZIONE ESTROMEDIANA
		for (j=0;j<maxVaO;j++){
			x[j][1]=(float) Math.exp(a*j+b);
		}
		for (j=(int) maxVaB;j<k;j++) {
			x[j][1]=(float) Math.exp(m*j+q);
		}
		return(x);
	}

    //READ RESPONSE CURVE FROM FILE
    public static int openResCurve(){
		
		String tempString;
		
	   	// Returns 0 if the chooser is cancelled or reading fails, and 1 once funcResCurve and
	   	// argResCurve are set. Lines are split on whitespace: the first two are skipped, the
	   	// second token of the third is the function name, and the next two lines give a and b.
	   	// Only y=a+b*log(1+c*x) also reads c from the line after.
	   	COQ_.fc.updateUI();
	   	if (COQ_.fc.showDialog(null, "Open Response Curve") != JFileChooser.APPROVE_OPTION)
	   		return 0;

	   	File file = COQ_.fc.getSelectedFile();
    	// A fresh array is assigned before reading, so the earlier coefficients are lost even if
    	// the read fails.
    	COQ_.argResCurve = new double[3];
		try (FileInputStream stream = new FileInputStream(file)) {
	  		InputStreamReader input = new InputStreamReader(stream);
			BufferedReader reader = new BufferedReader(input);
			tempString = reader.readLine();
			tempString = reader.readLine();	
			tempString = reader.readLine();
			Scanner sc = new Scanner(tempString).useDelimiter("\\s+");
			tempString = sc.next();
			COQ_.funcResCurve = sc.next();
			tempString = reader.readLine();
			sc = new Scanner(tempString).useDelimiter("\\s+");
			tempString = sc.next();
			tempString = sc.next();
			COQ_.argResCurve[0] = Double.valueOf(tempString);
			tempString = reader.readLine();
			sc = new Scanner(tempString).useDelimiter("\\s+");
			tempString = sc.next();
			tempString = sc.next();
			COQ_.argResCurve[1] = Double.valueOf(tempString);
			if(COQ_.funcResCurve.equals("y=a+b*log(1+c*x)")){
				tempString = reader.readLine();
				sc = new Scanner(tempString).useDelimiter("\\s+");
				tempString = sc.next();
				tempString = sc.next();
				COQ_.argResCurve[2] = Double.valueOf(tempString);
			}
			reader.close();
		}
		catch (Exception e){
			JOptionPane.showMessageDialog(null, "Read error!");
			return 0;
		}
		return 1;
	}

}
