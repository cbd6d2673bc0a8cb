/*
 * Runs the response-curve, uniformity, bad-pixel and dark-analysis jobs end to end against the
 * plugin's shared static state in COQ_. Each test writes 16-bit TIFFs carrying a pixel-spacing
 * header and opens them through OpenCloseImage. It then runs a job on the event thread while a
 * Gui.answer thread replies to the job's dialogs in order, and reads the result rows back from
 * COQ_.model. Setup starts ImageJ and the main window once; cleanup closes every image and resets
 * the linearisation state, so no curve from one test reaches the next.
 */
package coq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ShortProcessor;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JFileChooser;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Response curve, non-uniformity, bad pixels and dark analysis, run as the Analysis menu runs them. */
class AnalysisTest {

	/** 110 with a brighter 30 x 30 square of 210 in the middle of 150 x 150. */
	static final Gui.Pixel SQUARE = (x, y) -> x >= 60 && x < 90 && y >= 60 && y < 90 ? 210 : 110;

	@TempDir
	File dir;

	@BeforeEach
	void start() {
		Gui.start();
	}

	@AfterEach
	void clean() {
		// Closes images one at a time until the count reaches zero, so a test that fails midway
		// leaves nothing open.
		while (COQ_.nImage > 0)
			OpenCloseImage.close();
		// Resets the flags and curve label that the response curve sets (origLin 1, label
		// "y=a+b*x"), so the next job neither linearises nor asks for a curve.
		COQ_.origLin = 0;
		COQ_.txtDQE = 0;
		COQ_.resCurveLin.setText("custom                   ");
		Gui.noDialog();
	}

	/** Opens 16-bit images (the jobs read integer pixels) of w x h filled by f, pixel spacing s in the header. */
	void open(String s, int w, int h, Gui.Pixel... f) throws Exception {
		File[] files = new File[f.length];
		for (int i = 0; i < f.length; i++) {
			ShortProcessor ip = new ShortProcessor(w, h);
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					ip.set(x, y, (int) f[i].value(x, y));
			ImagePlus imp = new ImagePlus("i" + i, ip);
			// The Java literal "\\" is a single backslash, giving the row\column spacing that the
			// jobs read back from the TIFF header.
			imp.setProperty("Info", "0018,1164  Imager Pixel Spacing: " + s + "\\" + s + "\n");
			files[i] = new File(dir, "i" + i + ".tif");
			IJ.saveAsTiff(imp, files[i].getPath());
		}
		// The answering thread must start before open(), because open() blocks in the modal file
		// chooser until a file is approved.
		Thread t = Gui.answer(Gui.step("Open", Gui.files(files)));
		OpenCloseImage.open();
		Gui.done(t);
	}

	/** Runs a job on the event thread, as its menu item does, answering its dialogs with steps. */
	static void run(Runnable job, Object[]... steps) throws Exception {
		Thread t = Gui.answer(steps);
		// Blocks until the job ends; its modal dialogs still get answered, because the answerer's
		// own invokeAndWait runs inside the dialog's event loop.
		EventQueue.invokeAndWait(job);
		Gui.done(t);
	}

	static String row(int r) {
		return COQ_.model.getValueAt(r, 0) + " " + COQ_.model.getValueAt(r, 1);
	}

	/** Slices of 110 (f outside the ROI), 310 and 210 at 1, 3 and 2 uGy: y = 10 + 100 x. */
	void responseCurve(Gui.Pixel first) throws Exception {
		// With kerma typed as 1, 3 and 2, the ROI means 110, 310 and 210 lie exactly on y = 10 +
		// 100x, so a = 10, b = 100 and R^2 = 1.
		open("1", 150, 150, first, (x, y) -> 310, (x, y) -> 210);
		// The 10 x 10 corner lies outside SQUARE's bright square, so the first slice reads 110
		// whichever pixel function is passed.
		IJ.makeRectangle(0, 0, 10, 10);
		run(ResponseCurve::calculateResCurve, Gui.step("Response Curve", d -> {
			for (int i = 0; i < 3; i++)
				Gui.type(d, i, "132".substring(i, i + 1));
			Gui.press(d, "OK");
		}));
		assertEquals("Number of image: 3", row(1));
		assertEquals("Formula: y=a+b*x", row(2));
		assertEquals("a: 10.000", row(3));
		assertEquals("b: 100.000", row(4));
		assertEquals("R^2: 1.000", row(5));
		assertEquals("1.0 110.0000", row(8));
		assertEquals("3.0 310.0000", row(10));
		assertEquals(1, COQ_.origLin);
		assertTrue(COQ_.resCurveLin.isSelected());
		assertEquals("y=a+b*x", COQ_.resCurveLin.getText());
	}

	@Test
	void responseCurveFitsTheKermaAndSelectsTheCurve() throws Exception {
		responseCurve((x, y) -> 110);
		assertEquals(11, COQ_.model.getRowCount());
		// a repeated kerma: each of its slices keeps its own mean
		while (COQ_.nImage > 0)
			OpenCloseImage.close();
		open("1", 60, 60, (x, y) -> 140, (x, y) -> 150, (x, y) -> 200);
		IJ.makeRectangle(15, 15, 30, 30);
		run(ResponseCurve::calculateResCurve, Gui.step("Response Curve", d -> {
			for (int i = 0; i < 3; i++)
				Gui.type(d, i, new String[] {"1", "1", "2.5"}[i]);
			Gui.press(d, "OK");
		}));
		// From the points (1,140), (1,150) and (2.5,200): the means are 1.5 and 163.333, Sxx = 1.5
		// and Sxy = 55, so b = 36.667 and a = 163.333 - 55 = 108.333.
		assertEquals("a: 108.333", row(3));
		assertEquals("b: 36.667", row(4));
		assertEquals("1.0 150.0000 1.0 140.0000 2.5 200.0000", row(8) + " " + row(9) + " " + row(10));
	}

