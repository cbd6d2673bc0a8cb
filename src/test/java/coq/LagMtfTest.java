package coq;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Roi;

import java.io.File;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The lag jobs with their CONTINUE steps, and the slit MTF, run as the main window runs them. */
class LagMtfTest {

	static final String PS = "0018,1164  Imager Pixel Spacing: 0.5\\0.5\n";

	@TempDir
	File dir;

	@BeforeEach
	void start() {
		Gui.start();
	}

	/** Whether img() keeps the 32-bit TIFF. */
	boolean float32;

	/** A 16-bit TIFF, the pixel type of a detector's image. */
	File img(String name, int w, int h, String head, Gui.Pixel f) {
		File file = Gui.tiff(dir, name, w, h, head, f);
		if (float32)
			return file;
		ImagePlus i = IJ.openImage(file.getPath());
		i.setProcessor(i.getProcessor().convertToShort(false));
		IJ.saveAsTiff(i, file.getPath());
		return file;
	}

	void open(File... f) throws Exception {
		Thread t = Gui.answer(Gui.step("Open", Gui.files(f)));
		OpenCloseImage.open();
		Gui.done(t);
	}

	/** Sets the ROI on the image shown, as the user moves it, then presses CONTINUE and answers its message. */
	void next(Roi roi, String message) throws Exception {
		if (roi != null)
			COQ_.canv.getImage().setRoi(roi);
		Thread t = message == null ? null : Gui.answer(Gui.step(message, Gui.OK));
		COQ_.butContinue.doClick();
		if (t != null)
			Gui.done(t);
	}

	/** Runs a lag job on the slices (left half inside the phantom) and returns the table's result. */
	String lag(Runnable job, int[][] slices) throws Exception {
		Thread t = Gui.answer(Gui.step("Compute Lag", Gui.OK));
		job.run();
		Gui.done(t);
		File[] f = new File[slices.length];
		for (int i = 0; i < f.length; i++) {
			int[] v = slices[i];
			f[i] = img("s" + i, 100, 100, PS, (x, y) -> x < 50 ? v[0] : v[1]);
		}
		open(f);
		assertTrue(COQ_.butContinue.isVisible());
		next(null, "inside phantom");
		next(new Roi(20, 40, 20, 20), "outside phantom");
		next(new Roi(60, 40, 20, 20), null);
		assertFalse(COQ_.butContinue.isVisible());
		OpenCloseImage.close();
		Gui.noDialog();
		int n = COQ_.model.getRowCount();
		return (String) COQ_.model.getValueAt(n - 1, 0);
	}

	@Test
	void additiveLag() throws Exception {
		// inside 100, outside 110 after the exposure; the exposed test image outside 2000: 10/2000
		assertEquals("0.500%", lag(() -> { COQ_.lagAngio = false; Lag.calLagA(); }, new int[][] {{500, 2000}, {100, 110}}));
		assertEquals("Additive Lag", COQ_.model.getValueAt(0, 1));
	}

	@Test
	void multiplicativeLag() throws Exception {
		// before 1000/1000, after 1000/1020: 100*|2*(0-(-20))/(1000+1020)|
		assertEquals("1.980%", lag(() -> { COQ_.lagAngio = false; Lag.calLagM(); },
				new int[][] {{500, 2000}, {1000, 1000}, {1000, 1020}}));
		assertEquals("Multiplicative Lag", COQ_.model.getValueAt(0, 1));
	}

	@Test
	void multiplicativeLagWithTwoImagesAsksForThreeAndStaysAtItsStep() throws Exception {
		Thread t = Gui.answer(Gui.step("Compute Lag", Gui.OK));
		Lag.calLagM();
		Gui.done(t);
		open(img("a", 100, 100, PS, (x, y) -> 1), img("b", 100, 100, PS, (x, y) -> 1));
		next(null, "no 3 active");
		assertEquals(1, COQ_.countContinue);
		OpenCloseImage.close();
		COQ_.countContinue = 0;
		COQ_.butContinue.setVisible(false);
	}

