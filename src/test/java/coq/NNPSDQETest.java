/*
 * Checks the noise power spectrum (NNPS) and DQE results that the main window's static COQ_ fields
 * hold after DQE.calNNPS and CalDQE.calculateDQE. The tests write synthetic TIFFs or set COQ_
 * arrays directly. Each blocking call has its dialog answered by a thread from Gui.answer, which
 * is started before the call and joined by Gui.done after it returns. COQ_ state is shared between
 * tests, so each test resets the flags it set.
 */
package coq;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** NNPS (DQE.calNNPS) and DQE (CalDQE.calculateDQE) as the main window starts them. */
class NNPSDQETest {

	@TempDir
	File dir;

	@Test
	void whiteNoiseGivesAFlatNNPSThatReadsBack() throws Exception {
		Gui.start();
		Random rnd = new Random(7);
		File a = Gui.tiff(dir, "noise", 256, 256, "0018,1164  Imager Pixel Spacing: 0.1\\0.1\n0018,1152  Exposure: 2.5\n",
				(x, y) -> 1000 + 20 * rnd.nextGaussian());
		Thread t = Gui.answer(Gui.step("Open", Gui.files(a)));
		OpenCloseImage.open();
		Gui.done(t);
		t = Gui.answer(Gui.step("NNPS", d -> { Gui.type(d, 1, "64"); Gui.press(d, "OK"); }));
		DQE.calNNPS();
		Gui.done(t);
		// White noise with sigma 20 on a mean of 1000, at 0.1 mm pixels, has a flat NNPS of sigma²
		// · 0.01 mm² / mean² = 400 · 0.01 / 1e6 = 4e-6 mm².
		double expect = 400 * 0.01 / 1e6, sum = 0;
		// A 64-pixel ROI gives 64 / 2 + 1 = 33 frequency bins, from 0 up to Nyquist.
		assertEquals(33, COQ_.yValueNNPS.length);
		assertEquals(1, COQ_.valueNNPS);
		// Nyquist is 1 / (2 · 0.1 mm) = 5 cycles/mm.
		assertEquals(5.0, COQ_.xValueNNPS[32], 1e-9);
		// Bin 0 is left out. Each of the other bins must be within 15% of the flat value, and
		// their mean within 3%.
		for (int k = 1; k <= 32; k++) {
			assertEquals(expect, COQ_.yValueNNPS[k], 0.15 * expect);
			sum += COQ_.yValueNNPS[k] / 32;
		}
		assertEquals(expect, sum, 0.03 * expect);

		// the rows, copied to a file, read back with CalDQE.openNNPS
		List<String> lines = new ArrayList<>();
		for (int r = 0; r < COQ_.model.getRowCount(); r++) {
			StringBuilder b = new StringBuilder();
			for (int c = 0; c < COQ_.model.getColumnCount(); c++)
				b.append(COQ_.model.getValueAt(r, c) == null ? "" : COQ_.model.getValueAt(r, c)).append('\t');
			lines.add(b.toString());
		}
		File f = new File(dir, "nnps.txt");
		Files.write(f.toPath(), lines);
		// The arrays are kept before reading back, because openNNPS replaces COQ_.yValueNNPS.
		double[] y = COQ_.yValueNNPS;
		// The exposure is cleared so that the 2.5 asserted below can only come from the file.
		COQ_.valueExp = 0;
		t = Gui.answer(Gui.step("Open", Gui.files(f)));
		assertEquals(1, CalDQE.openNNPS());
		Gui.done(t);
		assertEquals(2.5, COQ_.valueExp, 0);
		assertEquals(33, COQ_.yValueNNPS.length);
		for (int k = 0; k <= 32; k++)
			assertEquals(y[k], COQ_.yValueNNPS[k], 1e-3 * y[k]);
		OpenCloseImage.close();
		COQ_.valueNNPS = 0;
	}

	@Test
	void roiAndResponseCurveAreUsed() throws Exception {
		Gui.start();
		Random rnd = new Random(3);
		File a = Gui.tiff(dir, "halves", 384, 256, "0018,1164  Imager Pixel Spacing: 0.1\\0.1\n",
				(x, y) -> 1000 + (x < 192 ? 20 : 60) * rnd.nextGaussian());
		Thread t = Gui.answer(Gui.step("Open", Gui.files(a)));
		OpenCloseImage.open();
		Gui.done(t);
		// The ROI covers the left half, where sigma is 20, so the sigma-60 half must not reach the
		// result.
		COQ_.imp.setRoi(new Rectangle(0, 0, 192, 256));
		// With the linear curve y = 500 + 1·x, a pixel of 1000 becomes 500 and sigma stays 20. The
		// expected NNPS is therefore 400 · 0.01 / 500².
		COQ_.origLin = 1;
		COQ_.resCurveLin.setText("y=a+b*x");
		COQ_.argResCurve = new double[] {500, 1};
		t = Gui.answer(Gui.step("NNPS", d -> { Gui.type(d, 1, "64"); Gui.press(d, "OK"); }));
		DQE.calNNPS();
		Gui.done(t);
		double sum = 0;
		for (int k = 1; k <= 32; k++)
			sum += COQ_.yValueNNPS[k] / 32;
		assertEquals(400 * 0.01 / (500 * 500), sum, 0.04 * sum);
		COQ_.origLin = 0;
		COQ_.resCurveLin.setText("custom                   ");
		OpenCloseImage.close();
		COQ_.valueNNPS = 0;
	}

	@Test
	void dqeIsMtfSquaredOverNnpsTimesQ() throws Exception {
		Gui.start();
		// MTF is 1 − 0.1·x, which is linear, so interpolating at the NNPS frequencies is exact.
		// For example, x = 0.5 gives 0.95.
		COQ_.xValueMTF = new double[] {0, 1, 2, 3, 4, 5, 6};
		COQ_.yValueMTF = new double[7];
		for (int i = 0; i < 7; i++)
			COQ_.yValueMTF[i] = 1 - 0.1 * i;
		COQ_.xValueNNPS = new double[] {0.5, 1, 2.5, 4};
		COQ_.yValueNNPS = new double[] {1e-5, 2e-5, 3e-5, 4e-5};
		COQ_.valueMTF = 1;
		COQ_.valueNNPS = 1;
		COQ_.valueExp = 2.5;
		COQ_.mammo = 1;
		Thread t = Gui.answer(Gui.step("DQE", d -> {
			Gui.all(d, JComboBox.class).get(0).setSelectedItem("RQA5");
			Gui.press(d, "OK");
		}));
		CalDQE.calculateDQE();
		Gui.done(t);
		for (int i = 0; i < 4; i++) {
			double mtf = 1 - 0.1 * COQ_.xValueNNPS[i];
			// The expected value uses 29653 for RQA5. For i = 0: 0.95² / (1e-5 · 29653 · 2.5) =
			// 0.9025 / 0.741325 ≈ 1.217.
			assertEquals(mtf * mtf / (COQ_.yValueNNPS[i] * 29653 * 2.5), COQ_.yValori[i], 1e-3 * COQ_.yValori[i]);
		}
		assertEquals("RQA5", COQ_.stringCombo);
		COQ_.mammo = 0;
		COQ_.valueMTF = 0;
		COQ_.valueNNPS = 0;
	}
}
