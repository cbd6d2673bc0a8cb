/*
 * Runs two checks on a stack of phantom images: an AGD table built from per-thickness ESAC entries
 * and factor arrays, and a CNR measured slice by slice from ROIs the user places. The three cal*
 * entry points reset shared state, store the mode in agdCNR and construct OpenDialog, and the AGD
 * modes also load fit data through createTable. resultAGD writes the AGD rows and, in the combined
 * mode, hands off to startCalcCNR, which lays out ROIs on slice 1. Each later call of cnrCont
 * measures the current slice and moves on, until the last slice fills the CNR table. All state is
 * static and shared, and cRow is the write cursor into COQ_.result.
 */
package coq;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Roi;
import ij.plugin.frame.RoiManager;
import ij.process.ImageProcessor;

import java.awt.FileDialog;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Scanner;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileSystemView;

import org.apache.commons.lang3.ArrayUtils;

public class AGDcnr {
	
	/* Variables */
	/************ Variables Organ Dose *********/
	static int numImage;
	/**
	 * Rows read from the data CSV by createTable, ten values each after three skipped leading
	 * fields; the hvl* arrays come from one block of rows and the um* arrays from a later block.
	 */
	static double[] hvlMoMo = new double[10];
	static double[] hvlMoRh = new double[10];
	static double[] hvlRhRh = new double[10];
	static double[] hvlRhAl = new double[10];
	static double[] hvlWRh = new double[10];
	static double[] hvlWAl = new double[10];
	static double[] umMoMo = new double[10];
	static double[] umMoRh = new double[10];
	static double[] umRhRh = new double[10];
	static double[] umRhAl = new double[10];
	static double[] umWRh = new double[10];
	static double[] umWAl = new double[10];
	/**
	 * Three fit coefficients per array for the g factor and the c factor, filled with fixed values
	 * in createTable rather than read from the CSV.
	 */
	static double[] gf20 = new double[3];
	static double[] gf30 = new double[3];
	static double[] gf40 = new double[3];
	static double[] gf45 = new double[3];
	static double[] gf50 = new double[3];
	static double[] gf60 = new double[3];
	static double[] gf70 = new double[3];
	static double[] gf80 = new double[3];
	static double[] cf20 = new double[3];
	static double[] cf30 = new double[3];
	static double[] cf40 = new double[3];
	static double[] cf45 = new double[3];
	static double[] cf50 = new double[3];
	static double[] cf60 = new double[3];
	static double[] cf70 = new double[3];
	static double[] cf80 = new double[3];
	/**
	 * Six fixed s-factor values, also set in createTable.
	 */
	static double[] sf = new double[6];
	static double[] agdAcc = new double[8];
	static double[] kFac = new double[8];
	/**
	 * The per-thickness arrays below use the same index i (0..7) as OpenDialog.radio and
	 * OpenDialog.pmma, so index i always refers to the same PMMA thickness.
	 */
	static double[] esac = new double[8];
	static double[] esacC = new double[8];
	static double[] valSID = new double[8];
	static double[] valC = new double[8];
	static double[] gFact = new double[8];
	static double[] cFact = new double[8];
	static double[] sFact = new double[8];
	static double[] orgDose = new double[8];
	/**
	 * Eight AGD limits, printed unchanged in the third result column for each selected thickness
	 * index.
	 */
	static double[] limitAGD = {1.,1.5,2.,2.5,3.,4.5,6.5,10.};
	/**
	 * Used as a dialog title indexed by sIndex, which starts at 1, so its size is one more than
	 * the number of thickness indices.
	 */
	static String[] activePMMA = new String[9];
	/************ Variables CNR *********/
	static double[] cnrResult;
	/**************Variables Table****************/
	static int cRow=0;
	/**************Variables Dialogs****************/
	final static int agdOnly=0;
	/**
	 * The three mode values stored in agdCNR; resultAGD checks for agdCnr to decide whether to
	 * chain into the CNR measurement.
	 */
	final static int cnrOnly=1;
	final static int agdCnr =2;
	static int agdCNR=0;
	/**************Variables Image****************/
	static ImagePlus imp;
	/**
	 * Number of slices in the stack, which is also the number of CNR results and the value of
	 * sIndex at which cnrCont writes the table.
	 */
	static int slice;
	/**************Variables CNR****************/
	static int numROI;
	/**
	 * ROI layout read by startCalcCNR and calculateCNRResult: ROI width and height in pixels, the
	 * gap between neighbouring ROIs, and numROI, where 2 means a left/right pair and any other
	 * value gives the five-ROI cross.
	 */
	static int roiW;
	static int roiH;
	static int distROI;
	/**
	 * 1-based slice currently being measured.
	 */
	static int sIndex;
	/***********Variables ROI manager*************************/
	static RoiManager roiManager;
	/**********************************************************/
	static boolean calcWithEsac;
	