	@Test
	void timeSeriesIsPlottedInTimeOrderEqualTimesKeepingEachSlice() throws Exception {
		int[] mean = {30, 25, 50, 20};
		String[] time = {"101500.000", "101000.000", "102000.000", "101000.000"};
		File[] f = new File[4];
		for (int i = 0; i < 4; i++) {
			int m = mean[i];
			f[i] = img("t" + i, 100, 100, PS + "0008,0033  Content Time: " + time[i] + "\n", (x, y) -> x < 40 ? m : 0);
		}
		open(f);
		Thread t = Gui.answer(Gui.step("Move the ROI", Gui.OK));
		COQ_.lagAngio = true;
		LagAngio.calLagA();
		Gui.done(t);
		next(new Roi(10, 10, 20, 20), null);
		assertFalse(COQ_.butContinue.isVisible());
		// in seconds: 10:10:00, 10:15:00 and 10:20:00
		assertArrayEquals(new double[] {0, 0, 300, 600}, COQ_.xValori, 1e-9);
		assertArrayEquals(new double[] {20, 25, 30, 50}, COQ_.yValori, 1e-9);
		// the table keeps the slices' order
		assertEquals("30.000", COQ_.model.getValueAt(5, 0));
		assertEquals("101500.0", COQ_.model.getValueAt(5, 1));
		assertTrue(COQ_.panelPlotC.isAncestorOf(COQ_.pimc));
		COQ_.lagAngio = false;
		OpenCloseImage.close();
		Gui.noDialog();
	}

	/**
	 * The slit MTF job on a slit turned about 3 degrees from the column (or row, when turned) of a 16-bit image,
	 * on a background that falls by slope a pixel across the slit.
	 */
	double[] mtf(boolean turned, int slope) throws Exception {
		// a Gaussian line spread of sigma 1.5 pixels of 0.1 mm
		File f = img(turned ? "h" : "v", 120, 120, "0018,1164  Imager Pixel Spacing: 0.1\\0.1\n", (x, y) -> {
			int u = turned ? y : x, v = turned ? 119 - x : y;
			double d = (u - 60 - 0.05 * v) * Math.cos(Math.atan(0.05));
			return 100 + slope * (119 - u) + 10000 * Math.exp(-d * d / 4.5);
		});
		open(f);
		COQ_.imp.setRoi(turned ? new Roi(10, 35, 100, 60) : new Roi(35, 10, 60, 100));
		Thread t = Gui.answer(Gui.step("Pixel size (mm):", d -> Gui.press(d, "OK")));
		if (turned) {
			// pixel values linearised through a response curve y=100+2x: the same MTF
			COQ_.origLin = 1;
			COQ_.resCurveLin.setText("y=a+b*x");
			COQ_.argResCurve = new double[] {100, 2};
			MTFslit.calMTFhorSlit();
			COQ_.origLin = 0;
			COQ_.resCurveLin.setText("custom                   ");
		} else
			MTFslit.calMTFvertSlit();
		Gui.done(t);
		OpenCloseImage.close();
		Gui.noDialog();
		assertEquals(1, COQ_.valueMTF);
		assertTrue(COQ_.xValori == COQ_.xValueMTF && COQ_.panelPlotC.isAncestorOf(COQ_.pimc));
		return COQ_.yValueMTF;
	}

	@Test
	void slitMtfIsTheGaussiansTransformInBothDirections() throws Exception {
		double[] v = mtf(false, 0);
		double[] x = COQ_.xValueMTF;
		for (int i = 0; i < x.length && x[i] < 3; i++)
			assertEquals(Math.exp(-2 * Math.PI * Math.PI * 0.0225 * x[i] * x[i]), v[i], 0.01, "f " + x[i]);
		assertArrayEquals(v, mtf(true, 0), 0.02);
	}

	@Test
	void slitMtfOnABackgroundFallingAcrossTheSlitWhoseLeftTailStaysAboveOnePercent() throws Exception {
		assertEquals(1, mtf(false, 50)[0], 1e-6);
	}

	@Test
	void slitMtfOfA32BitImageIsThatOfTheSame16BitImage() throws Exception {
		double[] v = mtf(false, 0);
		float32 = true;
		assertArrayEquals(v, mtf(false, 0), 0.01);
	}
}
