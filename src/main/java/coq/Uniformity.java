/*
 * Measures non-uniformity of a flat image. preControl takes the active image, then the
 * pixel-to-kerma function is chosen from the last fitted response curve, a csv file, a typed
 * formula or the identity, and the pixel size is read from the image info or asked for. A grid of
 * half-overlapping square regions, 30 mm or 10 mm when mammo is 2, is laid over the image or a
 * rectangular ROI. Each pixel is converted through an ImageJ macro Interpreter, and per-region
 * mean, SD and SNR give global and local deviations. Results go to the shared COQ_ table.
 */
package coq;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.Roi;
import ij.macro.Interpreter;
import ij.plugin.filter.Info;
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
 * This class calculates the Non-uniformity.
 * 
 * Non-uniformity is evaluated with ROI = 30x30 mm (mammo:10x10mm) and 50% overlap
 * 
 * Global values are evaluated over all the regions.
 * 
 * @see coq.Uniformity#calUniformity()
 */
public class Uniformity {

	static ImagePlus imp;
	static ImageProcessor ip;
	static int error = 0;
	static int val, ret;
	/**
	 * Next free row of COQ_.result, reset to 0 at the end of a run.
	 */
	static int cRow = 0;
	/**
	 * Pixel size in mm, from the image info or the user.
	 */
	static double dimPix;
	/**
	 * Region side in pixels, recomputed as ROImm/dimPix on each run.
	 */
	static int n=300;
	static float diffeMedia,diffeSNR;
	static float medie, sigma;
	static int ROImm = 30;

