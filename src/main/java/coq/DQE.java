package coq;

import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.Plot;
import ij.gui.Roi;
import ij.macro.Interpreter;
import ij.process.FHT;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Rectangle;
import java.util.Locale;

import javax.swing.JOptionPane;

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

	/**
	 * NNPS of IEC 62220-1 on the rectangular ROI (else the whole image) of the current image,
	 * linearised through the response curve; rows laid out for CalDQE.openNNPS.
	 */
	static void calNNPS() {
		int i,j,u,v,d,k,x0,y0;
		int val;

		COQ_.reset();
		if(COQ_.origLin==1){
			COQ_.funcResCurve = COQ_.resCurveLin.getText();
			if(COQ_.txtDQE == 1 || COQ_.funcResCurve==null || "custom                   ".equals(COQ_.funcResCurve)){
				val = JOptionPane.showConfirmDialog(COQ_.frame, "No memorized value. \n Insert response function from csv file?", "Compute NNPS", JOptionPane.YES_NO_OPTION);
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
				if(val == JOptionPane.YES_OPTION && MTFslit.openResCurve()==0){
					return;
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
		Rectangle r = new Rectangle(0, 0, imp.getWidth(), imp.getHeight());
		Roi imageRoi = imp.getRoi();
		if (imageRoi!=null && imageRoi.getType()==Roi.RECTANGLE) {
			r = r.intersection(imageRoi.getBounds());
		}
		new DialogNNPS();
		if(COQ_.close==1){
			return;
		}
		int n = vCutSize, half = n/2;
		if (r.width<n || r.height<n) {
			JOptionPane.showMessageDialog(COQ_.frame, "The region is smaller than the NNPS fragment size.");
			return;
		}

		// Linearised pixels of the region, read as in MTFslit but as float so 32-bit images keep their values.
		Interpreter I = linearisation();
		float[][] lin = new float[r.height][r.width];
		float[] row = new float[r.width];
		for (j=0;j<r.height;j++){
			ip.getRow(r.x, r.y+j, row, r.width);
			for (i=0;i<r.width;i++){
				I.setVariable("x", row[i]);
				I.run(0);
				lin[j][i] = (float) I.getVariable("y");
			}
		}

		// Fragments n x n overlapping by half: each loses its least-squares plane, then adds its
		// power spectrum, taken from the Hartley transform as (H(u,v)^2 + H(-u,-v)^2)/2.
		double[][] nps = new double[n][n];
		FloatProcessor fp = new FloatProcessor(n, n);
		float[] f = (float[]) fp.getPixels();
		double c = (n-1)/2.0, sxx = n*(double) n*((double) n*n-1)/12.0;
		double mean = 0;
		int count = 0;
		for (y0=0;y0+n<=r.height;y0+=half){
			for (x0=0;x0+n<=r.width;x0+=half){
				double m=0, bx=0, by=0;
				for (v=0;v<n;v++){
					for (u=0;u<n;u++){
						m += lin[y0+v][x0+u];
						bx += (u-c)*lin[y0+v][x0+u];
						by += (v-c)*lin[y0+v][x0+u];
					}
				}
				m /= n*n;
				for (v=0;v<n;v++){
					for (u=0;u<n;u++){
						f[v*n+u] = (float) (lin[y0+v][x0+u]-m-bx/sxx*(u-c)-by/sxx*(v-c));
					}
				}
				FHT fht = new FHT(fp);
				fht.setShowProgress(false);
				fht.transform();
				float[] h = (float[]) fht.getPixels();
				for (v=0;v<n;v++){
					for (u=0;u<n;u++){
						nps[v][u] += (h[v*n+u]*h[v*n+u]+h[(n-v)%n*n+(n-u)%n]*h[(n-v)%n*n+(n-u)%n])/2.0;
					}
				}
				mean += m;
				count++;
			}
		}
		mean /= count;
		double scale = COQ_.vPixelSize*COQ_.vPixelSize/(n*(double) n*count*mean*mean);

		// 1-D NNPS: along x the rows v = +-d, along y the columns u = +-d, for d from vNNPSleave
		// on, vNNPScount of them on either side (the axis itself is d = 0).
		double[] xNNPS = new double[half+1], nnpsX = new double[half+1], nnpsY = new double[half+1], yNNPS = new double[half+1];
		for (k=0;k<=half;k++){
			int lines = 0;
			for (d=vNNPSleave;d<vNNPSleave+vNNPScount && d<half;d++){
				nnpsX[k] += nps[d][k]+nps[(n-d)%n][k];
				nnpsY[k] += nps[k][d]+nps[k][(n-d)%n];
				lines += 2;
			}
			xNNPS[k] = k/(n*COQ_.vPixelSize);
			nnpsX[k] = nnpsX[k]*scale/lines;
			nnpsY[k] = nnpsY[k]*scale/lines;
			yNNPS[k] = (nnpsX[k]+nnpsY[k])/2;
		}

		// Rows for CalDQE.openNNPS: line 2 a label then the beam, lines 3-4 "label: value", data from line 13.
		COQ_.model.setColumnCount(4);
		String[][] head = {{"Image name:", imp.getTitle()}, {"Beam:", ""+COQ_.stringCombo},
				{"q/x:", ""+COQ_.valueQfratX}, {"Exposure:", ""+COQ_.valueExp}, {"kVp:", ""+COQ_.valueKVP},
				{"Pixel size:", ""+COQ_.vPixelSize}, {"ROI:", r.x+" "+r.y+" "+r.width+" "+r.height},
				{"Fragment size:", ""+n}, {"Fragments:", ""+count}, {"Mean signal:", ""+mean},
				{"Lines omitted, used:", vNNPSleave+" "+vNNPScount}};
		for (i=0;i<head.length;i++){
			COQ_.model.addRow(head[i]);
		}
		COQ_.model.addRow(new Object[] {"f", "NNPS x", "NNPS y", "NNPS"});
		for (k=0;k<=half;k++){
			COQ_.model.addRow(new Object[] {String.format(Locale.ENGLISH,"%5.3f",xNNPS[k]).trim(),
					String.format(Locale.ENGLISH,"%4.3e",nnpsX[k]), String.format(Locale.ENGLISH,"%4.3e",nnpsY[k]),
					String.format(Locale.ENGLISH,"%4.3e",yNNPS[k])});
		}

		//Display plot
		COQ_.panelPlotC.remove(COQ_.pimc);
		COQ_.pimp.close();
		COQ_.xValori = xNNPS;
		COQ_.yValori = yNNPS;
		COQ_.xValueNNPS = xNNPS;
		COQ_.yValueNNPS = yNNPS;
		COQ_.valueNNPS = 1;
		COQ_.pw = new Plot("NNPS","lp/mm","NNPS",COQ_.xValori,COQ_.yValori);
		COQ_.pw.setSize(COQ_.plotW-20 ,COQ_.canPlotH);
		double yRange = 0;
		for (k=0;k<=half;k++){
			yRange = Math.max(yRange, yNNPS[k]);
		}
		COQ_.pw.setLimits(0, xNNPS[half], 0, yRange);
		COQ_.pimp = COQ_.pw.getImagePlus();
		COQ_.pimc = new ImageCanvas2(COQ_.pimp);
		COQ_.panelPlotC.add(COQ_.pimc);

		// The 2-D NNPS, zero frequency in the centre, in a window of its own; the analysed image stays current.
		if (nnps2D==1){
			FloatProcessor fp2 = new FloatProcessor(n, n);
			for (v=0;v<n;v++){
				for (u=0;u<n;u++){
					fp2.setf(u, v, (float) (nps[v][u]*scale));
				}
			}
			new FHT().swapQuadrants(fp2);
			fp2.resetMinAndMax();
			new ImagePlus("2D NNPS", fp2).show();
			WindowManager.setCurrentWindow(imp.getWindow());
		}
	}

	/** The inverse of the response curve COQ_.funcResCurve, as in MTFslit: set "x", run(0), read "y". */
	private static Interpreter linearisation() {
		Interpreter I = new Interpreter();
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
		return I;
	}
}