	/* Methods */
	/**************************************************************************************************************************************************************/
	public static void calAGD(){
		// AGD-only mode: reset shared state, restart the table cursor and read the fit data before
		// the dialog opens.
		COQ_.reset();
		cRow=0;
		createTable();
		if(COQ_.nImage>0){
			Lag.close();
		}
		agdCNR=agdOnly;
		new OpenDialog();
	}
	
	/**
	 * CNR-only mode skips createTable, so the hvl, um and factor arrays keep whatever values they
	 * already had.
	 */
	public static void calCNR(){
		COQ_.reset();
		cRow=0;
		if(COQ_.nImage>0){
			Lag.close();
		}
		agdCNR=cnrOnly;
		new OpenDialog();
	}
	
	/**
	 * Combined mode runs the AGD step first; resultAGD sees agdCnr and then starts the CNR step
	 * below the AGD rows.
	 */
	public static void calAGDcnr(){
		COQ_.reset();
		cRow=0;
		createTable();
		if(COQ_.nImage>0){
			Lag.close();
		}
		agdCNR=agdCnr;
		new OpenDialog();		
	}
	
	/**
	 * Starts the CNR pass on slice 1. The ROIs are placed around the image centre: with a 1000x800
	 * image, roiW 50 and distROI 20, the centre ROI starts at x=500 and the left ROI at
	 * x=500-70=430. In five-ROI mode, more ROIs go to the right, below and above at the same
	 * spacing.
	 */
	public static void startCalcCNR(){
		new CNRdialog();
		COQ_.continueCNR.setVisible(true);
		// Any earlier manager is closed so that only the rectangles added below end up in the
		// combined ROI.
		if(COQ_.roiManager!=null){
			COQ_.roiManager.close();
		}
		sIndex=1;
		if(numROI==2){
			JOptionPane.showMessageDialog(COQ_.frame,"Move the ROI on the right inside the phantom detail. \nThen press \"CONTINUE->\" button",activePMMA[sIndex],JOptionPane.INFORMATION_MESSAGE);
		}else{
			JOptionPane.showMessageDialog(COQ_.frame,"Move the ROI on the center inside the phantom detail. \nThen press \"CONTINUE->\" button",activePMMA[sIndex],JOptionPane.INFORMATION_MESSAGE);
		}
		// Stores the stack and its slice count; cnrResult gets one entry per slice.
		imp=COQ_.sw.getImagePlus();
		slice=imp.getNSlices();
		cnrResult=new double[slice];
		COQ_.sw.showSlice(sIndex);
		COQ_.imageTitle.setText(COQ_.ims.getSliceLabel(sIndex)+" ("+sIndex+"/"+slice+")");
		COQ_.writeLabel(COQ_.dicomInfo[sIndex-1]);
		IJ.makeRectangle(COQ_.imp.getWidth()/2, COQ_.imp.getHeight()/2, roiW, roiH);
		COQ_.roiManager=new RoiManager();
		COQ_.roiManager.setVisible(false);
		COQ_.roiManager.runCommand("Add");
		COQ_.roiManager.setVisible(false);
		IJ.makeRectangle(COQ_.imp.getWidth()/2-(distROI+roiW), COQ_.imp.getHeight()/2, roiW, roiH);
		COQ_.roiManager.runCommand("Add");
		COQ_.roiManager.setVisible(false);
		if(numROI==5){
			IJ.makeRectangle(COQ_.imp.getWidth()/2+(distROI+roiW), COQ_.imp.getHeight()/2, roiW, roiH);
			COQ_.roiManager.runCommand("Add");
			COQ_.roiManager.setVisible(false);
			IJ.makeRectangle(COQ_.imp.getWidth()/2, COQ_.imp.getHeight()/2+(distROI+roiH), roiW, roiH);
			COQ_.roiManager.runCommand("Add");
			COQ_.roiManager.setVisible(false);
			IJ.makeRectangle(COQ_.imp.getWidth()/2, COQ_.imp.getHeight()/2-(distROI+roiH), roiW, roiH);
			COQ_.roiManager.runCommand("Add");
			COQ_.roiManager.setVisible(false);
		}
		// Merging the rectangles into one selection lets the user drag them as a single shape,
		// which keeps the fixed offsets that calculateCNRResult relies on.
		COQ_.roiManager.runCommand("Combine");		
		COQ_.roiManager.setVisible(false);		
	}

