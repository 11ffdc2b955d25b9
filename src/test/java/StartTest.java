/*
 * Starts the MIDlet with nothing listening at the server address and checks the login screen. It
 * covers the record store written on first run, settings read back by a new canvas, a sign-in that
 * cannot connect, and the right soft key ending the MIDlet. test3 ends the MIDlet, so name order
 * runs it last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

	@Test
	public void test1StartShowsLoginAndRestoresSettings() throws Exception {
		Phone.start(false);
		Phone.paint();
		assertEquals(0, MainCanvas.screen);
		assertEquals("Exit", MainCanvas.rightKeyLabel);
		// First run: four records, empty name and password, both flags off.
		RecordStore store = RecordStore.openRecordStore("max99", false);
		// The first start creates four records, and record 4 holds "0".
		assertEquals(4, store.getNumRecords());
		assertEquals("0", new String(store.getRecord(4)));
		// The next start reads them back.
		store.setRecord(1, "alice".getBytes(), 0, 5);
		store.setRecord(2, "pw".getBytes(), 0, 2);
		store.setRecord(3, "1".getBytes(), 0, 1);
		store.closeRecordStore();
		// A new MainCanvas loads the stored records into the static fields; it is never shown.
		new MainCanvas(max99.canv.midlet);
		assertEquals("alice", MainCanvas.textValues[0]);
		assertEquals("pw", MainCanvas.textValues[1]);
		assertEquals(1, MainCanvas.rememberPassword);
	}

	@Test
	public void test2SignInWithNoServerShowsTheError() throws Exception {
		Phone.start(false);                       // nothing listens where the JAD's setting points
		Phone.focus(4);
		Phone.game(Canvas.FIRE);
		// The connection thread ends after its failed connect, which reports the error.
		Phone.waitFor(() -> !CommandHandler.connection.isAlive());
		assertTrue(MainCanvas.errorMessage.startsWith("Could not connect to server"));
		assertEquals(0, MainCanvas.screen);
		Phone.key(Phone.LEFT_SOFT);
		assertEquals(0, MainCanvas.errorFlag);
	}

	@Test
	public void test3RightSoftKeyOnLoginEndsTheMidlet() throws Exception {
		Phone.start(false);
		Phone.key(Phone.RIGHT_SOFT);
		// Once the MIDlet has ended, the bridge no longer reports it as the current one.
		Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != max99.canv.midlet);
		assertNotSame(max99.canv.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
