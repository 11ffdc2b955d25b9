import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;

/** Screens that work without the server: text fields, check rows and the chat view. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensTest {
	/** A paint that never ends (a wrap that makes no progress) fails the tests instead of hanging them. */
	@Rule
	public final Timeout timeout = Timeout.seconds(30);

	@Test
	public void test1TextFieldsStoreTrimmedTextOnOk() throws Exception {
		Phone.start();
		Phone.focus(0);
		Phone.game(Canvas.FIRE);
		assertSame(MainCanvas.textBoxes[0], max99.curr);
		Phone.waitFor(() -> max99.dsp.getCurrent() == max99.curr);
		Phone.type("  carol ");
		assertEquals("carol", MainCanvas.textValues[0]);
		Phone.waitFor(() -> max99.dsp.getCurrent() == max99.canv);

		// Back keeps the old value.
		Phone.game(Canvas.FIRE);
		((TextBox) max99.curr).setString("dave");
		max99.canv.commandAction(MainCanvas.backCommands[0], max99.curr);
		assertEquals("carol", MainCanvas.textValues[0]);
		Phone.waitFor(() -> max99.dsp.getCurrent() == max99.canv);

		// The sign-up screen's fields have slots of their own.
		Phone.focus(5);
		Phone.game(Canvas.FIRE);
		assertEquals(6, MainCanvas.screen);
		Phone.focus(2);
		Phone.game(Canvas.FIRE);
		Phone.type("555 123");
		assertEquals("555 123", MainCanvas.textValues[5]);
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(0, MainCanvas.screen);
	}

	@Test
	public void test2CheckRowsToggleAndSignInSavesThem() throws Exception {
		Phone.start();
		Phone.focus(2);
		Phone.game(Canvas.FIRE);
		assertEquals(1, MainCanvas.rememberPassword);
		Phone.game(Canvas.FIRE);
		assertEquals(0, MainCanvas.rememberPassword);
		Phone.game(Canvas.FIRE);
		Phone.focus(3);
		Phone.game(Canvas.FIRE);
		assertEquals(1, MainCanvas.invisibleMode);
		assertEquals(1, MainCanvas.rememberPassword);
		Phone.focus(1);
		Phone.game(Canvas.FIRE);
		Phone.type("pw");

		Phone.focus(4);
		Phone.game(Canvas.FIRE);
		RecordStore store = RecordStore.openRecordStore("max99", false);
		assertEquals("pw", new String(store.getRecord(2)));
		assertEquals("1", new String(store.getRecord(3)));
		assertEquals("1", new String(store.getRecord(4)));
		store.closeRecordStore();
		// No such account on the server: its alert, which a soft key dismisses.
		Phone.waitFor(() -> MainCanvas.errorTitle.equals("Login") && MainCanvas.showProgress == 0);
		Phone.key(Phone.LEFT_SOFT);
		assertEquals(0, MainCanvas.errorFlag);
	}

	@Test
	public void test3ChatViewWrapsColoursScrollsAndDropsOldLines() throws Exception {
		Phone.start();
		Phone.receive(ChatServer.ROOM_MESSAGE, "Lobby", "Lobby", "Welcome :) ;) :p () b) :o");
		Phone.receive(ChatServer.ROOM_MESSAGE, "bob", "Lobby",
				"a long message that cannot stand on one line of this small screen, so it wraps");
		assertEquals(5, MainCanvas.screen);
		Image image = Phone.paint();
		int[] bodyInk = inkRows(image, 0x000000);
		assertTrue("the body wraps", bodyInk[1] - bodyInk[0] >= MainCanvas.menuFont.getHeight());
		assertTrue("the room's own lines", inkRows(image, 0xff5a5a)[0] >= 0);
		assertTrue("another user's name", inkRows(image, 0x0000ff)[0] >= 0);
		// A word too long for a line, after a delimiter that starts the line, breaks too.
		Phone.receive(ChatServer.ROOM_MESSAGE, "bob", "Lobby", "see ," + new String(new char[80]).replace('\0', 'x'));
		Phone.paint();

		for (int i = 3; i < 45; i++) {
			Phone.receive(ChatServer.ROOM_MESSAGE, "bob", "Lobby", "line " + i);
		}
		Phone.paint();
		Phone.game(Canvas.UP);
		int step = 2 * MainCanvas.menuFont.getHeight();
		assertEquals(step, MainCanvas.scrollOffsets[0]);
		Phone.game(Canvas.DOWN);
		assertEquals(0, MainCanvas.scrollOffsets[0]);

		Vector bodies = (Vector) MainCanvas.messageBodies.elementAt(0);
		assertEquals(45, bodies.size());
		Phone.receive(ChatServer.ROOM_MESSAGE, "bob", "Lobby", "line 45");
		assertEquals(36, bodies.size());
		assertEquals("line 10", bodies.elementAt(0));
	}

	@Test
	public void test4ServerAlertsAndUnknownPacketsShowAsDialogs() throws Exception {
		Phone.start();
		Phone.receive(ChatServer.ALERT, "7", "Notice", "Server going down");
		assertEquals(1, MainCanvas.errorFlag);
		assertEquals("Notice", MainCanvas.errorTitle);
		assertEquals("Server going down", MainCanvas.errorMessage);
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(0, MainCanvas.errorFlag);

		Phone.receive(99, "Odd");                 // no branch of its own: the final one shows it
		assertEquals("Odd", MainCanvas.errorTitle);
		Phone.key(Phone.LEFT_SOFT);
		assertEquals(0, MainCanvas.errorFlag);
	}

	/** The first and the last row of the chat area (under the tabs, above the soft keys) that hold the colour, or -1. */
	private static int[] inkRows(Image image, int colour) {
		int w = image.getWidth();
		int[] row = new int[w];
		int[] found = {-1, -1};
		for (int y = 22; y < image.getHeight() - 16; y++) {
			image.getRGB(row, 0, w, 0, y, w, 1);
			for (int x = 0; x < w; x++) {
				if ((row[x] & 0xffffff) == colour) {
					found[0] = found[0] < 0 ? y : found[0];
					found[1] = y;
				}
			}
		}
		return found;
	}
}