	/**************************************************************************************************************************************************************/
	public static void cnrCont(){
		// Replaces the manager with a fresh one that holds only the current selection, so r[0]
		// below is the ROI as the user moved it on this slice.
		COQ_.roiManager.close();
		COQ_.roiManager=new RoiManager();
		COQ_.roiManager.runCommand("Add");
		COQ_.roiManager.setVisible(false);
		Roi[] r = COQ_.roiManager.getRoisAsArray();
		// Results are stored by slice, at position sIndex-1.
		cnrResult[sIndex-1]=calculateCNRResult(r[0],imp.getStack().getProcessor(sIndex));
		// On the last slice, writes a header row, a blank row and then one row per selected
		// thickness. The j-th selected radio index is paired with the j-th slice, so the stack
		// order must match the order of the selected thicknesses.
		if(sIndex==slice){
			COQ_.model.setRowCount(cRow+1);
			COQ_.result.setValueAt("Type of control:", cRow, 0);
			COQ_.result.setValueAt("CNR", cRow, 1);
			cRow++;
			cRow++;//Lasciare spazio tra le due tabelle
			COQ_.model.setRowCount(cRow+1);
			COQ_.result.setValueAt("PMMA thickness", cRow, 0);
			COQ_.result.setValueAt("CNR", cRow, 1);	
			cRow++;
			int j=0;
			for(int i=0;i<8;i++){
				if(OpenDialog.radio[i].isSelected()){
					COQ_.model.setRowCount(cRow+1);
					COQ_.result.setValueAt(""+OpenDialog.pmma[i], cRow, 0);
					COQ_.result.setValueAt(""+String.format(Locale.ENGLISH,"%6.3f",cnrResult[j]), cRow, 1);
					cRow++;
					j++;
				}			
			}
			// Resetting the cursor makes the next run start writing at the top of the table.
			cRow=0;
			OpenDialog.dialogOpen.dispose();
			COQ_.continueCNR.setVisible(false);
		}else{
			// For any slice before the last, the method advances one slice, updates the title and
			// DICOM label, and prompts again. The combined ROI stays on the image for the user to
			// move.
			sIndex++;
			COQ_.sw.showSlice(sIndex);
			COQ_.imageTitle.setText(COQ_.ims.getSliceLabel(sIndex)+" ("+sIndex+"/"+slice+")");
			COQ_.writeLabel(COQ_.dicomInfo[sIndex-1]);
			if(numROI==2){
				JOptionPane.showMessageDialog(COQ_.frame,"Move the ROI on the right inside the phantom detail. \nThen press \"CONTINUE->\" button",activePMMA[sIndex],JOptionPane.INFORMATION_MESSAGE);
			}else{
				JOptionPane.showMessageDialog(COQ_.frame,"Move the ROI on the center inside the phantom detail. \nThen press \"CONTINUE->\" button",activePMMA[sIndex],JOptionPane.INFORMATION_MESSAGE);
			}
		}		
	}	
	/**************************************************************************************************************************************************************/
	public static void resultAGD(){
		// Adds two columns to the model so that rows can use columns 0 to 3.
		COQ_.model.addColumn("Z");
		COQ_.model.addColumn("W");
		COQ_.model.setRowCount(cRow+1);
		COQ_.result.setValueAt("Type of control:", cRow, 0);
		COQ_.result.setValueAt("AGD", cRow, 1);
		cRow++;
		// Leaves an empty row between the header block and the data block.
		cRow++;//Lasciare spazio tra le due tabelle
		COQ_.model.setRowCount(cRow+1);
		COQ_.result.setValueAt("PMMA thickness", cRow, 0);
		COQ_.result.setValueAt("AGD [mGy]", cRow, 1);
		COQ_.result.setValueAt("Organ Dose [mGy]", cRow, 2);
		COQ_.result.setValueAt("AGD limit [mGy]", cRow, 3);
		cRow++;
		for(int i=0;i<8;i++){
			if(OpenDialog.radio[i].isSelected()){
				COQ_.model.setRowCount(cRow+1);
				COQ_.result.setValueAt(""+OpenDialog.pmma[i], cRow, 0);
				// The ESAC fields are parsed only for selected indices. Text that is not numeric
				// throws NumberFormatException out of this method before the dialogs are disposed.
				esac[i] = Double.parseDouble(AGDdialog.textESAC[i].getText());
				esacC[i] = Double.parseDouble(AGDdialog.textESACc[i].getText());
				double value;
				// The AGD is the chosen ESAC value times the c, g and s factors at the same index.
				// For example, 4.0*1.0*0.25*1.0 gives 1.0, which is printed as " 1.000" in the
				// width-6 format.
				if(calcWithEsac){
					value=esac[i]*cFact[i]*gFact[i]*sFact[i];
				}else{
					value=esacC[i]*cFact[i]*gFact[i]*sFact[i];
				}
				COQ_.result.setValueAt(""+String.format(Locale.ENGLISH,"%6.3f",value), cRow, 1);
				COQ_.result.setValueAt(""+String.format(Locale.ENGLISH,"%6.3f",orgDose[i]), cRow, 2);
				COQ_.result.setValueAt(""+String.format(Locale.ENGLISH,"%6.3f",limitAGD[i]), cRow, 3);
				cRow++;
			}			
		}
		AGDdialog.dialogAGD.dispose();
		OpenDialog.dialogOpen.dispose();
		COQ_.continueCNR.setVisible(false);
		// In combined mode, two rows are skipped so that the CNR table starts after a gap. cRow is
		// then left as it is for cnrCont to continue from.
		if(agdCNR==agdCnr){
			cRow++;
			cRow++;
			startCalcCNR();
		}else{
			cRow=0;
		}
	}
	
