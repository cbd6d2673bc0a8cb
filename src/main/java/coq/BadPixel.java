package coq;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.macro.Interpreter;
import ij.plugin.filter.Info;
import ij.process.ImageProcessor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Scanner;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class BadPixel{

	static ImagePlus imp;
	static int error = 0;
	static int numPixel;
	static ImageProcessor ip;
	static int pixelH;
	static int pixelW;

	static double average;
	static double tollerance;

	static int cRow = 0;
	static int count = 0;
	static int val;
	static int ret;
	static int margine;

	public static void calBadPixel(){

		COQ_.reset();
		error = preControl();
		if (error==1){
			return;
		}

		if (COQ_.origLin == 1){
			COQ_.funcResCurve = COQ_.resCurveLin.getText();
			// Ask for a curve when a DQE text report is loaded, or when the field is empty or
			// still shows the placeholder.
			if (COQ_.txtDQE == 1 || COQ_.funcResCurve== null || "custom                   ".equals(COQ_.funcResCurve)){
				//-1 = cancel, 0 = yes, 1 = no
				val = JOptionPane.showConfirmDialog(COQ_.frame,"No memorized value. \n Insert response function from csv file?", "Bad Pixel", JOptionPane.YES_NO_OPTION);
				if (val == JOptionPane.CLOSED_OPTION){
					return;
				}
				//custom response function inserted by the user
				if (val == JOptionPane.NO_OPTION){
					COQ_.funcResCurve = JOptionPane.showInputDialog(COQ_.frame, "Your custom function:",
									"y=x");
					// The text field is updated before the null check, so a cancelled input also
					// clears it.
					COQ_.resCurveLin.setText(COQ_.funcResCurve);
					if (COQ_.funcResCurve == null){
						return;
					}
				}
				//response function from csv file
				if (val == JOptionPane.YES_OPTION){
					ret = openResCurve();
					if (ret == 0){
						return;
					}
				}
			}

		}else{
			COQ_.funcResCurve="y=x";
		}

		double vKernel = 0;

		//get pixel spacing from the metadata (if present)
		Info i=new Info();
		String key="0018,1164";
		String info=i.getImageInfo(imp, ip);
		int pos = info.indexOf(key);
		if (pos>=0){
			int p0;

			//LOCI import format
			if (COQ_.importLOCI==1){
				p0 = info.indexOf('=', pos);
				//DICOM format
			}else{
				p0 = info.indexOf(':', pos);
			}
			// Only the first of the backslash-separated spacing values is used.
			int p1 = info.indexOf('\\', p0);
			String s = (info.substring(p0+1, p1)).trim();
			vKernel = Double.valueOf(s);
			COQ_.vPixelSize = vKernel;

			//in case of absence of the metadata give the possibility to modify the
			//pixel spacing value both for csv and dicom images
		}else{
			String value = JOptionPane.showInputDialog(COQ_.frame, "Pixel spacing value:", COQ_.vPixelSize);
			if (value == null){
				return;
			}
			vKernel = Double.valueOf(value);
			COQ_.vPixelSize = vKernel;
		}

		// Pixel spacing from tag 0018,1164 is in mm, so the window side covers about 10 mm and the
		// skipped border about 15 mm. For example, a spacing of 0.1 gives 100-pixel windows and a
		// 150-pixel margin.
		numPixel = (int)(10/vKernel);
		margine = (int)(15/vKernel);
		Interpreter interp = new Interpreter();

		// Each script computes the inverse of the fitted response curve, so y is the linearised
		// value of the raw pixel x. For "y=a+b*x" with a=10, b=2, a pixel of 30 gives 10.
		if (COQ_.funcResCurve.equals("y=a+b*x")) {
			interp.run("y=(x-a)/b;\nfunction dummy() {}\nvar x, a, b;\n");
			interp.setVariable("a", COQ_.argResCurve[0]);
			interp.setVariable("b", COQ_.argResCurve[1]);
		}else if (COQ_.funcResCurve.equals("y=a+b*log(1+c*x)")) {
			interp.run("y=(exp((x-a)/b)-1)/c;\nfunction dummy() {}\nvar x, a, b, c;\n");
			interp.setVariable("a", COQ_.argResCurve[0]);
			interp.setVariable("b", COQ_.argResCurve[1]);
			interp.setVariable("c", COQ_.argResCurve[2]);
		}else if (COQ_.funcResCurve.equals("y=a+b*log(x)")) {
			interp.run("y=exp((x-a)/b);\nfunction dummy() {}\nvar x, a, b;\n");
			interp.setVariable("a", COQ_.argResCurve[0]);
			interp.setVariable("b", COQ_.argResCurve[1]);
		}else if (COQ_.funcResCurve.equals("y=a+b*sqrt(x)")) {
			interp.run("y=pow((x-a)/b, 2);\nfunction dummy() {}\nvar x, a, b;\n");
			interp.setVariable("a", COQ_.argResCurve[0]);
			interp.setVariable("b", COQ_.argResCurve[1]);
		}else if (COQ_.funcResCurve.equals("")){
			interp.run("y=x;\nfunction dummy() {}\nvar x;\n");
		}else{
			// A custom function is run as typed, so it must assign y from x.
			interp.run(COQ_.funcResCurve+";\n"+
				"function dummy() {}\n"+
				"var x;\n");
		}


		COQ_.model.setRowCount(cRow+1);
		COQ_.result.setValueAt("Image name:",cRow,0);
		COQ_.result.setValueAt(""+imp.getTitle(),cRow,1);
		cRow++;
		cRow++;

		COQ_.model.setRowCount(cRow+1);
		// Row 2 is fixed because cRow has been advanced from 0 to 2 above. The final count is
		// written beside it at the end.
		COQ_.result.setValueAt("Bad Pixel:",2,0);
		cRow++;
		cRow++;

		COQ_.model.setRowCount(cRow+1);
		COQ_.result.setValueAt("X",cRow,0);
		COQ_.result.setValueAt("Y",cRow,1);
		cRow++;

		pixelH=(ip.getHeight())-margine;
		pixelW=(ip.getWidth())-margine;

		boolean secondRow = false;
		int nRow=numPixel;
		int nColum=numPixel;
		int startX=margine;
		int startY=margine;
		double sumValue=0;
		double sumAllValue=0;
		int count2=0;
		int badX;
		int badY;


		// Windows are scanned left to right, then top to bottom. The loop ends only when the
		// remaining height reaches zero.
		while (secondRow == false){

			IJ.showStatus("Bad Pixel: " + count2);
			count2++;

			for (int h=0; h<nRow; h++){
				for (int k=0; k<nColum; k++){

					interp.setVariable("x", ip.getPixel(startX + k,startY + h));
					interp.run(0);
					sumAllValue += interp.getVariable("y");
				}
			}
			average = sumAllValue/(nRow*nColum);
			//the tollerance value is 20% of the average of the window
			tollerance= (average/100)*20;

			for (int h=0; h<nRow; h++){
				for (int k=0; k<nColum; k++){

					interp.setVariable("x", ip.getPixel(startX + k ,startY + h));
					interp.run(0);
					sumValue = interp.getVariable("y");

					//mean of the tollerance value between the pixel value under exam
					//and the average value previously calculated
					if (sumValue > (average + tollerance) || sumValue < (average - tollerance)){
						badX=startX + k;
						badY=startY + h;
						COQ_.model.setRowCount(cRow+1);
						COQ_.result.setValueAt(""+badX,cRow,0);
						COQ_.result.setValueAt(""+badY,cRow,1);
						cRow++;
						count++;
					}
				}
			}

			startX = startX + nColum; //move on the next window calculating the next starting
							//coordinates
			// verify if the starting X coordinate plus the number of windows continue the possible width
			if ((startX+nColum) > pixelW) {
				// The last window in a row is narrowed to end exactly at pixelW. For example, with
				// pixelW 870, width 100 and start 850, the width becomes 20. On the next pass it
				// becomes 0, which starts a new row.
				nColum = pixelW-startX;
			}

			if (nColum == 0) {
				startX = margine;			//restart from the initial coordinate of X
				startY = startY + nRow; 	//update the Y coordinate
				// verify if the starting Y coordinate plus the number of windows continue the possible height of the image
				if ((startY + nRow) > pixelH) {
					nRow= pixelH - startY;
				}

				if (nRow == 0) {
					secondRow = true;
				}
				nColum = numPixel;
			}
			// The sum must restart for each window, or later averages would include earlier
			// windows.
			sumAllValue = 0;
		}//end while loop second row
		COQ_.result.setValueAt(""+count,2,1);

		// These fields are static, so they are cleared to keep a later run from appending to this
		// one.
		cRow = 0;
		count = 0;
		ip = null;
		imp = null;
	}

	/**
	 * Sets imp and ip from the active image. Returns 1 when there is none, otherwise 0.
	 */
	public static int preControl(){
		//take the current showing image and obtain its processor
		imp = WindowManager.getCurrentImage();
		if (imp==null) {
			JOptionPane.showMessageDialog(COQ_.frame, "There is no active image, Please open an image.");
			return 1;
		}

		ip = imp.getProcessor();
		return 0;
	}

	/**
	 * Expects the function name as the second token of line 3, and a and b on lines 4 and 5. A
	 * third line for c is read only for the log(1+c*x) form. Returns 1 on success, 0 on a cancelled
	 * chooser or any read or parse error.
	 */
	public static int openResCurve(){

		COQ_.fc.updateUI();
		if (COQ_.fc.showDialog(null, "Open Response Curve") != JFileChooser.APPROVE_OPTION)
			return 0;
		File file;
		file = COQ_.fc.getSelectedFile();

		int numPar = 3;
		COQ_.argResCurve = new double[numPar];

		try(FileInputStream fis = new FileInputStream(file)){

			InputStreamReader isr;
			BufferedReader bufferedReader;

			isr = new InputStreamReader(fis);
			bufferedReader = new BufferedReader(isr);

			String stringLinea, vPar1, vPar2, vPar3;

			//read and parse the csv file

			stringLinea = bufferedReader.readLine();
			stringLinea = bufferedReader.readLine();
			stringLinea = bufferedReader.readLine();
			Scanner sc = new Scanner(stringLinea).useDelimiter("\\s+");
			sc.next();
			COQ_.funcResCurve = sc.next();
			stringLinea = bufferedReader.readLine();
			sc = new Scanner(stringLinea).useDelimiter("\\s+");
			sc.next();
			vPar1 = sc.next();
			COQ_.argResCurve[0] = Double.valueOf(vPar1);

			stringLinea = bufferedReader.readLine();
			sc = new Scanner(stringLinea).useDelimiter("\\s+");
			sc.next();
			vPar2 = sc.next();
			COQ_.argResCurve[1] = Double.valueOf(vPar2);

			if (COQ_.funcResCurve.equals("y=a+b*log(1+c*x)")) {
				stringLinea = bufferedReader.readLine();
				sc = new Scanner(stringLinea).useDelimiter("\\s+");
				sc.next();
				vPar3 = sc.next();
				COQ_.argResCurve[2] = Double.valueOf(vPar3);
			}

			bufferedReader.close();

		}catch(Exception e){
			JOptionPane.showMessageDialog(null, "Read error!");
			return 0;
		}
		return 1;
	}
}
