/*
 * Builds the COQ main window inside ImageJ and keeps every piece of shared state as static fields
 * that the analysis classes read and write directly. run creates a menu bar whose items start the
 * analysis jobs. The left pane holds slice buttons, the image panel and the header text. The right
 * pane holds the plot canvas, the results table, two hidden CONTINUE buttons and a settings grid
 * whose controls set integer flags that the jobs read later. run must come before any job, since
 * the frame, table model, plot panel and settings fields are created only there.
 */
package coq;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.ImageWindow;
import ij.gui.Plot;
import ij.gui.Roi;
import ij.gui.StackWindow;
import ij.io.FileInfo;
import ij.plugin.PlugIn;
import ij.plugin.frame.RoiManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

/**
 * The class that ImageJ starts: it opens the main window, holds the state that every other class
 * reads as COQ_.x, and starts every job from its menu or buttons.
 */
public class COQ_ implements PlugIn {

	// state of the open image(s)
	static ImagePlus imp;
	static ImageStack ims;
	static ImageWindow iw;
	static StackWindow sw;
	static ImageCanvas2 canv, pimc;
	/**
	 * nImage counts the open images; index is the current slice counted from 1, and showSlice
	 * ignores navigation while nImage is below 2.
	 */
	static int nImage = 0, index = 1;
	static String info, path, omDirectory;
	/**
	 * Holds the header text of each slice, indexed from 0, so slice index reads entry index - 1.
	 */
	static String[] dicomInfo = new String[1000];
	static File[] omFiles;
	static FileInfo fi;
	static int importLOCI = 0;
	static double magnific = 1, imX = 0, imY = 0, imW, imH;

	// host and window
	static ImageJ imJ;
	static JFrame frame;
	static Rectangle maxWindow;
	static JPanel panelImage, panelPlotC;
	static JTextField imageTitle;
	static JButton imageS, imageD, butContinue, continueCNR;
	static JFileChooser fc;
	static FileDialog fd;
	static JTextArea labelText;

	// results
	static JTable result;
	static DefaultTableModel model;
	static Plot pw;
	static ImagePlus pimp;
	static int plotW = 500, canPlotH = 300;
	static double[] xValori, yValori;

	// settings
	static int jfc = 1, importVal = 0, modImageStack = 0, delCurSlice = 0, origLin = 0, mammo = 0, cr = 0, txtDQE = 0;
	static int numROI = 2;
	static JRadioButton resCurveLin;
	static JTextField roiCNRw, roiCNRh, distROI;

	// values handed between jobs
	static String funcResCurve;
	static double[] argResCurve;
	static double vPixelSize = 0.1;
	static RoiManager roiManager;
	static Roi[] roiLag;
	/**
	 * close == 1 means a dialog was cancelled, and DQE's jobs return when they see it after their
	 * dialog.
	 */
	static int countContinue = 0, lagM = 0, close = 0, valueMTF = 0, valueNNPS = 0;
	static double valueKVP, valueExp, valueQfratX;
	static String stringCombo;
	static double[] xValueMTF, yValueMTF, xValueNNPS, yValueNNPS;
	/** Beam qualities: XRAY for mammography (IEC 62220-1-2), XRAY2 for radiography (IEC 62220-1). */
	static String[] XRAY = {"RQA-M1", "RQA-M2", "RQA-M3", "RQA-M4"};
	static String[] XRAY2 = {"RQA3", "RQA5", "RQA7", "RQA9"};
	/** SNR²in of each beam quality, in 1/(mm² µGy), in the order of XRAY and XRAY2. */
	static double[] valueXRAY = {4639, 4981, 5303, 6325};
	static double[] valueXRAY2 = {20673, 29653, 32490, 31007};

	/** The lag job that CONTINUE goes on with: true for the time series. */
	static boolean lagAngio = false;