	@Test
	void uniformityReportsTheBrighterRegionAgainAfterAMammographyRun() throws Exception {
		open("1", 150, 150, SQUARE);
		run(Uniformity::calUniformity);
		assertEquals("Local Signal: 42.37% < 4%", row(5));
		COQ_.mammo = 2;
		// The mammography run sits between two identical runs, whose rows must match, so it must
		// leave no state behind.
		run(Uniformity::calUniformity);
		COQ_.mammo = 0;
		IJ.makeRectangle(0, 0, 150, 150);
		run(Uniformity::calUniformity);
		assertEquals("Local Signal: 42.37% < 4%", row(5));
		assertEquals("Global Signal: 62.50% < 8%", row(6));
		assertEquals(13, COQ_.model.getRowCount());
	}

	@Test
	void badPixelsListsTheHighAndTheLowPixel() throws Exception {
		open("1", 50, 50, (x, y) -> x == 20 && y == 22 ? 300 : x == 31 && y == 27 ? 10 : 100);
		run(BadPixel::calBadPixel);
		assertEquals("Bad Pixel: 2", row(2));
		assertEquals("20 22", row(5));
		assertEquals("31 27", row(6));
		assertEquals(7, COQ_.model.getRowCount());
	}

	@Test
	void darkAnalysisReportsTheFiveSectors() throws Exception {
		// spacing 5.5: sectors of 10 pixels, 5 from the edges; a checkerboard of m +/- d in each
		open("5.5", 60, 60, (x, y) -> {
			int j = x < 20 ? (y < 20 ? 1 : 3) : x >= 40 ? (y < 20 ? 2 : 4) : 0;
			// Alternates +/- 10(j+1) around 100(j+1) by (x + y) parity; for the centre, 90 and 110
			// average to 100.
			return 100 * (j + 1) + 10 * (j + 1) * ((x + y) % 2 * 2 - 1);
		});
		run(DarkAnalysis::calDarkAnalysis);
		String[] sector = {"Center", "I Sector", "II Sector", "III Sector", "IV Sector"};
		for (int j = 0; j < 5; j++)
			assertEquals(sector[j] + " " + (j + 1) + "00.0000 +/- " + String.format("%.4f", (j + 1) * Math.sqrt(10000 / 99.0)), row(5 + j));
	}

	@Test
	void uniformityAfterTheResponseCurveLinearisesThroughIt() throws Exception {
		responseCurve(SQUARE);
		IJ.makeRectangle(0, 0, 150, 150);
		// The curve fitted by responseCurve is still active, so this run asks for the pixel
		// spacing and its figures differ from those of the unlinearised run.
		run(Uniformity::calUniformity, Gui.step("Pixel spacing", Gui.input("1")));
		assertEquals("Local Signal: 45.45% < 4%", row(5));
		assertEquals("Mean value: 1.0625", row(10));
	}

	@Test
	void withoutACurveEachJobAsksForOneFromAFileOrTyped() throws Exception {
		File curve = new File(dir, "curve.txt");
		Files.write(curve.toPath(), "Compute:\tResponse Curve\nNumber of image:\t1\nFormula:\ty=a+b*x\na:\t10.000\nb:\t100.000\n".getBytes());
		// Through a = 10 and b = 100, the background of 110 maps to 1.0, which gives the exact
		// 1.0000 mean and the zero deviation expected below.
		open("1", 150, 150, (x, y) -> x == 20 && y == 20 ? 130 : 110);
		COQ_.origLin = 1;
		run(Uniformity::calUniformity, Gui.step("Compute Uniformity", d -> Gui.press(d, "Yes")), Gui.step("Open Response Curve", Gui.files(curve)));
		assertEquals("Mean value: 1.0000", row(10));
		run(DarkAnalysis::calDarkAnalysis, Gui.step("Dark Analysis", d -> Gui.press(d, "Yes")), Gui.step("Open Response Curve", Gui.files(curve)));
		assertEquals("Center 1.0000 +/- 0.0000", row(5));
		// a file clicked and then Cancel: the job stops, and the file is not read
		run(DarkAnalysis::calDarkAnalysis, Gui.step("Dark Analysis", d -> Gui.press(d, "Yes")), Gui.step("Open Response Curve", d -> {
			JFileChooser c = Gui.all(d, JFileChooser.class).get(0);
			c.setSelectedFile(curve);
			c.cancelSelection();
		}));
		// A cancelled curve leaves the results table with no rows at all.
		assertEquals(0, COQ_.model.getRowCount());
		COQ_.resCurveLin.setText("y=a+b*x");
		COQ_.txtDQE = 1;
		// Answering No leads to a typed formula, after which only the single 130 pixel is listed
		// as bad.
		run(BadPixel::calBadPixel, Gui.step("Bad Pixel", d -> Gui.press(d, "No")), Gui.step("Input", Gui.input("y=x-100")));
		assertEquals("Bad Pixel: 1", row(2));
		assertEquals("20 20", row(5));
	}
}
