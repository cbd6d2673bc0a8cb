package coq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ShortProcessor;

import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** AGD, CNR and AGD with CNR, through AGDcnr's entries as the main window calls them. */
@Timeout(value = 90, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AGDcnrTest {

	@TempDir
	File dir;

	String home;

	@BeforeEach
	void start() {
		Gui.start();
		home = System.getProperty("user.home");
		// a fresh account: no Documents folder for the copy of Data_AGD.csv
		System.setProperty("user.home", dir.getPath());
	}

	@AfterEach
	void clean() {
		System.setProperty("user.home", home);
		COQ_.jfc = 1;
		if (COQ_.nImage > 0)
			OpenCloseImage.close();
		if (COQ_.roiManager != null)
			COQ_.roiManager.close();
		Gui.noDialog();
	}

	/** A 16-bit 200 x 150 image: 1000 left of x = 100, detail right of it, checkerboard noise +-n. */
	File image(String name, String tags, int detail, int n) {
		ShortProcessor ip = new ShortProcessor(200, 150);
		for (int y = 0; y < 150; y++)
			for (int x = 0; x < 200; x++)
				ip.set(x, y, (x < 100 ? 1000 : detail) + ((x + y) % 2 == 0 ? n : -n));
		ImagePlus imp = new ImagePlus(name, ip);
		imp.setProperty("Info", tags);
		File f = new File(dir, name + ".tif");
		IJ.saveAsTiff(imp, f.getPath());
		return f;
	}

	static String tags(String anode, String filter, int kvp, int thick, int uAs) {
		return "0018,1191  Anode Target Material: " + anode + "\n0018,7050  Filter Material: " + filter
				+ "\n0018,0060  KVP: " + kvp + "\n0018,1110  Distance Source to Detector: 650"
				+ "\n0018,11A0  Body Part Thickness: " + thick + "\n0040,0316  Organ Dose: 0.0123"
				+ "\n0018,1153  Exposure in uAs: " + uAs + "\n0040,8302  Entrance Dose: 3.2\n";
	}

	/** Selects rows and types their paths in OpenDialog, then presses OK (later: OK opens modal dialogs). */
	static Consumer<Dialog> rows(int[] rows, File[] files) {
		return d -> {
			for (int i = 0; i < rows.length; i++) {
				Gui.all(d, JRadioButton.class).get(rows[i]).setSelected(true);
				Gui.type(d, rows[i], files[i].getPath());
			}
			later(d, "OK");
		};
	}

	static void later(Dialog d, String button) {
		EventQueue.invokeLater(() -> Gui.press(d, button));
	}

	/** Presses CONTINUE on each slice but the last, answering its message, then on the last. */
	static void continueCNR(int slices) throws Exception {
		for (int k = 1; k < slices; k++) {
			Thread t = Gui.answer(Gui.step("Move the ROI", Gui.OK));
			EventQueue.invokeAndWait(COQ_.continueCNR::doClick);
			Gui.done(t);
		}
		EventQueue.invokeAndWait(COQ_.continueCNR::doClick);
	}

	static String cell(int row, int col) {
		return (String) COQ_.model.getValueAt(row, col);
	}

	/** |mean difference| / sample standard deviation of the 50 x 50 background ROI. */
	static double cnr(int contrast, int n) {
		return contrast / (n * Math.sqrt(2500 / 2499.));
	}

	@Test
	@Order(1)
	void cnrOfEachOfEightSlices() throws Exception {
		File[] f = new File[8];
		int[] rows = new int[8];
		for (int i = 0; i < 8; i++) {
			f[i] = image("c" + i, "", 1010 + 10 * i, 5 + i);
			rows[i] = i;
		}
		Thread t = Gui.answer(Gui.step("AGD/CNR", rows(rows, f)), Gui.step("Number of ROIs", d -> Gui.press(d, "OK")),
				Gui.step("Move the ROI", Gui.OK));
		AGDcnr.calCNR();
		Gui.done(t);
		continueCNR(8);
		assertEquals("CNR", cell(0, 1));
		for (int i = 0; i < 8; i++) {
			assertEquals(OpenDialog.pmma[i], cell(3 + i, 0));
			assertEquals(cnr(10 + 10 * i, 5 + i), Double.parseDouble(cell(3 + i, 1)), 0.001);
		}
		assertFalse(COQ_.continueCNR.isVisible());
	}

	@Test
	@Order(2)
	void agdOfTwoThicknessesWithTheFileDialog() throws Exception {
		COQ_.jfc = 0;
		File a = image("a", tags("MOLYBDENUM", "RHODIUM", 28, 45, 120000), 1000, 0);
		File b = image("b", tags("TUNGSTEN", "RHODIUM", 30, 70, 200000), 1000, 0);
		Thread t = Gui.answer(Gui.step("AGD/CNR", d -> {
			Gui.all(d, JRadioButton.class).get(3).setSelected(true);
			Gui.type(d, 3, a.getPath());
			EventQueue.invokeLater(Gui.all(d, JButton.class).get(6)::doClick);
		}), Gui.step("Open...", d -> {
			FileDialog fd = (FileDialog) d;
			fd.setDirectory(dir.getPath() + File.separator);
			fd.setFile("b.tif");
			fd.setVisible(false);
			later(OpenDialog.dialogOpen, "OK");
		}), Gui.step("Anode", d -> {
			List<JTextField> x = Gui.all(d, JTextField.class);
			// HVL, mAs, uGy/mAs of the shipped table at 500 mm x 500^2 / (650 - thickness)^2
			assertEquals("0.39 120.0 43.713", x.get(0).getText() + " " + x.get(1).getText() + " " + x.get(2).getText());
			assertEquals("0.55 200.0 42.360", x.get(5).getText() + " " + x.get(6).getText() + " " + x.get(7).getText());
			Gui.press(d, "OK");
		}));
		AGDcnr.calAGD();
		Gui.done(t);
		assertTrue(new File(dir, "Documents/.Data_AGD.csv").isFile());
		assertEquals("AGD", cell(0, 1));
		// PMMA 45: ESAK 120 x 43.713 / 1000 = 5.246, g = 0.11 h^2 + 0.38 h + 0.031, c = -0.024 h^2 - 0.048 h + 1.1,
		// h = 0.39, s = 1.017 (Mo/Rh): 5.246 x 0.195931 x 1.0776296 x 1.017 = 1.126
		assertEquals("PMMA 45 mm  1.126  1.230  2.500", cell(3, 0) + " " + cell(3, 1) + " " + cell(3, 2) + " " + cell(3, 3));
		// PMMA 70: ESAK 200 x 42.360 / 1000 = 8.472, g = 0.27 h^2 + 0.038 h + 0.051, c = -0.076 h^2 - 0.093 h + 1.3,
		// h = 0.55, s = 1.042 (W/Rh): 8.472 x 0.153575 x 1.22586 x 1.042 = 1.662
		assertEquals("PMMA 70 mm  1.662  1.230  6.500", cell(4, 0) + " " + cell(4, 1) + " " + cell(4, 2) + " " + cell(4, 3));
	}

	@Test
	@Order(3)
	void agdWithCnrWritesBothTables() throws Exception {
		File a = image("a", tags("MOLYBDENUM", "MOLYBDENUM", 26, 20, 50000), 1040, 10);
		File b = image("b", tags("TUNGSTEN", "Al", 34, 80, 300000), 1060, 20);
		Thread t = Gui.answer(Gui.step("AGD/CNR", rows(new int[] {0, 7}, new File[] {a, b})),
				Gui.step("Anode", d -> later(d, "OK")), Gui.step("Number of ROIs", d -> Gui.press(d, "OK")),
				Gui.step("Move the ROI", Gui.OK));
		AGDcnr.calAGDcnr();
		Gui.done(t);
		continueCNR(2);
		assertEquals("AGD", cell(0, 1));
		// PMMA 20, Mo/Mo 26 kV, h = 0.30: ESAK 50 x 41.572 / 1000 = 2.079; g 0.37, c 0.8843, s 1: 0.680
		assertEquals("PMMA 20 mm  0.680", cell(3, 0) + " " + cell(3, 1));
		assertEquals("PMMA 80 mm", cell(4, 0));
		assertEquals("10.000", cell(4, 3));
		assertEquals("CNR", cell(7, 1));
		assertEquals("PMMA 20 mm", cell(10, 0));
		assertEquals(cnr(40, 10), Double.parseDouble(cell(10, 1)), 0.001);
		assertEquals(cnr(60, 20), Double.parseDouble(cell(11, 1)), 0.001);
	}

	@Test
	@Order(4)
	void cancelledOpenAndRejectedOkOpenNothing() throws Exception {
		File a = image("a", "", 1030, 10), b = image("b", "", 1050, 10);
		String[] seen = new String[2];
		Thread t = Gui.answer(Gui.step("AGD/CNR", d -> EventQueue.invokeLater(Gui.all(d, JButton.class).get(0)::doClick)),
				Gui.step("Open...", d -> {
					COQ_.fd.setFile(null);
					d.setVisible(false);
					rows(new int[] {1}, new File[] {a}).accept(OpenDialog.dialogOpen);
				}), Gui.step("at least 2", d -> {
					seen[0] = OpenDialog.radio[0].isSelected() + " " + OpenDialog.text[0].getText() + " " + COQ_.nImage;
					Gui.press(d, "OK");
					rows(new int[] {2}, new File[] {b}).accept(OpenDialog.dialogOpen);
				}), Gui.step("Number of ROIs", d -> Gui.press(d, "OK")), Gui.step("Move the ROI", d -> {
					seen[1] = d.getTitle();
					Gui.press(d, "OK");
				}));
		AGDcnr.calCNR();
		Gui.done(t);
		continueCNR(2);
		// the cancelled row stays empty and unselected; the rejected OK opened no image
		assertEquals("false  0 PMMA 30 mm", seen[0] + " " + seen[1]);
		assertEquals(2, COQ_.imp.getStackSize());
		assertEquals("PMMA 40 mm", cell(4, 0));
		assertEquals(cnr(50, 10), Double.parseDouble(cell(4, 1)), 0.001);
	}

	@Test
	@Order(5)
	void agdReadsTubeOutputWithDecimalCommas() throws Exception {
		Locale locale = Locale.getDefault();
		File data = new File(dir, "Documents/.Data_AGD.csv");
		data.getParentFile().mkdirs();
		try (InputStream in = AGDcnr.class.getResourceAsStream("/Data_AGD.csv")) {
			Files.copy(in, data.toPath());
		}
		// the tube output given with decimal commas, as a sheet saves it under such a locale
		String csv = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
		Files.write(data.toPath(), csv.replaceAll(";(\\d+)(?=[;\\r\\n])", ";$1,5").getBytes(StandardCharsets.UTF_8));
		// a lacks the thickness and organ dose that agdWithCnrWritesBothTables gave its row
		File a = image("a", tags("MOLYBDENUM", "MOLYBDENUM", 26, 20, 50000).replaceAll("\\n0018,11A0.*|\\n0040,0316.*", ""), 1000, 0);
		File b = image("b", tags("RHODIUM", "RHODIUM", 28, 30, 50000), 1000, 0);
		String[] um = new String[2];
		Thread t = Gui.answer(Gui.step("AGD/CNR", rows(new int[] {0, 1}, new File[] {a, b})), Gui.step("Anode", d -> {
			um[0] = Gui.all(d, JTextField.class).get(2).getText();
			um[1] = Gui.all(d, JTextField.class).get(7).getText();
			Gui.press(d, "OK");
		}));
		try {
			Locale.setDefault(Locale.ITALY);
			AGDcnr.calAGD();
			Gui.done(t);
		} finally {
			Locale.setDefault(locale);
		}
		// Mo/Mo 26 kV 66,5 and Rh/Rh 28 kV 55,5 uGy/mAs at 500 mm, scaled by 500^2 / (650 - thickness)^2
		assertEquals("39.349 36.095", um[0] + " " + um[1]);
		assertEquals(" 0.000  1.230", cell(3, 2) + " " + cell(4, 2));
	}
}