	/**************************************************************************************************************************************************************/
	public static double calculateCNRResult(Roi r,ImageProcessor ip){
		int x=0, x1=0, x2=0 ,x3=0, x4=0;
		int h=0, y=0, y1=0, y2=0, y3=0, y4=0;
		int[] line = new int[roiW];
		int[] all=null;
		int[] lineDe = new int[roiW];
		int[] allDe=null;
		int[] lineNew1 = new int[roiW];
		int[] lineNew2 = new int[roiW];
		int[] lineNew3 = new int[roiW];
		if(numROI==2){
			x=r.getBounds().x;
			y=r.getBounds().y;
			x1=r.getBounds().x+distROI+roiW;
			y1=r.getBounds().y;
		}else{
			x=r.getBounds().x;
			y=r.getBounds().y+distROI+roiH;
			x2=r.getBounds().x+distROI+roiW;
			y2=r.getBounds().y;
			x3=x2+distROI+roiW;
			y3=y;
			x4=x+distROI+roiW;
			y4=y+distROI+roiH;
			x1=x2;
			y1=y;
		}
		//Contributo Medio
		for(h=0;h<roiH;h++){
			// Each pass copies one row of roiW pixels per ROI and adds it to the arrays, so
			// background holds roiW*roiH pixels for each background ROI.
			ip.getRow(x, y+h, line, roiW);
			ip.getRow(x1, y1+h, lineDe, roiW);
			all=ArrayUtils.addAll(all,line);
			allDe=ArrayUtils.addAll(allDe,lineDe);
			if(numROI!=2){
				ip.getRow(x2, y2+h, lineNew1, roiW);
				ip.getRow(x3, y3+h, lineNew2, roiW);
				ip.getRow(x4, y4+h, lineNew3, roiW);
				all=ArrayUtils.addAll(all,lineNew1);
				all=ArrayUtils.addAll(all,lineNew2);
				all=ArrayUtils.addAll(all,lineNew3);
			}
		}
		//Media
		double meanBackground = calculateMean(all);
		double meanDetail = calculateMean(allDe);
		//Deviazione Standard
		double thisStDev = calculateStDev(all);
		//Contrast-to-noise-ratio index
		double cnr = Math.abs(meanBackground - meanDetail) / thisStDev;
		return cnr;
	}
	