	public void run(String arg) {
		imJ = IJ.getInstance();
		maxWindow = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		fc = new JFileChooser();
		frame = new JFrame("COQ - quality control of X-ray detectors");
		fd = new FileDialog(frame, "Open...");

		JMenuBar bar = new JMenuBar();
		JMenu file = new JMenu("File");
		item(file, "Open", e -> OpenCloseImage.open());
		// Close does nothing when no image is open, so the close routine only ever runs with an
		// image loaded.
		item(file, "Close", e -> { if (nImage > 0) OpenCloseImage.close(); });
		bar.add(file);
		JMenu analysis = new JMenu("Analysis");
		item(analysis, "Response curve", e -> ResponseCurve.calculateResCurve());
		item(analysis, "Non-uniformity", e -> Uniformity.calUniformity());
		item(analysis, "Bad pixels", e -> BadPixel.calBadPixel());
		item(analysis, "Dark image analysis", e -> DarkAnalysis.calDarkAnalysis());
		analysis.addSeparator();
		// lagAngio is set before each lag job so that the shared CONTINUE button later goes on
		// with the same job.
		item(analysis, "Additive lag", e -> { lagAngio = false; Lag.calLagA(); });
		item(analysis, "Multiplicative lag", e -> { lagAngio = false; Lag.calLagM(); });
		item(analysis, "Lag of a time series", e -> { lagAngio = true; LagAngio.calLagA(); });
		analysis.addSeparator();
		item(analysis, "MTF vertical slit", e -> MTFslit.calMTFvertSlit());
		item(analysis, "MTF horizontal slit", e -> MTFslit.calMTFhorSlit());
		item(analysis, "MTF edge", e -> DQE.calMTFedge());
		item(analysis, "NNPS", e -> DQE.calNNPS());
		item(analysis, "DQE", e -> CalDQE.calculateDQE());
		analysis.addSeparator();
		item(analysis, "AGD", e -> AGDcnr.calAGD());
		item(analysis, "CNR", e -> AGDcnr.calCNR());
		item(analysis, "AGD and CNR", e -> AGDcnr.calAGDcnr());
		bar.add(analysis);
		frame.setJMenuBar(bar);

		// image: slice buttons and title above the image, header text below
		imageS = new JButton("<");
		imageD = new JButton(">");
		imageS.setEnabled(false);
		imageD.setEnabled(false);
		// Both buttons go through showSlice's bounds check, so pressing < on slice 1 or > on the
		// last slice changes nothing.
		imageS.addActionListener(e -> showSlice(index - 1));
		imageD.addActionListener(e -> showSlice(index + 1));
		imageTitle = new JTextField(" Titled  of  image ", 30);
		imageTitle.setEditable(false);
		JPanel titleBar = new JPanel(new BorderLayout());
		titleBar.add(imageS, BorderLayout.WEST);
		titleBar.add(imageTitle, BorderLayout.CENTER);
		titleBar.add(imageD, BorderLayout.EAST);
		panelImage = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		// the free area that OpenCloseImage fits each image into
		panelImage.setPreferredSize(new Dimension(imJ.getWidth() - 10, maxWindow.height - 150 - imJ.getHeight() * 2 - 10));
		labelText = new JTextArea(12, 40);
		labelText.setEditable(false);
		JPanel left = new JPanel(new BorderLayout());
		left.add(titleBar, BorderLayout.NORTH);
		left.add(panelImage, BorderLayout.CENTER);
		left.add(new JScrollPane(labelText), BorderLayout.SOUTH);

		// plot, results and CONTINUE buttons
		panelPlotC = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		// This empty plot only fills the panel until a job's plot replaces pimc with a canvas of
		// its own.
		pw = new Plot("", "", "", (double[]) null, (double[]) null);
		pw.setSize(plotW - 20, canPlotH);
		pimp = pw.getImagePlus();
		pimc = new ImageCanvas2(pimp);
		panelPlotC.add(pimc);
		model = new DefaultTableModel(new String[] {"X", "Y"}, 0);
		result = new JTable(model);
		butContinue = new JButton("CONTINUE->");
		butContinue.setVisible(false);
		// One button serves both lag jobs, and lagAngio chooses which of the two continues.
		butContinue.addActionListener(e -> { if (lagAngio) LagAngio.calLag(); else Lag.calLag(); });
		continueCNR = new JButton("CONTINUE->");
		continueCNR.setVisible(false);
		continueCNR.addActionListener(e -> AGDcnr.cnrCont());
		JPanel buttons = new JPanel(new FlowLayout());
		buttons.add(butContinue);
		buttons.add(continueCNR);
		JPanel right = new JPanel(new BorderLayout());
		right.add(panelPlotC, BorderLayout.NORTH);
		right.add(new JScrollPane(result), BorderLayout.CENTER);
		JPanel south = new JPanel();
		south.setLayout(new BoxLayout(south, BoxLayout.Y_AXIS));
		south.add(buttons);
		south.add(settings());
		right.add(south, BorderLayout.SOUTH);

		frame.add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right));
		// DISPOSE_ON_CLOSE closes only this window, so ImageJ keeps running.
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.pack();
		frame.setVisible(true);
	}

	/** The settings panel: each control sets its flag of COQ_. */
	private static JPanel settings() {
		// Three columns with as many rows as needed; group and the ROI-size and distance rows each
		// fill whole rows of three cells.
		JPanel p = new JPanel(new GridLayout(0, 3));
		p.setBorder(BorderFactory.createTitledBorder("Settings"));
		JRadioButton original = new JRadioButton("original", true);
		// The text of this button also stores the custom response function, and DQE.askResCurve
		// compares it with exactly this padded text to tell that none has been entered yet, so the
		// string must not change.
		resCurveLin = new JRadioButton("custom                   ");
		group(p, "Pixel values:", original, resCurveLin);
		original.addActionListener(e -> origLin = 0);
		resCurveLin.addActionListener(e -> origLin = 1);
		JRadioButton none = new JRadioButton("none", true), radio = new JRadioButton("radiography"),
				mam = new JRadioButton("mammography");
		group(p, "Modality:", none, radio, mam);
		none.addActionListener(e -> mammo = 0);
		radio.addActionListener(e -> mammo = 1);
		mam.addActionListener(e -> mammo = 2);
		// A box starts checked when its flag is 1, and each click writes 1 or 0 back through the
		// lambda.
		check(p, "Multi-select file chooser", jfc, v -> jfc = v);
		check(p, "Raw import", importVal, v -> importVal = v);
		check(p, "Fit image to stack size", modImageStack, v -> modImageStack = v);
		check(p, "Close deletes current slice", delCurSlice, v -> delCurSlice = v);
		check(p, "CR system", cr, v -> cr = v);
		check(p, "Read stored values from files", txtDQE, v -> txtDQE = v);
		JRadioButton two = new JRadioButton("2", true), five = new JRadioButton("5");
		group(p, "CNR ROIs:", two, five);
		two.addActionListener(e -> numROI = 2);
		five.addActionListener(e -> numROI = 5);
		roiCNRw = new JTextField("50");
		roiCNRh = new JTextField("50");
		distROI = new JTextField("20");
		p.add(new JLabel("CNR ROI size:"));
		p.add(roiCNRw);
		p.add(roiCNRh);
		p.add(new JLabel("CNR ROI distance:"));
		p.add(distROI);
		// Fills the third cell of the distance row so that the grid stays aligned.
		p.add(new JLabel());
		return p;
	}

	/**
	 * Lets check write a different static int field for each box, since a field cannot be passed
	 * by reference.
	 */
	private interface Flag {
		void set(int value);
	}

	private static void check(JPanel p, String text, int value, Flag flag) {
		JCheckBox box = new JCheckBox(text, value == 1);
		box.addActionListener(e -> flag.set(box.isSelected() ? 1 : 0));
		p.add(box);
	}

	private static void group(JPanel p, String label, AbstractButton... buttons) {
		ButtonGroup g = new ButtonGroup();
		p.add(new JLabel(label));
		for (AbstractButton b : buttons) {
			g.add(b);
			p.add(b);
		}
		// Pads the row with empty labels until the label plus the buttons fill whole rows of
		// three; with two buttons, 1 + 2 = 3 needs no padding, and with three buttons, i runs 4
		// and 5, so two labels are added, making 6 cells.
		for (int i = buttons.length + 1; i % 3 != 0; i++)
			p.add(new JLabel());
	}

	private static void item(JMenu menu, String text, ActionListener action) {
		JMenuItem item = new JMenuItem(text);
		item.addActionListener(action);
		menu.add(item);
	}

	/** Shows slice i (from 1) of the open stack, with its title and header text. */
	static void showSlice(int i) {
		// Slices are numbered from 1, and the call is ignored unless at least two images are open
		// and i is within 1 to the slice count.
		if (nImage < 2 || i < 1 || i > imp.getNSlices())
			return;
		index = i;
		imp.setSlice(index);
		// Both the ImagePlus and its window are moved to the slice, so the shown image matches the
		// current slice that the jobs read.
		sw.showSlice(index);
		imageTitle.setText(ims.getSliceLabel(index) + " (" + index + "/" + imp.getNSlices() + ")");
		writeLabel(dicomInfo[index - 1]);
	}

	/** Empties the results table back to its two columns. */
	static void reset() {
		// Setting the rows to 0 and then the columns to 2 also drops extra columns, such as the
		// four that the NNPS job adds.
		model.setRowCount(0);
		model.setColumnCount(2);
	}

	/** Shows an image's header text. */
	static void writeLabel(String headerText) {
		labelText.setText(headerText);
		// Moves the caret to 0 so the scroll pane shows the header text from its start.
		labelText.setCaretPosition(0);
	}
}
