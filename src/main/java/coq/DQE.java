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
		int i, j, k;

		if (!start("Compute MTF")) {
			return;
		}
		Rectangle r = ip.getRoi();
		Roi imageRoi = imp.getRoi();
		if (imageRoi == null || imageRoi.getType() != Roi.RECTANGLE) {
			JOptionPane.showMessageDialog(COQ_.frame, "Rectangular ROI needed");
			return;
		}
		new DialogMTF();
		if (COQ_.close == 1) {
			return;
		}

		float[][] matrice = linear(r);
		// The edge runs across the direction of the larger summed gradient. A horizontal edge is
		// transposed, so that below the edge always crosses each row of matrice.
		double gradX = 0, gradY = 0;
		for (j = 0; j < r.height - 1; j++) {
			for (i = 0; i < r.width - 1; i++) {
				gradX += Math.abs(matrice[j][i + 1] - matrice[j][i]);
				gradY += Math.abs(matrice[j + 1][i] - matrice[j][i]);
			}
		}
		boolean vertical = gradX >= gradY;
		if (!vertical) {
			float[][] matriceTras = new float[r.width][r.height];
			for (j = 0; j < r.height; j++) {
				for (i = 0; i < r.width; i++) {
					matriceTras[i][j] = matrice[j][i];
				}
			}
			matrice = matriceTras;
		}
		int rows = matrice.length, cols = matrice[0].length;

		// Edge position in each row: centroid of the row's differences (placed between their two
		// pixels) within a quarter of the row on either side of the steepest step.
		double[] posEdge = new double[rows];
		for (j = 0; j < rows; j++) {
			int steep = 0;
			for (i = 0; i < cols - 1; i++) {
				if (Math.abs(matrice[j][i + 1] - matrice[j][i]) > Math.abs(matrice[j][steep + 1] - matrice[j][steep])) {
					steep = i;
				}
			}
			double num = 0, den = 0;
			for (i = Math.max(0, steep - cols / 4); i < Math.min(cols - 1, steep + cols / 4 + 1); i++) {
				num += (i + 0.5) * (matrice[j][i + 1] - matrice[j][i]);
				den += matrice[j][i + 1] - matrice[j][i];
			}
			posEdge[j] = num / den;
		}
		// Least-squares line through the positions: position = posMed + tant * (row - rowMed).
		double rowMed = (rows - 1) / 2.0, posMed = 0, num = 0, den = 0;
		for (j = 0; j < rows; j++) {
			posMed += posEdge[j] / rows;
		}
		for (j = 0; j < rows; j++) {
			num += (j - rowMed) * (posEdge[j] - posMed);
			den += (j - rowMed) * (j - rowMed);
		}
		double tant = num / den, angle = Math.atan(tant);

		// Oversampled edge spread function: each pixel goes to the bin of its distance (mm) from
		// the line, perpendicular to it with angle correction, along the row without; the edge
		// sits at the start of bin vProfLeng/2.
		double across = (angCor == 1 ? Math.cos(angle) : 1) * COQ_.vPixelSize;
		double[] esf = new double[vProfLeng];
		int[] count = new int[vProfLeng];
		for (j = 0; j < rows; j++) {
			for (i = 0; i < cols; i++) {
				k = (int) Math.floor((i - posMed - tant * (j - rowMed)) * across / vMtfSize) + vProfLeng / 2;
				if (k >= 0 && k < vProfLeng) {
					esf[k] += matrice[j][i];
					count[k]++;
				}
			}
		}
		fillBins(esf, count);
		// Line spread function: the differences of the edge spread function, zero where the ROI
		// ends before the profile does.
		double[] lsf = new double[vProfLeng];
		for (k = 0; k < vProfLeng - 1; k++) {
			lsf[k] = esf[k + 1] - esf[k];
		}
		// Discrete Fourier transform of the profile at steps of 1/(vProfLeng*vMtfSize) up to the
		// Nyquist frequency, normalised to 1 at zero frequency.
		double deltaf = 1 / (vProfLeng * vMtfSize);
		int nPoints = (int) Math.floor(1 / (2 * COQ_.vPixelSize) / deltaf + 1e-9) + 1;
		float[] xMTF = new float[nPoints];
		float[] yMTF = new float[nPoints];
		double zero = 0;
		for (i = 0; i < nPoints; i++) {
			double re = 0, im = 0;
			for (k = 0; k < vProfLeng; k++) {
				re += lsf[k] * Math.cos(2 * Math.PI * i * k / vProfLeng);
				im -= lsf[k] * Math.sin(2 * Math.PI * i * k / vProfLeng);
			}
			if (i == 0) {
				zero = Math.sqrt(re * re + im * im);
			}
			xMTF[i] = (float) (i * deltaf);
			yMTF[i] = (float) (Math.sqrt(re * re + im * im) / zero);
		}

		// Nine rows before the data, as CalDQE.openMTF reads the rows copied to a file.
		row(0, "Image name:", imp.getTitle());
		row(1, "Pixel Size:", "" + COQ_.vPixelSize);
		row(2, "Subpixel Size:", "" + vMtfSize);
		row(3, "Profile length:", "" + vProfLeng);
		row(4, "Edge angle:", String.format(Locale.ENGLISH, "%7.3f", Math.toDegrees(angle)).trim());
		row(5, "Angle correction:", angCor == 1 ? "Yes" : "No");
		row(6, "Edge:", vertical ? "vertical" : "horizontal");
		row(7, "", "");
		MTFslit.cRow = 8;
		MTFslit.DisplayMTFValues(xMTF, yMTF);
		MTFslit.cRow = 0;

		COQ_.xValueMTF = new double[nPoints];
		COQ_.yValueMTF = new double[nPoints];
		COQ_.valueMTF = 1;
		for (i = 0; i < nPoints; i++) {
			COQ_.xValueMTF[i] = xMTF[i];
			COQ_.yValueMTF[i] = yMTF[i];
		}
		plot("MTF", COQ_.xValueMTF, COQ_.yValueMTF);

		ip = null;
		imp = null;
	}

	/** Turns sums into means; an empty bin takes the line between its filled neighbours, or the nearest one at the ends. */
	private static void fillBins(double[] esf, int[] count) {
		int k, last = -1;
		for (k = 0; k < esf.length; k++) {
			if (count[k] == 0) {
				continue;
			}
			esf[k] /= count[k];
			for (int e = last + 1; e < k; e++) {
				esf[e] = last < 0 ? esf[k] : esf[last] + (esf[k] - esf[last]) * (e - last) / (k - last);
			}
			last = k;
		}
		for (k = last + 1; last >= 0 && k < esf.length; k++) {
			esf[k] = esf[last];
		}
	}

	/** Writes one result row. */
	private static void row(int cRow, String name, String value) {
		COQ_.model.setRowCount(cRow + 1);
		COQ_.result.setValueAt(name, cRow, 0);
		COQ_.result.setValueAt(value, cRow, 1);
	}

	/**
	 * NNPS of IEC 62220-1 on the rectangular ROI (else the whole image) of the current image,
	 * linearised through the response curve; rows laid out for CalDQE.openNNPS.
	 */
	static void calNNPS() {
		int i,j,u,v,d,k,x0,y0;

		if (!start("Compute NNPS")) {
			return;
		}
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

		float[][] lin = linear(r);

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
		COQ_.xValueNNPS = xNNPS;
		COQ_.yValueNNPS = yNNPS;
		COQ_.valueNNPS = 1;
		plot("NNPS", xNNPS, yNNPS);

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

	/** Starts a job as MTFslit does: an empty table, the response curve and the current image; false when it stops. */
	private static boolean start(String title) {
		COQ_.reset();
		if (!askResCurve(title)) {
			return false;
		}
		imp = WindowManager.getCurrentImage();
		if (imp == null) {
			JOptionPane.showMessageDialog(COQ_.frame, "There is no active image, Please open an image.");
			return false;
		}
		ip = imp.getProcessor();
		return true;
	}

	/** Shows y against frequency x in the plot panel, as MTFslit draws its plot. */
	private static void plot(String title, double[] x, double[] y) {
		COQ_.panelPlotC.remove(COQ_.pimc);
		COQ_.pimp.close();
		COQ_.xValori = x;
		COQ_.yValori = y;
		double yRange = 0;
		for (double value : y) {
			yRange = Math.max(yRange, value);
		}
		COQ_.pw = new Plot(title, "lp/mm", title, x, y);
		COQ_.pw.setSize(COQ_.plotW - 20, COQ_.canPlotH);
		COQ_.pw.setLimits(0, x[x.length - 1], 0, yRange);
		COQ_.pimp = COQ_.pw.getImagePlus();
		COQ_.pimc = new ImageCanvas2(COQ_.pimp);
		COQ_.panelPlotC.add(COQ_.pimc);
	}

	/** The response curve to linearise with, asked for as MTFslit asks: false when the user stops. */
	private static boolean askResCurve(String title) {
		if (COQ_.origLin == 1) {
			COQ_.funcResCurve = COQ_.resCurveLin.getText();
			if (COQ_.txtDQE == 1 || COQ_.funcResCurve == null || COQ_.funcResCurve.equals("custom                   ")) {
				int val = JOptionPane.showConfirmDialog(COQ_.frame, "No memorized value. \n Insert response function from csv file?", title, JOptionPane.YES_NO_OPTION);
				if (val == JOptionPane.CLOSED_OPTION) {
					return false;
				}
				if (val == JOptionPane.NO_OPTION) {
					COQ_.funcResCurve = JOptionPane.showInputDialog(COQ_.frame, "Your custom function:", "y=x");
					COQ_.resCurveLin.setText(COQ_.funcResCurve);
					if (COQ_.funcResCurve == null) {
						return false;
					}
				}
				if (val == JOptionPane.YES_OPTION && MTFslit.openResCurve() == 0) {
					return false;
				}
			}
		} else {
			COQ_.funcResCurve = "y=x";
		}
		return true;
	}

	/** The region's pixels as stored (raw 16-bit values, or the floats of a 32-bit image), each linearised. */
	private static float[][] linear(Rectangle r) {
		Interpreter I = linearisation();
		float[][] lin = new float[r.height][r.width];
		float[] row = new float[r.width];
		for (int j=0;j<r.height;j++){
			ip.getRow(r.x, r.y+j, row, r.width);
			for (int i=0;i<r.width;i++){
				I.setVariable("x", row[i]);
				I.run(0);
				lin[j][i] = (float) I.getVariable("y");
			}
		}
		return lin;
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
