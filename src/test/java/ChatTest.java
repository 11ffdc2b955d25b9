/*
 * Drives one user, alice, through the MIDlet from sign-up to sign-out against the in-process chat
 * server, while bob and carol talk to the same server over plain sockets. Each step leaves its
 * state behind in the static fields of MainCanvas and ChatServer: the account, the open screen,
 * the focused rows, the tabs and the room members. NAME_ASCENDING order is therefore part of the
 * logic, and each test starts where the previous one stopped. Phone presses keys and paints the
 * canvas. Each Peer reads packets on its own thread into a queue, and next() takes from it the
 * first packet of the type asked for.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** What a user does through the stand-in chat server: alice uses the MIDlet, bob a plain socket. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {
	/** Long enough that the login answer shifts characters past the 25th by 6. */
	static final String PASSWORD = "a rather long secret";
	/**
	 * Both sign up and log in before alice does, so the server's accounts map, which keeps
	 * insertion order, holds bob, carol, alice; that order is what test03 sees in the home
	 * sections.
	 */
	static Peer bob, carol;

	@BeforeClass
	public static void start() throws Exception {
		// Phone.start launches the emulator and the server only once per JVM; later calls return
		// at once.
		Phone.start();
		// The Peer constructor returns only after the server's LOGIN_RESULT "1", so bob is online
		// before any test runs.
		bob = new Peer("bob", "pw");
		carol = new Peer("carol", "pw");
	}

	@Test
	public void test01SignUpSendsTheFieldsAndShowsTheAnswer() throws Exception {
		Phone.focus(5);
		Phone.game(Canvas.FIRE);
		assertEquals(6, MainCanvas.screen);
		// The right soft key leaves the sign-up screen without sending anything.
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(0, MainCanvas.screen);

		// Focus is still on row 5, the sign-up row, so FIRE opens screen 6 again.
		Phone.game(Canvas.FIRE);
		String[] fields = {"alice", PASSWORD, "555", "alice@example.org"};
		// Rows 0 to 3 of the sign-up screen are user, password, cell and e-mail; FIRE opens each
		// row's text box and type() presses its Ok.
		for (int i = 0; i < fields.length; i++) {
			Phone.focus(i);
			Phone.game(Canvas.FIRE);
			Phone.type(fields[i]);
		}
		Phone.focus(5);
		Phone.game(Canvas.FIRE);
		Phone.waitFor(() -> MainCanvas.errorMessage.startsWith("Account alice created"));
		assertEquals(0, MainCanvas.screen);
		// The server stores the password field as received, so this proves the password reached it
		// unchanged.
		assertEquals(PASSWORD, ChatServer.accounts.get("alice"));
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(0, MainCanvas.errorFlag);
	}

	@Test
	public void test02WrongPasswordShowsTheServersError() throws Exception {
		// The server answers the login with a challenge, and the answer built from "wrong" does
		// not match the stored password.
		signIn("alice", "wrong");
		Phone.waitFor(() -> MainCanvas.errorMessage.equals("Wrong password."));
		assertEquals(0, MainCanvas.screen);
		Phone.key(Phone.LEFT_SOFT);
		assertEquals(0, MainCanvas.errorFlag);
	}

	@Test
	public void test03SignInSavesSettingsAndOpensHome() throws Exception {
		signIn("alice", PASSWORD);
		// The announcement dialog carries the welcome text of the HOME packet.
		Phone.waitFor(() -> MainCanvas.screen == 1 && MainCanvas.errorTitle.equals("Announcement"));
		assertTrue(MainCanvas.errorMessage.startsWith("Welcome alice!"));
		// This is the HOME packet's first field as sent: "code;Contacts;" and then every other
		// account in creation order.
		assertEquals("code;Contacts;bob;carol;", MainCanvas.homeSections);
		// The server lists 20 rooms, so waiting for 20 pieces waits for the ROOM_LIST that follows
		// the home packet.
		Phone.waitFor(() -> ChatRoomManager.splitString(MainCanvas.roomList, ';').length == 20);
		RecordStore store = RecordStore.openRecordStore("max99", false);
		assertEquals("alice", new String(store.getRecord(1)));
		// Record 1 keeps the user name; ScreensTest shows that record 2 gets the password once
		// "Remember password" is on.
		assertEquals("without \"Remember password\" no password is kept", 0, store.getRecordSize(2));
		store.closeRecordStore();
		Phone.key(Phone.LEFT_SOFT);
		assertEquals(0, MainCanvas.errorFlag);
	}

	@Test
	public void test04HomeSectionsCollapseAndScroll() throws Exception {
		Phone.focus(1);
		assertEquals("Extras", "gGroup", MainCanvas.actionTarget);  // the user's own section starts collapsed
		// FIRE on row 0 toggles the first section. Expanded, row 1 becomes its first entry;
		// collapsed, row 1 is gGroup again.
		Phone.focus(0);
		Phone.game(Canvas.FIRE);
		Phone.focus(1);
		assertEquals("cMyProfile>1", MainCanvas.actionTarget);
		Phone.focus(0);
		Phone.game(Canvas.FIRE);
		Phone.focus(1);
		assertEquals("gGroup", MainCanvas.actionTarget);
		// A third FIRE leaves the section expanded, because later row numbers, such as 8 for bob,
		// count it open.
		Phone.focus(0);
		Phone.game(Canvas.FIRE);
		Phone.focus(3);
		Phone.game(Canvas.FIRE);                  // expand Extras

		Phone.focus(8);                           // bob, under the server's Contacts
		assertEquals("bob>-1", MainCanvas.actionTarget);
		// Going down to row 8 scrolls the home screen below its top position of 42, and going back
		// to row 0 returns it there.
		assertTrue(max99.canv.scrollPositions[1] < 42);
		Phone.focus(0);
		assertEquals(42, max99.canv.scrollPositions[1]);
	}

	@Test
	public void test05TabsAndDynamic() throws Exception {
		Phone.game(Canvas.RIGHT);
		assertEquals(2, MainCanvas.screen);
		Phone.game(Canvas.RIGHT);
		assertEquals(3, MainCanvas.screen);
		int[] row = new int[1];
		// The sample point falls inside the third tab. For example, a 240-pixel-wide canvas gives
		// tab = 77 and x = 166.
		int tab = max99.canv.getWidth() / 3 - 3;
		Phone.paint().getRGB(row, 0, 1, 2 * tab + 12, 10, 1, 1);
		assertEquals("the Dynamic tab is active", 0xff8080, row[0] & 0xffffff);
		// With no chat tab open, RIGHT on screen 3 stays put. Below, three presses of LEFT stop at
		// screen 1 and go no lower.
		Phone.game(Canvas.RIGHT);                 // no chat tab yet
		assertEquals(3, MainCanvas.screen);
		Phone.game(Canvas.LEFT);
		Phone.game(Canvas.LEFT);
		Phone.game(Canvas.LEFT);
		assertEquals(1, MainCanvas.screen);
	}

	@Test
	public void test06ContactOpensOptionsAndPrivateChat() throws Exception {
		Phone.focus(8);
		// The right soft key on a contact opens its options page, screen 4, whose markup starts
		// with the contact's name; the right soft key again returns home.
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(4, MainCanvas.screen);
		assertTrue(MainCanvas.markupPage.startsWith("bob%"));
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(1, MainCanvas.screen);

		// FIRE on bob opens a private chat tab, type "p", which adds screen 5 to the left and
		// right cycle.
		Phone.game(Canvas.FIRE);
		assertEquals(5, MainCanvas.screen);
		assertEquals("bob", MainCanvas.currentRoomName);
		assertEquals("p", MainCanvas.roomTypes.elementAt(MainCanvas.selectedIndex));
		Phone.game(Canvas.LEFT);                  // the tabs reach the chat now
		assertEquals(3, MainCanvas.screen);
		Phone.game(Canvas.RIGHT);
		assertEquals(5, MainCanvas.screen);
	}

	@Test
	public void test07RoomsJoinAChatRoom() throws Exception {
		Phone.game(Canvas.LEFT);
		Phone.game(Canvas.LEFT);
		assertEquals(2, MainCanvas.screen);
		Phone.focus(1);
		assertEquals("Lobby>-2", MainCanvas.actionTarget);
		Phone.focus(0);
		// Collapsing the chat rooms moves the play-rooms header up to row 1. Expanding them again
		// puts it back at row 11, after row 0 and the 10 chat rooms.
		Phone.game(Canvas.FIRE);                  // collapse the chat rooms
		assertEquals(1, max99.canv.playRoomsToggleIndex);
		Phone.game(Canvas.FIRE);
		assertEquals(11, max99.canv.playRoomsToggleIndex);

		Phone.focus(max99.canv.joinIndex - 1);    // the room name
		Phone.game(Canvas.FIRE);
		// The text is stored trimmed, in slot 2 of textValues.
		Phone.type(" Night Owls ");
		assertEquals("Night Owls", MainCanvas.textValues[2]);
		// Create and Join act as a radio pair: selecting one clears the other.
		Phone.focus(max99.canv.createIndex);
		Phone.game(Canvas.FIRE);
		assertEquals(1, MainCanvas.createSelected);
		assertEquals(0, MainCanvas.joinSelected);
		Phone.focus(max99.canv.joinIndex);
		Phone.game(Canvas.FIRE);
		assertEquals(1, MainCanvas.joinSelected);
		assertEquals(0, MainCanvas.createSelected);

		bob.send(MessageEncoder.buildJoinRequest("Lobby"));
		// next() passes over bob's own join broadcast, which reaches him before JOINED.
		bob.next(ChatServer.JOINED);
		carol.send(MessageEncoder.buildJoinRequest("Lobby"));
		carol.next(ChatServer.JOINED);
		assertEquals("carol joined Lobby", bob.next(ChatServer.ROOM_MESSAGE).get(3));
		Phone.focus(1);
		int painted;
		// Each server session handles packets while holding this lock, so the join that alice
		// sends on FIRE waits until her paint has run and its count has been read.
		synchronized (ChatServer.accounts) {      // the server answers the join once FIRE's own paint is done
			max99.canv.keyPressed(max99.canv.getKeyCode(Canvas.FIRE));
			max99.canv.serviceRepaints();
			painted = MainCanvas.paintCount;
		}
		// Lobby becomes tab 1, after bob's private tab at index 0.
		Phone.waitFor(() -> MainCanvas.selectedIndex == 1);
		// With the private tab open, no key paints the Lobby tab; the count goes up as a paint starts, the name once it draws the tab.
		Phone.waitFor(() -> MainCanvas.paintCount > painted && "Lobby".equals(MainCanvas.currentRoomName));
		assertEquals(5, MainCanvas.screen);
		assertEquals("r", MainCanvas.roomTypes.elementAt(MainCanvas.selectedIndex));
		assertEquals("alice joined Lobby", bob.next(ChatServer.ROOM_MESSAGE).get(3));

		// The packet is injected straight into the client, with no server involved, to show that a
		// JOINED packet for an unknown room opens a tab.
		Phone.receive(ChatServer.JOINED, "Chess");   // a join answer for a room with no tab yet opens it
		Phone.paint();
		assertEquals("Chess", MainCanvas.currentRoomName);
		menu(3);                                  // Leave
		assertEquals("Lobby", MainCanvas.currentRoomName);
	}

	@Test
	public void test08RoomChatSendsToTheRoom() throws Exception {
		Vector names = (Vector) MainCanvas.messageNames.elementAt(MainCanvas.selectedIndex);
		int lines = names.size();
		// Only an empty message is checked here, and the message list must not grow.
		write("");                                // an empty message is not sent
		assertEquals(lines, names.size());
		// Back closes the text box before the next write.
		max99.canv.commandAction(max99.canv.backCommand, max99.curr);

		// Over 255 bytes, so the lengths take their high byte, and letters above 127 stay one byte each.
		String hello = "hello :) caf\u00e9 " + new String(new char[260]).replace('\0', 'x');
		write(hello);
		assertEquals("alice", names.lastElement());
		List<String> got = bob.next(ChatServer.ROOM_MESSAGE);
		assertEquals("alice", got.get(1));
		assertEquals("Lobby", got.get(2));
		assertEquals(hello, got.get(3));

		bob.send(MessageEncoder.buildRoomMessage("Lobby", "hi alice \u00fc " + hello));
		Phone.waitFor(() -> "bob".equals(names.lastElement()));
		assertEquals("hi alice \u00fc " + hello, ((Vector) MainCanvas.messageBodies.elementAt(MainCanvas.selectedIndex)).lastElement());
		// Two lines were added, alice's own and bob's; the server's broadcast includes alice, and
		// her copy added nothing.
		assertEquals(lines + 2, names.size());   // her own line came back from the server and was dropped
	}

	@Test
	public void test09PrivateChatBothWays() throws Exception {
		bob.send(MessageEncoder.buildPrivateMessage("psst", "alice"));
		// Tab 0 is bob's private chat, so his private message lands there even while Lobby is
		// shown.
		Vector bodies = (Vector) MainCanvas.messageBodies.elementAt(0);
		Phone.waitFor(() -> bodies.size() == 1);
		assertEquals("psst", bodies.lastElement());

		Phone.game(Canvas.LEFT);
		assertEquals("bob", MainCanvas.currentRoomName);
		write("hey bob");
		// The server forwards a private message as sender then text, and drops the recipient
		// field.
		List<String> got = bob.next(ChatServer.PRIVATE_MESSAGE);
		assertEquals("alice", got.get(1));
		assertEquals("hey bob", got.get(2));
	}

	@Test
	public void test10RoomMenuPrivateChatKickAndLeave() throws Exception {
		Phone.game(Canvas.RIGHT);
		assertEquals("Lobby", MainCanvas.currentRoomName);

		// Kick asks the server for the room's users and shows them as a markup page, in join
		// order.
		menu(2);                                  // Kick
		Phone.waitFor(() -> MainCanvas.screen == 4);
		Phone.paint();
		assertTrue(MainCanvas.markupPage.contains("%Kick;bob;carol;alice;%"));
		Phone.focus(0);
		Phone.key(Phone.LEFT_SOFT);
		// The left soft key on row 0 kicks the first listed user, bob; the server alerts him and
		// removes him from the room.
		assertEquals("You were removed from Lobby by alice.", bob.next(ChatServer.ALERT).get(3));
		assertFalse(ChatServer.members("Lobby").contains("bob"));

		menu(1);                                  // Private chat
		Phone.waitFor(() -> MainCanvas.screen == 4);
		Phone.paint();
		// bob is already gone from the list, so row 0 is now carol, and her chat opens as a new
		// tab at index 2.
		assertTrue(MainCanvas.markupPage.contains("%Private Chat;carol;alice;%"));
		Phone.focus(0);
		Phone.key(Phone.LEFT_SOFT);
		assertEquals(5, MainCanvas.screen);
		assertEquals("carol", MainCanvas.currentRoomName);
		assertEquals(2, MainCanvas.selectedIndex);

		Phone.game(Canvas.LEFT);
		assertEquals("Lobby", MainCanvas.currentRoomName);
		// Leave removes the tab at once; the server drops alice when her leave request arrives,
		// hence the wait.
		menu(3);                                  // Leave
		assertFalse(MainCanvas.roomNames.contains("Lobby"));
		Phone.waitFor(() -> !ChatServer.members("Lobby").contains("alice"));
	}

	@Test
	public void test11PrivateMenuClosesTheChat() throws Exception {
		// The paint sets currentRoomName to the tab shown, which is carol's chat.
		Phone.paint();
		String name = MainCanvas.currentRoomName;
		menu(4);                                  // Close Chat
		assertEquals(1, MainCanvas.roomNames.size());
		assertFalse(MainCanvas.roomNames.contains(name));
	}

	@Test
	public void test12HomeMenuExitReturnsToLogin() throws Exception {
		// Moves left at most five times, stopping at the home screen.
		for (int i = 0; i < 5 && MainCanvas.screen != 1; i++) {
			Phone.game(Canvas.LEFT);
		}
		Phone.focus(8);                           // after the room menu's user list, bob's options page
		Phone.key(Phone.RIGHT_SOFT);
		Phone.focus(0);
		Phone.key(Phone.LEFT_SOFT);               // Chat: no tab of its own
		assertEquals(1, MainCanvas.screen);
		assertEquals(1, MainCanvas.roomNames.size());

		Phone.key(Phone.LEFT_SOFT);
		// Four presses of DOWN in the home menu reach its exit entry.
		for (int i = 0; i < 4; i++) {
			Phone.game(Canvas.DOWN);
		}
		assertEquals("mnuExit>1", MainCanvas.actionTarget);
		Phone.key(Phone.LEFT_SOFT);
		assertEquals(0, MainCanvas.screen);
		// Exit returns to login and closes the connection, so the server drops alice and the
		// client's reading thread stops.
		Phone.waitFor(() -> !ChatServer.online.containsKey("alice"));
		Phone.waitFor(() -> !CommandHandler.connection.isAlive());  // its reading thread ends with its alert
		Phone.key(Phone.LEFT_SOFT);
		assertEquals(0, MainCanvas.errorFlag);
	}

	@Test
	public void test13ServerClosingTheConnectionEndsTheSession() throws Exception {
		signIn("alice", PASSWORD);
		Phone.waitFor(() -> MainCanvas.screen == 1 && MainCanvas.errorTitle.equals("Announcement"));
		Phone.key(Phone.LEFT_SOFT);
		// Closing alice's socket from the server side ends the client's read, and the client shows
		// the disconnect message on the login screen.
		ChatServer.online.get("alice").socket.close();
		Phone.waitFor(() -> !CommandHandler.connection.isAlive());
		assertEquals("Disconnected! Connection closed", MainCanvas.errorMessage);
		assertEquals(0, MainCanvas.screen);
	}

	/**
	 * Login rows: 0 user, 1 password, 4 sign in. Rows 2 and 3, the check rows, are left as they
	 * are.
	 */
	private static void signIn(String user, String password) {
		Phone.focus(0);
		Phone.game(Canvas.FIRE);
		Phone.type(user);
		Phone.focus(1);
		Phone.game(Canvas.FIRE);
		Phone.type(password);
		Phone.focus(4);
		Phone.game(Canvas.FIRE);
	}

	/** Picks the entry at the given depth of the chat tab's menu (left soft key). */
	private static void menu(int depth) {
		Phone.key(Phone.LEFT_SOFT);
		for (int i = 0; i < depth; i++) {
			Phone.game(Canvas.DOWN);
		}
		Phone.key(Phone.LEFT_SOFT);
	}

	/** Opens the chat's text box (right soft key), types the text and presses Send. */
	private static void write(String text) {
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(max99.canv.chatInput, max99.curr);
		max99.canv.chatInput.setString(text);
		max99.canv.commandAction(max99.canv.sendCommand, max99.curr);
		Phone.paint();
	}

	/** A second user on a plain socket, speaking the packet format. */
	static final class Peer {
		final Socket socket;
		final LinkedBlockingQueue<List<String>> received = new LinkedBlockingQueue<List<String>>();

		/**
		 * Signs up, then logs in with the challenge-and-answer exchange, all on the socket's own
		 * packets.
		 */
		Peer(String user, String password) throws Exception {
			socket = new Socket("127.0.0.1", Phone.port);
			final DataInputStream in = new DataInputStream(socket.getInputStream());
			Thread reader = new Thread() {
				public void run() {
					try {
						while (true) {
							received.add(ChatServer.read(in));
						}
					} catch (IOException e) {
						// closed
					}
				}
			};
			reader.setDaemon(true);
			reader.start();
			// The sign-up ALERT is consumed whatever it says, so next() does not have to pass over
			// it later.
			send(MessageEncoder.buildSignUpRequest(user, password, "", "", ""));
			next(ChatServer.ALERT);
			send(MessageEncoder.buildLogin(user));
			List<String> challenge = next(ChatServer.CHALLENGE);
			// Each character of the challenge plus the password is shifted by key + i, for i below
			// 25. For example, an 8-letter challenge with "pw" is 10 characters, so character 3
			// moves by key + 3.
			send(MessageEncoder.buildLoginAnswer(user, ChatServer.answer(challenge.get(1) + password, Integer.parseInt(challenge.get(3)))));
			assertEquals("1", next(ChatServer.LOGIN_RESULT).get(1));
		}

		void send(String packet) throws IOException {
			// ISO-8859-1 turns each character into one byte, the way ChatServer.read decodes it.
			socket.getOutputStream().write(packet.getBytes(StandardCharsets.ISO_8859_1));
		}

		/** The next packet of the given type; packets of other types before it are passed over. */
		List<String> next(int type) throws InterruptedException {
			while (true) {
				// A null after 10 seconds fails the test with the type that was awaited.
				List<String> packet = received.poll(10, TimeUnit.SECONDS);
				assertTrue("no packet " + type, packet != null);
				if (packet.get(0).equals("" + type)) {
					return packet;
				}
			}
		}
	}
}
