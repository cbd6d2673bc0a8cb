/*
 * Stand-in for Bio-Formats' loci.plugins.BF, which no package registry here serves.
 * Only the member the plugin calls: openImagePlus, which opens a compressed DICOM. ImageJ's own
 * ij.plugin.DICOM reads the header; javax.imageio decodes the first frame of the encapsulated
 * pixel data (the JDK decodes baseline JPEG, 1.2.840.10008.1.2.4.50).
 */
package loci.plugins;

import ij.ImagePlus;
import ij.plugin.DICOM;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;

import loci.formats.FormatException;

public class BF {

	/**
	 * Returns the file's image. Its "Info" property holds the header lines in the form
	 * "0018,1164  Imager Pixel Spacing = 0.1\0.1", each ending at '\n': the callers read a value
	 * after '='. Throws FormatException naming the transfer syntax when no javax.imageio reader
	 * decodes the pixel data.
	 */
	public static ImagePlus[] openImagePlus(String path) throws FormatException, IOException {
		byte[] b = Files.readAllBytes(Paths.get(path));
		// ImageJ's header ends at a compressed transfer syntax (0002,0010), its last line.
		String meta = new DICOM().getInfo(path);
		int t = meta.indexOf("0002,0010");
		String ts = meta.substring(meta.indexOf(':', t) + 1, meta.indexOf('\n', t)).trim();
		meta = meta.substring(0, meta.indexOf('\n', t) + 1);

		// The pixel data (7FE0,0010) of undefined length, encapsulated: the last one in the file.
		int p = b.length - 12;
		while (p >= 0 && !(b[p] == (byte) 0xE0 && b[p + 1] == 0x7F && b[p + 2] == 0x10 && b[p + 3] == 0
				&& b[p + 8] == -1 && b[p + 9] == -1 && b[p + 10] == -1 && b[p + 11] == -1))
			p--;
		if (p < 0)
			throw new FormatException("no encapsulated pixel data in " + path);

		// The rest of the header: ImageJ reads the bytes before the pixel data once more, with the
		// transfer syntax blanked, and its lines after 0002,0010 follow the first part.
		byte[] head = Arrays.copyOf(b, p);
		int u = new String(head, StandardCharsets.ISO_8859_1).indexOf(ts);
		Arrays.fill(head, u, u + ts.length(), (byte) ' ');
		String rest = new DICOM(new ByteArrayInputStream(head)).getInfo(path);
		rest = rest.substring(rest.indexOf('\n', rest.indexOf("0002,0010")) + 1);

		// Items (FFFE,E000) follow: the basic offset table, skipped, then the fragments up to the
		// sequence delimiter. ImageIO reads the first image of the fragments: the first frame.
		ByteBuffer f = ByteBuffer.wrap(b, p + 12, b.length - p - 12).order(ByteOrder.LITTLE_ENDIAN);
		f.getInt();
		int n = f.getInt();
		f.position(f.position() + n);
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		while (f.remaining() >= 8 && f.getInt() == 0xE000FFFE) {
			n = f.getInt();
			frame.write(b, f.position(), n);
			f.position(f.position() + n);
		}
		BufferedImage img = null;
		try {
			img = ImageIO.read(new ByteArrayInputStream(frame.toByteArray()));
		} catch (IIOException e) {
			// a reader took the data but does not decode it (JPEG-LS, 12-bit JPEG)
		}
		if (img == null)
			throw new FormatException("no javax.imageio reader decodes transfer syntax " + ts + " of " + path);

		ImagePlus imp = new ImagePlus(new File(path).getName(), img);
		imp.setProperty("Info", (meta + rest).replaceAll("(?m)^([^:\n]*): ?", "$1 = "));
		return new ImagePlus[] {imp};
	}
}
