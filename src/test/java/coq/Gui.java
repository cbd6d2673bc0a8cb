package coq;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.process.FloatProcessor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Test helper: starts ImageJ with the main window, makes images, and answers modal dialogs
 * from a background thread, one step after another, as a user would.
 */
final class Gui {

	/** Starts ImageJ and opens the plugin's main window, once a JVM. */
	static void start() {
		if (COQ_.frame != null)
			return;
		new ImageJ();
		new COQ_().run("");
	}

	/** Saves a TIFF of w x h pixels filled by f(x, y), whose header text is info. */
	static File tiff(File dir, String name, int w, int h, String info, Pixel f) {
		FloatProcessor ip = new FloatProcessor(w, h);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				ip.setf(x, y, (float) f.value(x, y));
		ImagePlus imp = new ImagePlus(name, ip);
		imp.setProperty("Info", info);
		File file = new File(dir, name + ".tif");
		IJ.saveAsTiff(imp, file.getPath());
		return file;
	}

	interface Pixel {
		double value(int x, int y);
	}

	/** One answer: waits for a showing dialog whose title or text holds key, then acts on it on the event thread. */
	static Object[] step(String key, Consumer<Dialog> act) {
		return new Object[] {key, act};
	}

	/** Answers the steps in order in a background thread; done() waits for it. */
	@SuppressWarnings("unchecked")
	static Thread answer(Object[]... steps) {
		List<Dialog> handled = new ArrayList<>();
		Thread t = new Thread(() -> {
			for (Object[] s : steps) {
				Dialog d = waitFor((String) s[0], handled);
				handled.add(d);
				try {
					EventQueue.invokeAndWait(() -> ((Consumer<Dialog>) s[1]).accept(d));
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return t;
	}

	/** Waits for the answering thread and fails if a step found no dialog. */
	static void done(Thread t) throws InterruptedException {
		t.join(60000);
		assertFalse(t.isAlive(), "a dialog never showed");
	}

	private static Dialog waitFor(String key, List<Dialog> handled) {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isShowing() && !handled.contains(w) && text(w).contains(key))
					return (Dialog) w;
			IJ.wait(50);
		}
		throw new IllegalStateException("no dialog: " + key);
	}

	/** The title and every label and message of a window or container. */
	static String text(Component c) {
		StringBuilder b = new StringBuilder();
		if (c instanceof Dialog)
			b.append(((Dialog) c).getTitle()).append('\n');
		if (c instanceof Frame)
			b.append(((Frame) c).getTitle()).append('\n');
		if (c instanceof JLabel)
			b.append(((JLabel) c).getText()).append('\n');
		if (c instanceof Label)
			b.append(((Label) c).getText()).append('\n');
		if (c instanceof JOptionPane)
			b.append(((JOptionPane) c).getMessage()).append('\n');
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents())
				b.append(text(k));
		return b.toString();
	}

	/** Every component of type t inside c, in tree order. */
	static <T> List<T> all(Container c, Class<T> t) {
		List<T> found = new ArrayList<>();
		for (Component k : c.getComponents()) {
			if (t.isInstance(k))
				found.add(t.cast(k));
			if (k instanceof Container)
				found.addAll(all((Container) k, t));
		}
		return found;
	}

	/** Presses the button whose text is text. */
	static void press(Container c, String text) {
		for (AbstractButton b : all(c, AbstractButton.class))
			if (text.equals(b.getText())) {
				b.doClick();
				return;
			}
		throw new IllegalStateException("no button: " + text);
	}

	/** Types text into the i-th text field and presses OK: an input dialog's answer. */
	static void type(Container c, int i, String text) {
		all(c, JTextField.class).get(i).setText(text);
	}

	/** Answers an input dialog with text. */
	static Consumer<Dialog> input(String text) {
		return d -> {
			type(d, 0, text);
			press(d, "OK");
		};
	}

	/** Picks files in the file chooser and approves them. */
	static Consumer<Dialog> files(File... files) {
		return d -> {
			JFileChooser c = all(d, JFileChooser.class).get(0);
			c.setCurrentDirectory(files[0].getParentFile());
			c.setSelectedFiles(files);
			c.approveSelection();
		};
	}

	/** Presses OK on a message dialog. */
	static final Consumer<Dialog> OK = d -> press(d, "OK");

	/** No dialog is left showing. */
	static void noDialog() {
		for (Window w : Window.getWindows())
			if (w instanceof Dialog && w.isShowing())
				assertNull(w, "dialog left open: " + text(w));
	}
}