	public static void calUniformity() {

		float maxLS=0,maxLocalSNR=0;
		float globalSignal=0,globalSNR=0;
		float minMean=Float.MAX_VALUE,minSNR=Float.MAX_VALUE,maxMean=-Float.MAX_VALUE,maxSNR=-Float.MAX_VALUE;
		double meanAvg=0,sdAvg=0;
// compute Non-Uniformity
		COQ_.reset();
		error = preControl();
		if(error == 1)return;

		/// response curve
		if(COQ_.origLin==1){
			// With origLin 1 the formula last left in resCurveLin, e.g. by ResponseCurve, is used
			// with COQ_.argResCurve; otherwise pixel values are used as they are.
			COQ_.funcResCurve=COQ_.resCurveLin.getText();
			if(COQ_.txtDQE==1 || COQ_.funcResCurve==null || COQ_.funcResCurve=="custom                   "){
				// Yes loads formula and parameters from a file, No asks for macro code assigning y
				// from x, and closing the dialog ends the run.
				val=JOptionPane.showConfirmDialog(COQ_.frame,"No memorized value. \n Insert response function from csv file?","Compute Uniformity",JOptionPane.YES_NO_OPTION);
				if(val==JOptionPane.CLOSED_OPTION)return;
				if(val==JOptionPane.NO_OPTION){
					COQ_.funcResCurve=JOptionPane.showInputDialog(COQ_.frame,"Your custom function:","y=x");
					if(COQ_.funcResCurve==null)return;
				}
				if(val==JOptionPane.YES_OPTION){
					ret=openResCurve();
					if(ret==0)return;
				}
			}
		}
		else
			COQ_.funcResCurve="y=x";

		// find Pixel dimension. If not found, ask it.
		double pSizeD=0;
		String pSizeS;
		Info info = new Info();
		String key = "0018,1164";
		String text = info.getImageInfo(imp, ip);

		// The value follows the key after ':' or, for LOCI imports, '=' and ends at the next
		// backslash, so only the first of the two spacing values is taken; e.g. ': 0.1\0.1' gives
		// 0.1 mm.
		int len = text.indexOf(key);
		if (len>=0){
			if(COQ_.importLOCI==1)
				len = text.indexOf('=',len);
			else
				len = text.indexOf(':',len);
			pSizeS=text.substring(len+1, text.indexOf('\\',len));
			pSizeD=Double.valueOf(pSizeS.trim());
			COQ_.vPixelSize=pSizeD;
		} else {
			// Without the key the user is asked, with the last known size as default; cancelling
			// ends the run.
			pSizeS=JOptionPane.showInputDialog(COQ_.frame,"Pixel spacing value:",COQ_.vPixelSize);
			if(pSizeS==null)return;
			pSizeD = Double.valueOf(pSizeS);
			COQ_.vPixelSize=pSizeD;
		}
		dimPix=pSizeD;
		
		/// 30x30mm2
		if(COQ_.mammo==2){
			ROImm = 10;
			n=100;
		}else ROImm = 30;
		// Region side in pixels, truncated; e.g. 30 mm at 0.1 mm gives n=300.
		n=(int)(ROImm/dimPix);
		int[] pix = new int[n];
		int w=imp.getWidth();
		int h=imp.getHeight();
		int roiX,roiY;
		// roiX and roiY count whole regions that fit after one region width is left out; e.g.
		// w=3000 and n=300 give 9, centred from xU0=150, and tempW=2*9-1=17 positions spaced n/2,
		// the last ending at 150+16*150+300=2850.
		roiX = (w-n)/n;
		roiY = (h-n)/n;
		int xU0=(w-roiX*n)/2;
		int yU0=(h-roiY*n)/2;
		int tempW=roiX*2-1;
		int tempH=roiY*2-1;
		Rectangle roiBounds=ip.getRoi();
		Roi ro = imp.getRoi();
		// A rectangular ROI instead anchors the grid at its corner with 2*roiX positions; e.g. a
		// 1000-pixel wide ROI with n=300 gives 4 positions ending 750 pixels from its left edge.
		if (ro!=null)
			if (ro.getType()==Roi.RECTANGLE){
				int roiW=roiBounds.width;
				int roiH=roiBounds.height;
				roiX = (roiW-n)/n;
				roiY = (roiH-n)/n;
				xU0=roiBounds.x;
				yU0=roiBounds.y;
				tempW=roiX*2;
				tempH=roiY*2;
			}

		float[][] regMedia = new float[tempH][tempW];
		float[][] regSD = new float[tempH][tempW];
		float[][] regSNR = new float[tempH][tempW];
		// Every converted pixel of each region is kept, indexed by iy*tempW+ix, so memory grows
		// with tempW*tempH*n*n floats.
		float[][][] pixMatrix = new float[tempW*tempH][n][n];

		/// legge la funzione
		Interpreter interp= new Interpreter();
		// Each named fitted curve is replaced by its inverse, so y is the kerma for pixel value x,
		// e.g. y=(x-a)/b for y=a+b*x, with parameters from argResCurve; an empty formula means
		// identity and any other formula runs as typed.
		if(COQ_.funcResCurve.equals("y=a+b*x")){
			interp.run("y=(x-a)/b;\n"+"function dummy() {}\n"+"var x, a, b;\n");
			interp.setVariable("a", COQ_.argResCurve[0]);
			interp.setVariable("b", COQ_.argResCurve[1]);			
		}else if(COQ_.funcResCurve.equals("y=a+b*log(1+c*x)")){
			interp.run("y=(exp((x-a)/b)-1)/c;\n"+"function dummy() {}\n"+"var x, a, b, c;\n");
			interp.setVariable("a", COQ_.argResCurve[0]);
			interp.setVariable("b", COQ_.argResCurve[1]);			
			interp.setVariable("c", COQ_.argResCurve[2]);			
		}else if(COQ_.funcResCurve.equals("y=a+b*log(x)")){
			interp.run("y=exp((x-a)/b);\n"+"function dummy() {}\n"+"var x, a, b;\n");
			interp.setVariable("a", COQ_.argResCurve[0]);
			interp.setVariable("b", COQ_.argResCurve[1]);			
		}else if(COQ_.funcResCurve.equals("y=a+b*sqrt(x)")){ 
			interp.run("y=pow((x-a)/b, 2);\n"+"function dummy() {}\n"+"var x, a, b;\n");
			interp.setVariable("a", COQ_.argResCurve[0]);
			interp.setVariable("b", COQ_.argResCurve[1]);			
		}else if(COQ_.funcResCurve.equals("")){
			interp.run("y=x;\n"+"function dummy() {}\n"+"var x;\n");
		} else {
			interp.run(COQ_.funcResCurve+";\n"+"function dummy() {}\n"+"var x;\n");
		}
		
		int cp=0;
		for(int iy=0; iy<tempH;iy++){
			for(int ix=0; ix<tempW;ix++){
				cp++;
				int cont=iy*tempW+ix;
				IJ.showStatus("Non-Uniformity progress:"+cp+"/"+(tempH*tempW));
				// The rectangle only marks the region being processed on the image.
				IJ.makeRectangle(xU0+ix*(n/2), yU0+iy*(n/2),n,n);
				medie=0;
				for(int cy=0; cy<n;cy++){
					// Region ix,iy starts ix and iy steps of n/2 pixels from xU0,yU0; each pixel
					// is set as x, the program rerun and y read back as the converted value.
					imp.getProcessor().getRow(xU0+ix*(n/2), yU0+iy*(n/2)+cy, pix, n);
					for(int cx=0;cx<n;cx++){
						interp.setVariable("x", pix[cx]);
						interp.run(0);
						pixMatrix[cont][cy][cx]=(float)interp.getVariable("y");
						medie=medie+pixMatrix[cont][cy][cx];
					}
				}
				regMedia[iy][ix]=medie/(n*n);
				sigma=0;
				for(int cy=0; cy<n;cy++) for(int cx=0;cx<n;cx++)
				{
					float temp=(float)Math.pow(pixMatrix[cont][cy][cx]-regMedia[iy][ix],2);
					sigma=sigma+temp;
				}
				// Sample standard deviation, dividing by n*n-1.
				regSD[iy][ix]=(float)Math.sqrt(sigma/(n*n-1));
			}
		}
		for(int iy=0; iy<tempH;iy++)for(int ix=0; ix<tempW;ix++)
		{
			regSNR[iy][ix]=regMedia[iy][ix]/regSD[iy][ix];
			if(regMedia[iy][ix]<minMean)minMean=regMedia[iy][ix];
			if(regMedia[iy][ix]>maxMean)maxMean=regMedia[iy][ix];
			if(regSNR[iy][ix]<minSNR)minSNR=regSNR[iy][ix];
			if(regSNR[iy][ix]>maxSNR)maxSNR=regSNR[iy][ix];
		}
		// Global deviation is the max-min spread over the mid value in percent; e.g. means 90 and
		// 110 give 2*20/200*100=20%.
		globalSignal=(2*(maxMean-minMean)/(maxMean+minMean))*100;
		globalSNR=(2*(maxSNR-minSNR)/(maxSNR+minSNR))*100;
		// Border regions are skipped because calcolaMean8 needs all eight neighbours; the signed
		// deviation of largest magnitude is kept, e.g. a mean of 104 against a neighbour mean of
		// 100 gives 4%.
		for(int iy=1; iy<tempH-1;iy++)for(int ix=1; ix<tempW-1;ix++)
		{
			float MVR1=calcolaMean8(regMedia,iy,ix);
			diffeMedia=(regMedia[iy][ix]-MVR1)/MVR1*100;
			if(Math.abs(diffeMedia)>Math.abs(maxLS)) maxLS=diffeMedia;
			float MVR2=calcolaMean8(regSNR,iy,ix);
			diffeSNR=(regSNR[iy][ix]-MVR2)/MVR2*100;
			if(Math.abs(diffeSNR)>Math.abs(maxLocalSNR)) maxLocalSNR=diffeSNR;
		}
		// Marks the evaluated area; for the full-image grid with tempW=17 and n=300 its width is
		// 8*300+300=2700, the grid span.
		IJ.makeRectangle(xU0, yU0,n*(tempW/2)+n,n*(tempH/2)+n);
		
		/// percentage area
		double mVal=0,sdVal=0;
		// onePercent comes from integer division of the pixel count; e.g. 3000x3000 gives 90000,
		// and a 2700x2700 area then gives 81%.
		double onePercent=(imp.getHeight()*imp.getWidth())/100;
		ip=imp.getProcessor();
		roiBounds = ip.getRoi();
		// The area is read back from the rectangle just drawn, through the processor's ROI bounds.
		double areaPercent=roiBounds.height*roiBounds.width/onePercent;

		/// calculate info
		for(int iy=0; iy<tempH;iy++)for(int ix=0; ix<tempW;ix++)
		{
			mVal=mVal+regMedia[iy][ix];
			sdVal=sdVal+regSD[iy][ix];
		}
		// Mean and SD shown are averages of the per-region values over all tempH*tempW regions.
		meanAvg=mVal/(tempH*tempW);
		sdAvg=sdVal/(tempH*tempW);
		
		/// Write in the table:
		COQ_.model.setRowCount(cRow+1);
		COQ_.result.setValueAt("Image name:", cRow, 0);
		COQ_.result.setValueAt(""+imp.getTitle(), cRow, 1);
		cRow++;		
		cRow++;		
		COQ_.model.setRowCount(cRow+1);
		COQ_.result.setValueAt("Type of control:", cRow, 0);
		COQ_.result.setValueAt("Non-Uniformity", cRow, 1);
		cRow++;
		cRow++;		
		COQ_.model.setRowCount(cRow+1);
		COQ_.result.setValueAt("Test", cRow, 0);
		COQ_.result.setValueAt("Value", cRow, 1);
		cRow++;
		COQ_.model.setRowCount(cRow+1);
		COQ_.result.setValueAt("Local Signal:", cRow, 0);
		// Limits such as '< 4%' are only printed beside the value; no pass or fail is computed.
		COQ_.result.setValueAt(""+String.format(Locale.ENGLISH,"%5.2f",maxLS).trim()+"% < 4%", cRow, 1);
		cRow++;
		// Global rows are left out when COQ_.cr is 1.
		if(COQ_.cr!=1){
			COQ_.model.setRowCount(cRow+1);
			COQ_.result.setValueAt("Global Signal:", cRow, 0);
			COQ_.result.setValueAt(""+String.format(Locale.ENGLISH,"%5.2f",globalSignal).trim()+"% < 8%", cRow, 1);
			cRow++;
		}
		COQ_.model.setRowCount(cRow+1);
		COQ_.result.setValueAt("Local SNR:", cRow, 0);
		COQ_.result.setValueAt(""+String.format(Locale.ENGLISH,"%5.2f",maxLocalSNR).trim()+"% < 8%", cRow, 1);
		cRow++;
		if(COQ_.cr!=1){
			COQ_.model.setRowCount(cRow+1);
			COQ_.result.setValueAt("Global SNR:", cRow, 0);
			COQ_.result.setValueAt(""+String.format(Locale.ENGLISH,"%5.2f",globalSNR).trim()+"% < 20%", cRow, 1);
			cRow++;
		}
		cRow++;
		COQ_.model.setRowCount(cRow+1);
		COQ_.result.setValueAt("Mean value:", cRow, 0);
		COQ_.result.setValueAt(""+String.format(Locale.ENGLISH,"%10.4f",meanAvg).trim(), cRow, 1);
		cRow++;
		COQ_.model.setRowCount(cRow+1);
		COQ_.result.setValueAt("Standard dev.:", cRow, 0);
		COQ_.result.setValueAt(""+String.format(Locale.ENGLISH,"%10.4f",sdAvg).trim(), cRow, 1);
		cRow++;
		COQ_.model.setRowCount(cRow+1);
		COQ_.result.setValueAt("% Area eval.:", cRow, 0);
		COQ_.result.setValueAt(""+(int)areaPercent+"% > 80%", cRow, 1);
		cRow++;
		
		// Reset so the next run writes from row 0 and no image is kept.
		cRow=0;
		ip = null;
		imp=null;
	}

