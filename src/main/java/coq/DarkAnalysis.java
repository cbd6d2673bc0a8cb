/*
 * Measures the five dark-image sectors of the current ImageJ image (centre plus four corners) and
 * writes their mean and standard deviation to the shared COQ_ result table. calDarkAnalysis first
 * calls preControl to fix imp and ip, then resolves a response function (stored, typed or read by
 * openResCurve) and the pixel spacing. It installs the inverse of that function in a macro
 * Interpreter. For each sector it sets xStart and yStart and calls calculate, which reads them
 * together with numPixel and leaves mean and stdDev in static fields for the caller to print.
 */
package coq;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.macro.Interpreter;
import ij.plugin.filter.Info;
import ij.plugin.frame.RoiManager;
import ij.process.ImageProcessor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Scanner;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class DarkAnalysis {
	static ImagePlus imp;
	/**
	 * cRow is the next result-table row to write; it and count are static, so they are reset at
	 * the end of calDarkAnalysis for the next run.
	 */
	static int error = 0, numPixel, pixelH, pixelW, margine, cRow = 0, count = 0, val, ret, xStart, yStart;
	static ImageProcessor ip;
	static Interpreter macro;
	static double mean, stdDev;

	public static void calDarkAnalysis() {

		COQ_.reset();

		// Must run before anything else, because it sets the imp and ip that the spacing lookup
		// and calculate read; 1 means no image is open.
		error = preControl();
		if (error == 1) {
			return;
		}

		if (COQ_.roiManager != null) {
			COQ_.roiManager.close();
		}
		// A fresh hidden manager collects exactly the five sector rectangles added by calculate,
		// so the final Combine merges only this run's sectors.
		COQ_.roiManager = new RoiManager();
		COQ_.roiManager.setVisible(false);

		if (COQ_.origLin == 1) {
			COQ_.funcResCurve = COQ_.resCurveLin.getText();
			// A stored function is not reused when txtDQE is 1, when none is stored, or when the
			// field still holds the padded "custom" placeholder.
			if (COQ_.txtDQE == 1 || COQ_.funcResCurve == null || "custom                   ".equals(COQ_.funcResCurve)) {
				val = JOptionPane.showConfirmDialog(COQ_.frame, "No memorized value. \n Insert response function from csv file?", "Dark Analysis", JOptionPane.YES_NO_OPTION);

				// Close -> val = -1
				if (val == JOptionPane.CLOSED_OPTION)
					return;

				if (val == JOptionPane.NO_OPTION) {
					COQ_.funcResCurve = JOptionPane.showInputDialog(COQ_.frame, "Your custom function:", "y=x");
					COQ_.resCurveLin.setText(COQ_.funcResCurve);
					if (COQ_.funcResCurve == null) {
						return;
					}
				}

				// openResCurve fills funcResCurve and argResCurve and returns 1; cancelling or a
				// read error gives 0 and the analysis stops.
				if (val == JOptionPane.YES_OPTION) {
					ret = openResCurve();
					if (ret == 0)
						return;

				}

			}
		} else {
			// Any origLin other than 1 takes pixel values unchanged through the identity function.
			COQ_.funcResCurve = "y=x";
		}

		String spacing = null, text;
		int start, end;
		double size = 0;

		Info info = new Info();
		String tag = "0018,1164";
		text = info.getImageInfo(imp, ip);

		// The value starts after '=' for LOCI imports and after ':' otherwise, and it ends at the
		// next backslash.
		if ((start = text.indexOf(tag)) >= 0) {
			if (COQ_.importLOCI == 1) {
				start = text.indexOf('=', start);
			} else {
				start = text.indexOf(':', start);
			}

			// Only the text up to the first backslash is taken, so a pair such as " 0.1\0.1"
			// yields 0.1.
			end = text.indexOf('\\', start);
			spacing = text.substring(start + 1, end);
			size = Double.valueOf(spacing.trim());
			COQ_.vPixelSize = size;
		} else {
			String askSpa = JOptionPane.showInputDialog(COQ_.frame, "Pixel spacing value:", COQ_.vPixelSize);
			if (askSpa == null) {
				return;
			} else {
				size = Double.valueOf(askSpa);
				COQ_.vPixelSize = size;
			}
		}

		// The sector side and the edge margin are fixed at 55 mm and 30 mm and truncated to whole
		// pixels, e.g. spacing 0.1 gives numPixel 550 and margine 300.
		numPixel = (int) (55 / size);
		margine = (int) (30 / size);

		// Calculate Function
		macro = new Interpreter();

		// Each known forward curve y=f(x) is replaced by its inverse, still written with x as
		// input and y as output, so calculate turns a pixel value back into the input quantity.
		// For example y=a+b*x becomes y=(x-a)/b.
		if (COQ_.funcResCurve.equals("y=a+b*x")) {
			macro.run("y=(x-a)/b;\nfunction dummy() {}\nvar x, a, b;\n");
			macro.setVariable("a", COQ_.argResCurve[0]);
			macro.setVariable("b", COQ_.argResCurve[1]);
		} else if (COQ_.funcResCurve.equals("y=a+b*log(1+c*x)")) {
			macro.run("y=(exp((x-a)/b)-1)/c;\nfunction dummy() {}\nvar x, a, b, c;\n");
			macro.setVariable("a", COQ_.argResCurve[0]);
			macro.setVariable("b", COQ_.argResCurve[1]);
			macro.setVariable("c", COQ_.argResCurve[2]);
		} else if (COQ_.funcResCurve.equals("y=a+b*log(x)")) {
			macro.run("y=exp((x-a)/b);\nfunction dummy() {}\nvar x, a, b;\n");
			macro.setVariable("a", COQ_.argResCurve[0]);
			macro.setVariable("b", COQ_.argResCurve[1]);
		} else if (COQ_.funcResCurve.equals("y=a+b*sqrt(x)")) {
			macro.run("y=pow((x-a)/b, 2);\nfunction dummy() {}\nvar x, a, b;\n");
			macro.setVariable("a", COQ_.argResCurve[0]);
			macro.setVariable("b", COQ_.argResCurve[1]);
		} else if (COQ_.funcResCurve.equals("")) {
			macro.run("y=x;\nfunction dummy() {}\nvar x;\n");
		} else {
			// Unrecognised text is run as written, so it must assign y from x.
			macro.run(COQ_.funcResCurve + ";\n" + "function dummy() {}\n" + "var x;\n");
		}

		// Print Image name
		COQ_.model.setRowCount(cRow + 1);
		COQ_.result.setValueAt("Image name:", cRow, 0);
		COQ_.result.setValueAt("" + imp.getTitle(), cRow, 1);

		// riga x
		cRow = cRow + 1;
		// The double increment leaves an empty row between the header lines.
		cRow = cRow + 1;
		COQ_.model.setRowCount(cRow + 1);
		COQ_.result.setValueAt("Type of Control:", cRow, 0);
		COQ_.result.setValueAt("Dark image Analysis", cRow, 1);

		// riga x
		cRow = cRow + 1;
		cRow = cRow + 1;
		COQ_.model.setRowCount(cRow + 1);
		COQ_.result.setValueAt("Sector", cRow, 0);
		COQ_.result.setValueAt("Mean +/- Standard Deviation", cRow, 1);
		cRow = cRow + 1;

		// Central sector
		pixelH = ip.getHeight();
		pixelW = ip.getWidth();
		// Centres the square; e.g. a 2000-pixel width and numPixel 550 give xStart 1000-275=725.
		xStart = (pixelW / 2) - (numPixel / 2);
		yStart = (pixelH / 2) - (numPixel / 2);

		calculate();

		COQ_.model.setRowCount(cRow + 1);
		COQ_.result.setValueAt("Center", cRow, 0);
		COQ_.result.setValueAt("" + String.format(Locale.ENGLISH, "%10.4f", mean).trim() + " +/- " + String.format(Locale.ENGLISH, "%6.4f", stdDev).trim(), cRow, 1);
		cRow = cRow + 1;

		// UL sector
		xStart = margine;
		yStart = margine;

		calculate();

		COQ_.model.setRowCount(cRow + 1);
		COQ_.result.setValueAt("I Sector", cRow, 0);
		COQ_.result.setValueAt("" + String.format(Locale.ENGLISH, "%10.4f", mean).trim() + " +/- " + String.format(Locale.ENGLISH, "%6.4f", stdDev).trim(), cRow, 1);
		cRow = cRow + 1;

		// UR sector
		xStart = pixelW - margine - numPixel;
		yStart = margine;

		calculate();

		COQ_.model.setRowCount(cRow + 1);
		COQ_.result.setValueAt("II Sector", cRow, 0);
		COQ_.result.setValueAt("" + String.format(Locale.ENGLISH, "%10.4f", mean).trim() + " +/- " + String.format(Locale.ENGLISH, "%6.4f", stdDev).trim(), cRow, 1);
		cRow = cRow + 1;

		// BL sector
		xStart = margine;
		yStart = pixelH - margine - numPixel;

		calculate();

		COQ_.model.setRowCount(cRow + 1);
		COQ_.result.setValueAt("III Sector", cRow, 0);
		COQ_.result.setValueAt("" + String.format(Locale.ENGLISH, "%10.4f", mean).trim() + " +/- " + String.format(Locale.ENGLISH, "%6.4f", stdDev).trim(), cRow, 1);
		cRow = cRow + 1;

		// BR sector
		xStart = pixelW - margine - numPixel;
		yStart = pixelH - margine - numPixel;

		calculate();

		COQ_.model.setRowCount(cRow + 1);
		COQ_.result.setValueAt("IV Sector", cRow, 0);
		COQ_.result.setValueAt("" + String.format(Locale.ENGLISH, "%10.4f", mean).trim() + " +/- " + String.format(Locale.ENGLISH, "%6.4f", stdDev).trim(), cRow, 1);
		cRow = cRow + 1;

		// Merges the five rectangles added by calculate into one selection on the image.
		COQ_.roiManager.runCommand("Combine");
		COQ_.roiManager.setVisible(false);

		cRow = 0;
		count = 0;
		ip = null;
		imp = null;
	}

	/**
	 * Visits numPixel by numPixel pixels from (xStart, yStart) and re-runs the installed macro
	 * program from its start with each value as x, then accumulates the returned y. Mean is
	 * sum/count and the standard deviation uses the n-1 form sqrt((sum2 - sum²/count)/(count-1)).
	 * For example, values 1, 2 and 3 give a mean of 2 and a standard deviation of 1.
	 */
	public static void calculate() {
		double pixel, pixelVal;
		double nPixel = 0.0;

		double sum = 0, sum2 = 0;
		count = 0;

		for (int y = 0; y < numPixel; y++) {
			for (int x = 0; x < numPixel; x++) {
				pixelVal = ip.getPixel(xStart + x, yStart + y);
				macro.setVariable("x", pixelVal);
				macro.run(0);
				pixel = macro.getVariable("y");
				sum += pixel;
				sum2 += pixel * pixel;
				count++;
			}
		}

		mean = sum / count;
		stdDev = Math.sqrt((sum2 - (sum * sum) / count) / (count - 1));

		// Outlines the measured square on the current image and adds it to the hidden manager for
		// the final Combine.
		IJ.makeRectangle(xStart, yStart, numPixel, numPixel);
		COQ_.roiManager.runCommand("Add");
		COQ_.roiManager.setVisible(false);
	}

	/**
	 * Returns 1 and shows a message when no image is active; otherwise caches the image and its
	 * processor for the rest of the run and returns 0.
	 */
	public static int preControl() {
		imp = WindowManager.getCurrentImage();
		if (imp == null) {
			JOptionPane.showMessageDialog(COQ_.frame, "There is no active image, Please open an image.");
			return 1;
		}
		ip = imp.getProcessor();
		return 0;
	}

	public static int openResCurve() {
		// Refreshes the chooser's look before it is shown.
		COQ_.fc.updateUI();
		if (COQ_.fc.showDialog(null, "Open Response Curve") != JFileChooser.APPROVE_OPTION)
			return 0;

		File selected = COQ_.fc.getSelectedFile();
		// A new array replaces the old coefficients before parsing, so a failed read leaves zeros
		// in any slot not yet filled.
		COQ_.argResCurve = new double[3];
		String value;

		try (FileInputStream fileStream = new FileInputStream(selected)) {
			InputStreamReader input = new InputStreamReader(fileStream);
			BufferedReader reader = new BufferedReader(input);
			String line;

			// The first two lines are skipped. Each later line is read as whitespace-separated
			// tokens, and its second token is the value.
			line = reader.readLine();
			line = reader.readLine();

			line = reader.readLine();
			Scanner nameScanner = new Scanner(line).useDelimiter("\\s+");
			nameScanner.next();
			// The function name taken here selects below whether a sixth line with c is read.
			COQ_.funcResCurve = nameScanner.next();

			line = reader.readLine();
			Scanner resCurve = new Scanner(line).useDelimiter("\\s+");
			resCurve.next();
			value = resCurve.next();
			COQ_.argResCurve[0] = Double.valueOf(value);

			line = reader.readLine();
			resCurve = new Scanner(line).useDelimiter("\\s+");
			resCurve.next();
			value = resCurve.next();
			COQ_.argResCurve[1] = Double.valueOf(value);

			if (COQ_.funcResCurve.equals("y=a+b*log(1+c*x)")) {
				line = reader.readLine();
				resCurve = new Scanner(line).useDelimiter("\\s+");
				resCurve.next();
				value = resCurve.next();
				COQ_.argResCurve[2] = Double.valueOf(value);
			}

			reader.close();
			return 1;

		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Read error!");
		}

		return 0;
	}
}
