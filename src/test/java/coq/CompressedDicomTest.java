/*
 * Builds minimal DICOM files that carry one encapsulated pixel fragment and opens them through
 * OpenCloseImage, as the main window does. A JPEG baseline frame must decode close to its source,
 * show its header text and give DarkAnalysis its 1 mm spacing. JPEG 2000 and JPEG-LS frames must
 * instead raise ImageJ's error message naming the transfer syntax, and leave neither a new image
 * nor a slice added to the one open.
 */
package coq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ij.gui.MultiLineLabel;

import java.awt.Dialog;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Open a compressed DICOM (loci.plugins.BF) through OpenCloseImage, as the main window joins it. */
class CompressedDicomTest {

	@TempDir
	File dir;

	@BeforeEach
	void start() {
		Gui.start();
	}

	/** A DICOM file: transfer syntax ts, pixel spacing 1\1, and one encapsulated fragment. */
	File dicom(String ts, byte[] frame) throws Exception {
		ByteBuffer b = ByteBuffer.allocate(frame.length + 300).order(ByteOrder.LITTLE_ENDIAN);
		// The 128-byte zero preamble comes before the "DICM" magic.
		b.position(128);
		b.put("DICM".getBytes());
		// Little-endian tags are written as int with the group in the low half, so 0x00100002 is
		// (0002,0010) Transfer Syntax UID, with an explicit VR and a 2-byte length.
		b.putInt(0x00100002).put("UI".getBytes()).putShort((short) ts.length()).put(ts.getBytes());
		b.putInt(0x11640018).put("DS".getBytes()).putShort((short) 4).put("1\\1 ".getBytes());
		// (7FE0,0010) Pixel Data as OB, with two reserved zero bytes and the undefined length
		// 0xFFFFFFFF that marks encapsulated fragments.
		b.putInt(0x00107FE0).put("OB".getBytes()).putShort((short) 0).putInt(-1);
		// the empty basic offset table, the fragment, the sequence delimiter
		b.putInt(0xE000FFFE).putInt(0).putInt(0xE000FFFE).putInt(frame.length).put(frame);
		b.putInt(0xE0DDFFFE).putInt(0);
		File f = new File(dir, "a.dcm");
		// Keeps only the bytes written, dropping the unused tail of the buffer.
		Files.write(f.toPath(), java.util.Arrays.copyOf(b.array(), b.position()));
		return f;
	}

	static int value(int x, int y) {
		// Rises from 60 to 60 + 79 + 29 = 168 at (159, 119), so every value fits a gray byte.
		return 60 + x / 2 + y / 4;
	}

	@Test
	void jpegBaselineOpensWithItsHeaderAndDarkAnalysisReadsItsSpacing() throws Exception {
		BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < 120; y++)
			for (int x = 0; x < 160; x++)
				img.getRaster().setSample(x, y, 0, value(x, y));
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", jpeg);
		// DICOM item lengths must be even, so an odd-sized JPEG stream gets a zero pad byte.
		if (jpeg.size() % 2 == 1)
			jpeg.write(0);

		Thread t = Gui.answer(Gui.step("Open", Gui.files(dicom("1.2.840.10008.1.2.4.50", jpeg.toByteArray()))));
		OpenCloseImage.open();
		Gui.done(t);
		assertEquals(160, COQ_.imp.getWidth());
		assertEquals(120, COQ_.imp.getHeight());
		for (int y = 0; y < 120; y += 7)
			for (int x = 0; x < 160; x += 9)
				assertEquals(value(x, y), COQ_.imp.getProcessor().getPixel(x, y), 3);
		String label = COQ_.labelText.getText();
		assertTrue(label.contains("0002,0010  Transfer Syntax UID = 1.2.840.10008.1.2.4.50\n"), label);
		assertTrue(label.contains("0018,1164  Imager Pixel Spacing = 1\\1"), label);

		// spacing 1 mm: 55-pixel sectors 30 pixels from the edges
		COQ_.vPixelSize = 0;
		DarkAnalysis.calDarkAnalysis();
		assertEquals(1, COQ_.vPixelSize, 0);
		double mean = 0;
		// The centre sector starts at x = round((160 - 55) / 2) = 53 and y = 33, so 55 x 55 = 3025
		// pixels are averaged.
		for (int y = 33; y < 88; y++)
			for (int x = 53; x < 108; x++)
				mean += value(x, y) / 3025.0;
		assertEquals("Center", COQ_.result.getValueAt(5, 0));
		assertEquals(mean, Double.parseDouble(COQ_.result.getValueAt(5, 1).toString().split(" ")[0]), 1);
		OpenCloseImage.close();
	}

	@Test
	void otherEncodingsAreReportedByTheCaller() throws Exception {
		// JPEG 2000: no reader takes it; JPEG-LS: the JPEG reader takes it and fails
		reported("1.2.840.10008.1.2.4.90", 0x4F, 0x51);
		reported("1.2.840.10008.1.2.4.80", 0xD8, 0xF7);
	}

	void reported(String ts, int m1, int m2) throws Exception {
		// A one-element array lets the dialog lambda hand the message back to the test thread.
		String[] text = new String[1];
		Thread t = Gui.answer(Gui.step("ImageJ", d -> {
			try {
				// Reflection reads the message from MultiLineLabel's private field "lines".
				Field lines = MultiLineLabel.class.getDeclaredField("lines");
				lines.setAccessible(true);
				text[0] = String.join("\n", (String[]) lines.get(Gui.all(d, MultiLineLabel.class).get(0)));
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			// Closing the error dialog lets openImage return.
			d.dispose();
		}));
		// Sets the path directly and calls openImage, bypassing the file chooser.
		COQ_.path = dicom(ts, new byte[] {(byte) 0xFF, (byte) m1, (byte) 0xFF, (byte) m2}).getPath();
		OpenCloseImage.openImage(true);
		Gui.done(t);
		assertTrue(text[0].startsWith("Sorry, an error occurred: "), text[0]);
		assertTrue(text[0].contains("transfer syntax " + ts), text[0]);
		assertEquals(0, COQ_.importLOCI);
	}

	@Test
	void aFileThatFailsToOpenIsNeitherShownNorAdded() throws Exception {
		File bad = dicom("1.2.840.10008.1.2.4.80", new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xF7});
		// A failure with no image open must leave the image count at zero.
		openFailing(bad);
		assertEquals(0, COQ_.nImage);
		Thread t = Gui.answer(Gui.step("Open", Gui.files(Gui.tiff(dir, "b", 40, 30, "", (x, y) -> 10))));
		OpenCloseImage.open();
		Gui.done(t);
		// A failure after a good open must neither add an image nor append a slice to the open
		// stack.
		openFailing(bad);
		assertEquals(1, COQ_.nImage);
		assertEquals(1, COQ_.imp.getStackSize());
		OpenCloseImage.close();
	}

	void openFailing(File f) throws Exception {
		// Approves the bad file, then closes the error dialog that follows.
		Thread t = Gui.answer(Gui.step("Open", Gui.files(f)), Gui.step("ImageJ", Dialog::dispose));
		OpenCloseImage.open();
		Gui.done(t);
	}
}