	/**
	 * pre-controls
	 * @return int error
	 */
	public static int preControl(){
		
		// Returns 1 after a message when no image is active; otherwise keeps the image and its
		// processor for calUniformity.
		imp = WindowManager.getCurrentImage();

		if(imp==null){
			JOptionPane.showMessageDialog(COQ_.frame, "There is no active image, Please open an image.");
			return 1;
		}
		
		ip = imp.getProcessor();		
		return 0;
	}
	
	/**
	 * open custom response curve from file
	 * @return int 1 on success, 0 on a cancelled chooser or a read error
	 */
	public static int openResCurve(){
		
		// Returns 0 when the chooser is not approved; argResCurve is replaced with three slots
		// before reading.
		COQ_.fc.updateUI();
		if(COQ_.fc.showDialog(null,"Open Response Curve")!=JFileChooser.APPROVE_OPTION)
			return 0;
		File file = COQ_.fc.getSelectedFile();
		
		COQ_.argResCurve = new double[3];
		
		try(FileInputStream in = new FileInputStream(file)){
			InputStreamReader inr = new InputStreamReader(in);
			BufferedReader bufreader = new BufferedReader(inr);
		
			// Two lines are skipped; the second whitespace-separated token of the third line is
			// the formula, so a formula with spaces is cut at the first space, and the second
			// tokens of the fourth and fifth lines are a and b.
			String line = bufreader.readLine();
			line =bufreader.readLine();
			line =bufreader.readLine();
			Scanner s = new Scanner(line).useDelimiter("\\s+");
			s.next();
			COQ_.funcResCurve=s.next();
			line =bufreader.readLine();
			s = new Scanner(line).useDelimiter("\\s+");
			s.next();
			line = s.next();
			COQ_.argResCurve[0] = Double.valueOf(line);
			line = bufreader.readLine();
			s = new Scanner(line).useDelimiter("\\s+");
			s.next();
			line = s.next();
			COQ_.argResCurve[1] = Double.valueOf(line);
			// Only the log(1+c*x) curve reads a sixth line for c.
			if(COQ_.funcResCurve.equals("y=a+b*log(1+c*x)")){
				line = bufreader.readLine();
				s = new Scanner(line).useDelimiter("\\s+");
				s.next();
				line = s.next();
				COQ_.argResCurve[2] = Double.valueOf(line);
			}
			bufreader.close();
			return 1;
		}catch(Exception e){
			JOptionPane.showMessageDialog(null, "Read error!");
			return 0;
		}
	}
	
	/**
	 * Mean of the eight neighbours of tempM[i][j], the 3x3 sum minus the centre over 8; i and j
	 * must be at least 1 and below the last row and column, or indexing fails.
	 */
	public static float calcolaMean8(float[][] tempM,int i,int j){
		int a,b;
		float sum1,resu1;
		sum1=0;
		for(a=-1;a<2;a++)	for(b=-1;b<2;b++){		
				sum1=sum1+tempM[i+a][j+b];
		}
		resu1=(sum1-tempM[i][j])/8;
		return resu1;
	}

}