	/**
	 * Arithmetic mean of the values, for example {2,4,6} gives 12/3 = 4. An empty array divides by
	 * zero and gives NaN.
	 */
	public static double calculateMean(int[] value){
		double meanCont = 0,mean=0;
		for (int k=0;k<value.length;k++){
			meanCont=meanCont+value[k];
		}
		mean=meanCont/value.length;
		return mean;
	}
	
	/**
	 * Sample standard deviation from one pass over the sum and the sum of squares, with n-1 in the
	 * denominator. For {2,4,6}: the sum is 12, the sum of squares is 56, (56-144/3)/2 = 4, and the
	 * square root is 2. Each square is computed in double so that large pixel values cannot
	 * overflow int.
	 */
	public static double calculateStDev(int[] value){
		double meanCont = 0,contQuadra=0,varianza=0,stDev=0;
		for (int k=0;k<value.length;k++){
			meanCont=meanCont+value[k];
			contQuadra=contQuadra+(double)value[k]*value[k];
		}
		varianza = (contQuadra-(meanCont*meanCont)/value.length)/(value.length-1);
		stDev = Math.sqrt(varianza);
		return stDev;
	}

	/**************************************************************************************************************************************************************/
	public static void createTable(){
		/**************csv format****************/
		String csvFormat;
		// When the locale's decimal separator is a comma, the comma is dropped from the field
		// delimiters so that it is not taken as a field break. In both cases the separator is
		// later replaced by '.' so Double.parseDouble can read the value.
		DecimalFormatSymbols fs = new DecimalFormatSymbols();
		if(fs.getDecimalSeparator()==','){
			csvFormat="\\t|;";
		}else{
			csvFormat="\\t|;|,";
		}
		/*************DefaultDirectory************/
		String directoryData;
		// On Windows the folder comes from FileSystemView's default directory; elsewhere it is
		// Documents under the user's home folder.
		if(System.getProperty("os.name").toLowerCase().indexOf("win") >= 0){ //Sono su Windows
			JFileChooser chooser = new JFileChooser(); 
			FileSystemView fsv = chooser.getFileSystemView();
			directoryData = fsv.getDefaultDirectory()+File.separator;	
		}else{
			directoryData = System.getProperty("user.home")+File.separator+"Documents"+File.separator;
		}
		String name ="Data_AGD.csv";
		BufferedReader br = null;
		try{
			// The working copy has a leading dot in its name. If it is absent, it is copied from
			// the classpath resource of the same name, and on Windows it is also marked hidden
			// with attrib +H.
			File newFile = new File(directoryData+"."+name);
			if(!newFile.exists()){
				newFile.getParentFile().mkdirs();
				InputStream in = AGDcnr.class.getResource("/"+name).openStream();
				OutputStream out = new FileOutputStream(newFile);
				int read = 0;
	            byte[] bytes = new byte[1024];
	            while ((read = in.read(bytes)) > 0) {
	    			out.write(bytes, 0, read);
	        		}
	            in.close();
	        	out.close();
				if(System.getProperty("os.name").toLowerCase().indexOf("win") >= 0){ //Sono su Windows
					Runtime r = Runtime.getRuntime();
					r.exec(new String[]{"attrib", "+H", newFile.toString()});
					}
			}
			String nameFile = directoryData+"."+name;
			// When COQ_.txtDQE is 1 the user may pick another file. Cancelling only logs a
			// message, and the hidden copy is read instead.
			if(COQ_.txtDQE==1){
				FileDialog fD= new FileDialog(COQ_.frame,"Open AGD data");
				fD.setVisible(true);
				if(fD.getFile()==null){
					IJ.log("Open AGD data: No file selected");					
				}else{
					nameFile=""+fD.getDirectory()+fD.getFile();
				}				
			}
			br = new BufferedReader(new FileReader(nameFile));
            String line=null;
            // The first two lines are skipped and the third line holds the hvlMoMo row.
            for(int i=0;i<3;i++){
            	line=br.readLine();
            }
            // Each data row is handled the same way: the locale separator is replaced, the line is
            // split, three leading fields are discarded and ten numbers are read.
            String lineD=line.replace(fs.getDecimalSeparator(), '.');
            Scanner s = new Scanner(lineD).useDelimiter(csvFormat);
            for(int i=0;i<3;i++){
            	s.next();
            }
            for(int i=0;i<10;i++){
            	hvlMoMo[i]=Double.parseDouble(s.next());
            }
            //hvl-MoRh
            line=br.readLine();
            lineD=line.replace(fs.getDecimalSeparator(), '.');
            s = new Scanner(lineD).useDelimiter(csvFormat);
            for(int i=0;i<3;i++){
            	s.next();
            }
            for(int i=0;i<10;i++){
            	hvlMoRh[i]=Double.parseDouble(s.next());
            }
            //hvl-RhRh
            line=br.readLine();
            lineD=line.replace(fs.getDecimalSeparator(), '.');
            s = new Scanner(lineD).useDelimiter(csvFormat);
            for(int i=0;i<3;i++){
            	s.next();
            }
            for(int i=0;i<10;i++){
            	hvlRhRh[i]=Double.parseDouble(s.next());
            }
            //hvl-RhAl
            line=br.readLine();
            lineD=line.replace(fs.getDecimalSeparator(), '.');
            s = new Scanner(lineD).useDelimiter(csvFormat);
            for(int i=0;i<3;i++){
            	s.next();
            }
            for(int i=0;i<10;i++){
            	hvlRhAl[i]=Double.parseDouble(s.next());
            }
            //hvl-WRh
            line=br.readLine();
            lineD=line.replace(fs.getDecimalSeparator(), '.');
            s = new Scanner(lineD).useDelimiter(csvFormat);
            for(int i=0;i<3;i++){
            	s.next();
            }
            for(int i=0;i<10;i++){
            	hvlWRh[i]=Double.parseDouble(s.next());
            }
            //hvl-WAl
            line=br.readLine();
            lineD=line.replace(fs.getDecimalSeparator(), '.');
            s = new Scanner(lineD).useDelimiter(csvFormat);
            for(int i=0;i<3;i++){
            	s.next();
            }
            for(int i=0;i<10;i++){
            	hvlWAl[i]=Double.parseDouble(s.next());
            }
            // Of these five reads, only the last line is kept, so four lines between the hvl block
            // and the um block are skipped and that fifth line is the umMoMo row.
            for(int i=0;i<5;i++){
            	line=br.readLine();
            }
            //um-MoMo
            lineD=line.replace(fs.getDecimalSeparator(), '.');
            s = new Scanner(lineD).useDelimiter(csvFormat);
            for(int i=0;i<3;i++){
            	s.next();
            }
            for(int i=0;i<10;i++){
            	umMoMo[i]=Double.parseDouble(s.next());
            }
            //um-MoRh
            line=br.readLine();
            lineD=line.replace(fs.getDecimalSeparator(), '.');
            s = new Scanner(lineD).useDelimiter(csvFormat);
            for(int i=0;i<3;i++){
            	s.next();
            }
            for(int i=0;i<10;i++){
            	umMoRh[i]=Double.parseDouble(s.next());
            }
            //um-RhRh
            line=br.readLine();
            lineD=line.replace(fs.getDecimalSeparator(), '.');
            s = new Scanner(lineD).useDelimiter(csvFormat);
            for(int i=0;i<3;i++){
            	s.next();
            }
            for(int i=0;i<10;i++){
            	umRhRh[i]=Double.parseDouble(s.next());
            }
            //um-RhAl
            line=br.readLine();
            lineD=line.replace(fs.getDecimalSeparator(), '.');
            s = new Scanner(lineD).useDelimiter(csvFormat);
            for(int i=0;i<3;i++){
            	s.next();
            }
            for(int i=0;i<10;i++){
            	umRhAl[i]=Double.parseDouble(s.next());
            }
            //um-WRh
            line=br.readLine();
            lineD=line.replace(fs.getDecimalSeparator(), '.');
            s = new Scanner(lineD).useDelimiter(csvFormat);
            for(int i=0;i<3;i++){
            	s.next();
            }
            for(int i=0;i<10;i++){
            	umWRh[i]=Double.parseDouble(s.next());
            }
            //um-WAl
            line=br.readLine();
            lineD=line.replace(fs.getDecimalSeparator(), '.');
            s = new Scanner(lineD).useDelimiter(csvFormat);
            for(int i=0;i<3;i++){
            	s.next();
            }
            for(int i=0;i<10;i++){
            	umWAl[i]=Double.parseDouble(s.next());
            }
            //Assegnazione Array per il fit del fattore g
            gf20[0]=-0.70;
            gf20[1]=1.3;
            gf20[2]=0.043;
            gf30[0]=-0.22;
            gf30[1]=0.82;
            gf30[2]=0.031;
            gf40[0]=0.055;
            gf40[1]=0.47;
            gf40[2]=0.034;
            gf45[0]=0.11;
            gf45[1]=0.38;
            gf45[2]=0.031;
            gf50[0]=0.14;
            gf50[1]=0.30;
            gf50[2]=0.031;
            gf60[0]=0.19;
            gf60[1]=0.18;
            gf60[2]=0.034;
            gf70[0]=0.27;
            gf70[1]=0.038;
            gf70[2]=0.051;
            gf80[0]=0.25;
            gf80[1]=0.021;
            gf80[2]=0.046;
            //Assegnazione Array per il fit del fattore c
            cf20[0]=-0.13;
            cf20[1]=0.22;
            cf20[2]=0.83;
            cf30[0]=-0.0048;
            cf30[1]=0.048;
            cf30[2]=0.93;
            cf40[0]=-0.0095;
            cf40[1]=-0.021;
            cf40[2]=1.1;
            cf45[0]=-0.024;
            cf45[1]=-0.048;
            cf45[2]=1.1;
            cf50[0]=0.024;
            cf50[1]=-0.12;
            cf50[2]=1.2;
            cf60[0]=0.0048;
            cf60[1]=-0.15;
            cf60[2]=1.3;
            cf70[0]=-0.076;
            cf70[1]=-0.093;
            cf70[2]=1.3;
            cf80[0]=-0.13;
            cf80[1]=-0.020;
            cf80[2]=1.3;
            //Assegnazione Array per il fattore s
            sf[0]=1.;
            sf[1]=1.017;
            sf[2]=1.061;
            sf[3]=1.044;
            sf[4]=1.042;
            sf[5]=1.050;
            // The reader is closed only when all reads succeed.
            br.close();
        } catch(Exception e){
        	// Any failure, including a missing resource, a short line or a bad number, ends
        	// reading early with a message dialog. Arrays that were filled before the error keep
        	// their new values.
        	JOptionPane.showMessageDialog(null, "Read error! Messagge:"+e.getMessage());
        	try{ if(br!=null) br.close(); }catch(Exception c){}
        }
	}	
}//End Class
