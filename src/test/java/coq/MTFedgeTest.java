package coq;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ij.IJ;

import java.awt.Component;
import java.awt.EventQueue;
import java.io.File;
import java.io.PrintWriter;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** MTF edge through DQE.calMTFedge as the main window calls it, on edges drawn with a known blur. */
class MTFedgeTest {

	@TempDir
	File dir;

	/** Gaussian blur (mm) and pixel size (mm) of the drawn edges. */
	static final double SIGMA = 0.06, P = 0.1;

	@BeforeEach
	void start() {
		Gui.start();
	}

	/** An edge through the image centre at deg degrees, blurred by SIGMA, averaged over each pixel (10 x 10 samples). */
	File edge(double deg, boolean vertical) {
		double c = Math.cos(Math.toRadians(deg)), s = Math.sin(Math.toRadians(deg));
		return Gui.tiff(dir, "edge", 100, 100, "0018,1164  Imager Pixel Spacing: 0.1\\0.1\n", (x, y) -> {
			double v = 0;
			for (int i = 0; i < 10; i++)
				for (int j = 0; j < 10; j++) {
					double a = x + (i + 0.5) / 10 - 50, b = y + (j + 0.5) / 10 - 50;
					double d = (vertical ? a * c - b * s : b * c - a * s) * P / SIGMA / Math.sqrt(2);
					v += 100 + 500 * (1 + erf(d));
				}
			return v / 100;
		});
	}

	/** Abramowitz-Stegun 7.1.26, error below 2e-7. */
	static double erf(double x) {
		double t = 1 / (1 + 0.3275911 * Math.abs(x));
		double y = 1 - t * (0.254829592 + t * (-0.284496736 + t * (1.421413741 + t * (-1.453152027 + t * 1.061405429))))
				* Math.exp(-x * x);
		return Math.signum(x) * y;
	}

	static double sinc(double x) {
		return x == 0 ? 1 : Math.sin(Math.PI * x) / (Math.PI * x);
	}

	/** The Gaussian's transform times the aperture of a square pixel seen across an edge at deg. */
	static double model(double f, double deg) {
		double a = Math.toRadians(deg);
		return Math.exp(-2 * Math.PI * Math.PI * SIGMA * SIGMA * f * f) * Math.abs(sinc(P * f * Math.cos(a)) * sinc(P * f * Math.sin(a)));
	}

	void open(File f) throws Exception {
		Thread t = Gui.answer(Gui.step("Open", Gui.files(f)));
		OpenCloseImage.open();
		Gui.done(t);
		COQ_.imp.setRoi(10, 10, 80, 80);
	}

	/** Runs the job, answering DialogMTF with the angle correction button, and checks the angle. */
	void mtf(String angCor, double deg) throws Exception {
		Thread t = Gui.answer(Gui.step("MTF", d -> {
			Gui.press(d, angCor);
			Gui.press(d, "OK");
		}));
		DQE.calMTFedge();
		Gui.done(t);
		assertEquals(deg, Double.parseDouble((String) COQ_.model.getValueAt(4, 1)), 0.1);
		assertEquals(1, COQ_.valueMTF);
	}

	/** The MTF at f, over the model's value at fModel. */
	static double ratio(double f, double fModel, double deg) {
		int i = (int) Math.round(f / COQ_.xValueMTF[1]);
		return COQ_.yValueMTF[i] / model(COQ_.xValueMTF[i] * fModel / f, deg);
	}

	@Test
	void slantedEdgeGivesTheBlurTimesThePixelApertureAndReadsBackAsMTFFileAlsoInACommaLocale() throws Exception {
		open(edge(3, true));
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.ITALY);
		mtf("Yes", 3);
		Locale.setDefault(locale);
		assertEquals(1, Double.parseDouble((String) COQ_.model.getValueAt(9, 1)), 0);
		for (double f = 1; f < 5; f++)
			assertEquals(1, ratio(f, f, 3), 0.03, "f " + f);
		assertEquals(5, COQ_.xValueMTF[COQ_.xValueMTF.length - 1], 0.05);
		assertEquals("vertical", COQ_.model.getValueAt(6, 1));

		File csv = new File(dir, "mtf.txt");
		try (PrintWriter w = new PrintWriter(csv)) {
			for (int r = 0; r < COQ_.model.getRowCount(); r++)
				w.println(COQ_.model.getValueAt(r, 0) + "\t" + COQ_.model.getValueAt(r, 1));
		}
		double[] y = COQ_.yValueMTF;
		Thread t = Gui.answer(Gui.step("Open MTF", Gui.files(csv)));
		CalDQE.openMTF();
		Gui.done(t);
		assertEquals(y.length, COQ_.yValueMTF.length);
		assertEquals(y[20], COQ_.yValueMTF[20], 0.01);
		OpenCloseImage.close();
		COQ_.valueMTF = 0;
	}

	@Test
	void withoutAngleCorrectionTheMTFIsTheCorrectedOneAtFOverCos() throws Exception {
		open(edge(15, false));
		mtf("No", 15);
		assertEquals("horizontal", COQ_.model.getValueAt(6, 1));
		double cos = Math.cos(Math.toRadians(15));
		for (double f = 1; f < 5; f++)
			assertEquals(1, ratio(f, f / cos, 15), 0.03, "f " + f);
		mtf("Yes", 15);
		for (double f = 1; f < 5; f++)
			assertEquals(1, ratio(f, f, 15), 0.03, "f " + f);
		OpenCloseImage.close();
		COQ_.valueMTF = 0;
	}

	/** Clicks into c, as a user does, and waits until it has the focus. */
	static void focus(Component c) throws Exception {
		EventQueue.invokeAndWait(() -> c.requestFocusInWindow());
		for (int i = 0; i < 250 && !c.isFocusOwner(); i++)
			IJ.wait(20);
	}

	@Test
	void aSubpixelLargerThanThePixelAndAProfileOf5AreRevertedWhenTheUserMovesOnToOK() throws Exception {
		open(edge(3, true));
		Thread t = Gui.answer(Gui.step("MTF", d -> new Thread(() -> {
			try {
				List<JTextField> f = Gui.all(d, JTextField.class);
				String[] typed = {"0.5", "5"};
				for (int i = 0; i < 2; i++) {
					JTextField field = f.get(i + 1);
					String text = typed[i];
					focus(field);
					EventQueue.invokeAndWait(() -> field.setText(text));
				}
				JButton ok = Gui.all(d, JButton.class).get(0);
				focus(ok);
				EventQueue.invokeAndWait(ok::doClick);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}).start()));
		DQE.calMTFedge();
		Gui.done(t);
		assertEquals("0.01", COQ_.model.getValueAt(2, 1));
		assertEquals("2048", COQ_.model.getValueAt(3, 1));
		OpenCloseImage.close();
		COQ_.valueMTF = 0;
	}
}
