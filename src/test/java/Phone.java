import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.microemu.app.Headless;

/** Starts the stand-in chat server and max99 in MicroEmulator's Headless host, once a test JVM, and drives
 * the MIDlet as a user does: keys, text typed into its text boxes, and paints. */
final class Phone {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static int port;

	static void start() throws Exception {
		start(true);
	}

	/** @param server whether the stand-in listens where the JAD's server setting points, else nothing does */
	static void start(boolean server) throws Exception {
		if (max99.canv != null) {
			return;
		}
		// The JAD's server setting points at the stand-in, on a free port of this machine.
		if (server) {
			port = ChatServer.start(0);
		} else {
			ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
			port = free.getLocalPort();
			free.close();
		}
		String jad = new String(Files.readAllBytes(Paths.get("max99.jad")), "ISO-8859-1").replace(":20999", ":" + port);
		Files.write(Paths.get("target/test.jad"), jad.getBytes("ISO-8859-1"));
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "max99", "--propertiesjad", "target/test.jad"});
		waitFor(() -> max99.canv != null && max99.dsp.getCurrent() == max99.canv);
		paint();
	}

	/** Presses a key (a soft key's code, or a game action's key); the canvas repaints while it is shown. */
	static void key(int keyCode) {
		max99.canv.keyPressed(keyCode);
		if (max99.curr == max99.canv) {
			paint();
		}
	}

	static void game(int action) {
		key(max99.canv.getKeyCode(action));
	}

	/** Paints the canvas into an image, as the display does. */
	static Image paint() {
		max99.canv.serviceRepaints();
		Image image = Image.createImage(max99.canv.getWidth(), max99.canv.getHeight());
		max99.canv.paint(image.getGraphics());
		max99.canv.serviceRepaints();
		return image;
	}

	/** Types the text into the text box on screen and presses its Ok. */
	static void type(String text) {
		((TextBox) max99.curr).setString(text);
		max99.canv.commandAction(MainCanvas.okCommands[MainCanvas.activeTextIndex], max99.curr);
		paint();
	}

	/** Moves the focus of the screen shown to the given row with UP and DOWN. */
	static void focus(int index) {
		for (int i = 0; i < 60 && max99.canv.focusIndexes[MainCanvas.screen] != index; i++) {
			game(max99.canv.focusIndexes[MainCanvas.screen] < index ? Canvas.DOWN : Canvas.UP);
		}
		if (max99.canv.focusIndexes[MainCanvas.screen] != index) {
			throw new AssertionError("no row " + index + " on screen " + MainCanvas.screen);
		}
	}

	/** Hands a packet to the client as its connection does when it arrives. */
	static void receive(int type, String... fields) {
		ChatRoomManager.handleServerMessage(new String(ChatServer.packet(type, fields), StandardCharsets.ISO_8859_1));
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}
}
