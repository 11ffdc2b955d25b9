/* Stand-in for the max99 chat server, which cannot be had here. It is written from what the client
 * sends (MessageEncoder) and reads (ChatRoomManager.handleServerMessage), and keeps its accounts, rooms
 * and users in memory. Start it with: java stubs/ChatServer.java [port], port 20999 by default.
 *
 * A packet: header 153, type, 0, 1, total length high and low; then each field: 0, 0, tag, 0, length
 * high and low, text. Bytes are read and written as ISO-8859-1. */

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public final class ChatServer {

	/** Packet types the client reads, in the order of ChatRoomManager's branches (MessageEncoder.serverCodes). */
	static final int ALERT = 240, CHALLENGE = 241, LOGIN_RESULT = 242, HOME = 243, ROOM_LIST = 244,
			JOINED = 245, ROOM_MESSAGE = 246, ACK = 247, USER_LIST = 248, PRIVATE_MESSAGE = 249;

	/** The server's rooms: 0-9 chat rooms, 10-14 play rooms, 15-19 saved rooms. */
	static final String[] ROOMS = {"Lobby", "Music", "Movies", "Sports", "Games", "Travel", "Books", "Tech",
			"Friends", "Night Owls", "Chess", "Quiz", "Cards", "Trivia", "Word Play", "Saved 1", "Saved 2",
			"Saved 3", "Saved 4", "Saved 5"};

	static final Map<String, String> accounts = new LinkedHashMap<String, String>(); // user -> password
	static final Map<String, Session> online = new HashMap<String, Session>();
	static final Map<String, Set<String>> members = new HashMap<String, Set<String>>(); // room -> users
	static final Random random = new Random();

	public static void main(String[] args) throws Exception {
		System.out.println("Chat server stand-in listening on port " + start(args.length > 0 ? Integer.parseInt(args[0]) : 20999));
		Thread.currentThread().join();
	}

	/** Listens on this machine's loopback address; port 0 takes a free one.
	 * @return the port it listens on */
	static int start(int port) throws IOException {
		final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread() {
			public void run() {
				try {
					while (true) {
						new Session(server.accept()).start();
					}
				} catch (IOException e) {
					System.err.println("Chat server stopped: " + e);
				}
			}
		};
		accept.setDaemon(true);
		accept.start();
		return server.getLocalPort();
	}

	/** Builds a packet of the given type from its fields (tags 1, 2, ...). */
	static byte[] packet(int type, String... fields) {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			int n = fields[i].length();
			body.append((char) 0).append((char) 0).append((char) (i + 1)).append((char) 0)
					.append((char) (n / 256)).append((char) (n % 256)).append(fields[i]);
		}
		int total = body.length() + 6;
		String header = "" + (char) 153 + (char) type + (char) 0 + (char) 1 + (char) (total / 256) + (char) (total % 256);
		return (header + body).getBytes(StandardCharsets.ISO_8859_1);
	}

	/** Reads one packet.
	 * @return its type code, then its fields in order */
	static List<String> read(DataInputStream in) throws IOException {
		byte[] header = new byte[6];
		in.readFully(header);
		byte[] body = new byte[(header[4] & 255) * 256 + (header[5] & 255) - 6];
		in.readFully(body);
		List<String> out = new ArrayList<String>();
		out.add("" + (header[1] & 255));
		for (int pos = 0; pos + 6 <= body.length; ) {
			int n = (body[pos + 4] & 255) * 256 + (body[pos + 5] & 255);
			out.add(new String(body, pos + 6, n, StandardCharsets.ISO_8859_1));
			pos += 6 + n;
		}
		return out;
	}

	/** The login answer the client computes from the challenge and the password (ChatRoomManager.decodeText). */
	static String answer(String text, int key) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			out.append((char) (text.charAt(i) + key + (i < 25 ? i : 6)));
		}
		return out.toString();
	}

	static Set<String> members(String room) {
		Set<String> set = members.get(room);
		if (set == null) {
			set = new LinkedHashSet<String>();
			members.put(room, set);
		}
		return set;
	}

	/** One client connection. */
	static final class Session extends Thread {
		final Socket socket;
		OutputStream out;
		String user;               // set once logged in
		String pendingUser, challenge;
		int key;

		Session(Socket socket) {
			this.socket = socket;
			setDaemon(true);
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				out = socket.getOutputStream();
				while (true) {
					List<String> p = read(in);
					synchronized (accounts) {
						handle(Integer.parseInt(p.get(0)), p);
					}
				}
			} catch (IOException e) {
				// the client went away
			} finally {
				synchronized (accounts) {
					if (user != null && online.get(user) == this) {
						online.remove(user);
					}
					for (Set<String> set : members.values()) {
						set.remove(user);
					}
				}
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}

		synchronized void send(byte[] packet) {
			try {
				out.write(packet);
				out.flush();
			} catch (IOException e) {
				// its own thread ends the session
			}
		}

		void alert(String title, String text) {
			send(packet(ALERT, "0", title, text));
		}

		void handle(int type, List<String> f) {
			if (type == 12) {                     // sign up: user, password, cell, email, code
				String name = f.get(1).trim().toLowerCase();
				if (name.length() == 0) {
					alert("Sign up", "Please enter a user name.");
				} else if (accounts.containsKey(name)) {
					alert("Sign up", "The user name " + name + " is taken.");
				} else {
					accounts.put(name, f.get(2));
					alert("Sign up", "Account " + name + " created. You can sign in now.");
				}
			} else if (type == 10) {              // login: user
				pendingUser = f.get(1).trim().toLowerCase();
				String password = accounts.containsKey(pendingUser) ? accounts.get(pendingUser) : "";
				challenge = "";
				for (int i = 0; i < 8; i++) {
					challenge += (char) ('a' + random.nextInt(26));
				}
				// Every answer character must stay below 256: the key leaves room for the highest one.
				int highest = 0;
				for (char c : (challenge + password).toCharArray()) {
					highest = Math.max(highest, c);
				}
				key = 1 + random.nextInt(Math.max(1, 255 - 24 - highest));
				send(packet(CHALLENGE, challenge, "max99", "" + key));
			} else if (type == 11) {              // login answer: user, answer
				String name = f.get(1).trim().toLowerCase();
				if (!accounts.containsKey(name) || !name.equals(pendingUser)) {
					alert("Login", "Unknown user " + name + ".");
				} else if (!f.get(2).equals(answer(challenge + accounts.get(name), key))) {
					alert("Login", "Wrong password.");
				} else {
					user = name;
					online.put(user, this);
					send(packet(LOGIN_RESULT, "1"));
				}
			} else if (user == null) {
				alert("Error", "Please sign in first.");
			} else if (type == 51) {              // home
				StringBuilder sections = new StringBuilder("code;Contacts;");
				for (String name : accounts.keySet()) {
					if (!name.equals(user)) {
						sections.append(name).append(';');
					}
				}
				send(packet(HOME, sections.toString(), "Welcome " + user + "! " + online.size() + " user(s) online, "
						+ accounts.size() + " account(s), " + ROOMS.length + " rooms."));
			} else if (type == 102) {             // room list
				StringBuilder list = new StringBuilder();
				for (String room : ROOMS) {
					list.append(room).append(';');
				}
				send(packet(ROOM_LIST, list.toString()));
			} else if (type == 103) {             // join: room
				String room = f.get(1);
				members(room).add(user);
				// The room message opens the joiner's tab before "joined" selects it.
				broadcast(room, packet(ROOM_MESSAGE, room, room, user + " joined " + room));
				send(packet(JOINED, room));
			} else if (type == 104) {             // leave: room
				members(f.get(1)).remove(user);
				send(packet(ACK, "1"));
			} else if (type == 105) {             // kick: room, user
				String room = f.get(1), name = f.get(2).toLowerCase();
				if (members(room).remove(name) && online.containsKey(name)) {
					online.get(name).alert("Kicked", "You were removed from " + room + " by " + user + ".");
				}
			} else if (type == 106) {             // user list: room
				StringBuilder list = new StringBuilder();
				for (String name : members(f.get(1))) {
					list.append(name).append(',');
				}
				send(packet(USER_LIST, f.get(1), list.toString()));
			} else if (type == 107) {             // room message: room, text
				if (members(f.get(1)).contains(user)) {
					broadcast(f.get(1), packet(ROOM_MESSAGE, user, f.get(1), f.get(2)));
				}
			} else if (type == 190) {             // private message: text, user
				Session to = online.get(f.get(2).toLowerCase());
				if (to == null) {
					alert("Private chat", f.get(2) + " is not online.");
				} else {
					to.send(packet(PRIVATE_MESSAGE, user, f.get(1)));
				}
			} else {
				alert("Error", "Unknown request " + type + ".");
			}
		}

		void broadcast(String room, byte[] packet) {
			for (String name : members(room)) {
				if (online.containsKey(name)) {
					online.get(name).send(packet);
				}
			}
		}
	}
}
