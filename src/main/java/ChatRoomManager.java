import java.util.Vector;

/** This class is used mainly for the chat functionality of the application.
* It keeps the rooms and their messages and handles the packets received from the server.
* All methods of this class are static. */

public final class ChatRoomManager {

	/** This method splits strings across a certain character, removing the separator (del).
	  * Every segment must be terminated by the separator.
	  * For example, "str1,str2,str3," would be split into three strings: "str1", "str2", and "str3".
	  * @param inString - the original string to be split into an array of segments
	  * @param del - the delimiter character used for splitting the input string
	  * @return the array of strings representing consecutive segments of the given string */
	public static String[] splitString(String inString, char del){
		int loopCont = 0;

		for (int i = 0; i < inString.length(); i++){
			if (inString.charAt(i) == del)
				loopCont ++;
		}

		String outString[] = new String[loopCont];

		for (int i = 0; i < loopCont; i++){
			outString[i] = "";
		}

		int j = 0; // Index of the segment being filled
		for (int i = 0; i < inString.length(); i++){
			if (inString.charAt(i) == del)
				j ++;
			else
				outString[j] = outString[j] + inString.charAt(i);
		}

		return outString;
	}

	/** Removes the current selected room. */
	public static void removeCurrentRoom() {
		MainCanvas.roomTypes.removeElementAt(MainCanvas.selectedIndex);
		MainCanvas.roomNames.removeElementAt(MainCanvas.selectedIndex);
		MainCanvas.messageNames.removeElementAt(MainCanvas.selectedIndex);
		MainCanvas.messageBodies.removeElementAt(MainCanvas.selectedIndex);
		MainCanvas.roomUnread.removeElementAt(MainCanvas.selectedIndex);

		if (MainCanvas.roomNames.size() == 0){
			MainCanvas.selectedIndex = 0;
			MainCanvas.screen = 1;
			MainCanvas.scrollDirection = 0;
			MainCanvas.chatPanelMode = 0;
		}
		else if (MainCanvas.roomNames.size() == 1){

			MainCanvas.selectedIndex = 0;
			MainCanvas.scrollDirection = 0;
			MainCanvas.chatPanelMode = 0;
		}
		else if (MainCanvas.selectedIndex == (MainCanvas.roomNames.size())){
			MainCanvas.selectedIndex --;
		}
		else if (MainCanvas.roomNames.size() > 1 & MainCanvas.selectedIndex != 0){
			if (MainCanvas.scrollDirection == 0)
				MainCanvas.selectedIndex --;
		}

		MainCanvas.paneTops[MainCanvas.selectedIndex] = 40;
		MainCanvas.scrollOffsets[MainCanvas.selectedIndex] = 0;
	}

	/** Selects the next or previous room tab on the chat panel.*/
	
	public static void selectRoomTab(int type) {
		if (MainCanvas.roomNames.size() == 0){
			MainCanvas.scrollDirection = 0;
			MainCanvas.chatPanelMode = 0;
		}
		else{
			if (MainCanvas.roomNames.size() > 0){
				if (type == 0){
					MainCanvas.scrollDirection = 0;

					MainCanvas.selectedIndex = 0;

					MainCanvas.screen = 5;
				}
				else if (type == -1){
					MainCanvas.scrollDirection = 1;
					MainCanvas.selectedIndex += MainCanvas.roomNames.size();
				}
				else{
					MainCanvas.scrollDirection = 1;
					MainCanvas.selectedIndex = type;

					MainCanvas.screen = 5;
				}
			}
		}
	}

	/** Helper method to display system alerts. */
	
	private static void showAlert(String errorTitle, String errorMessage, String leftKeyLabel, String rightKeyLabel, int showProgress){
		MainCanvas.errorFlag = 1;
		MainCanvas.errorTitle = errorTitle;
		MainCanvas.errorMessage = errorMessage;
		MainCanvas.showProgress = showProgress;
		MainCanvas.leftKeyLabel = leftKeyLabel;
		MainCanvas.rightKeyLabel = rightKeyLabel;
		max99.canv.repaint();
	}

	/** This method attempts to find a string value inside the given list, at a position whose room type is the given kind.
	 * @param anObject - the string value sought in the list
	 * @param ar - the list to be searched
	 * @param type - the kind of room sought: 1 a room ("r"), 0 a private chat ("p").
	 * @return the corresponding position/index of the element in the list. If no such value is found in the list, -1 is returned. */
	
	private static int indexOfEntry(String anObject, Vector ar, int type){
		int pos = 0;

		for (pos = 0; pos < ar.size(); pos++){
			if (type == 1){
				if (("" + ar.elementAt(pos)).compareTo(anObject) == 0 & ("" + MainCanvas.roomTypes.elementAt(pos)).compareTo("r") == 0){
					return pos;
				}
			}

			if (type == 0){
				if (("" + ar.elementAt(pos)).compareTo(anObject) == 0 & ("" + MainCanvas.roomTypes.elementAt(pos)).compareTo("p") == 0){
					return pos;
				}
			}
		}
		return -1;
	}

	/** This method tries to find a corresponding room (by room name).
	 * If the room is not found, a new empty room is created.
	 * @param name - the room name used for searching for the room
	 * @param code - the kind of room (1 or 0)
	 * @return the index of the room */
	 
	public static int findOrAddRoom(String name, int code){
		int pos = indexOfEntry(name, MainCanvas.roomNames, code);

		if (pos == -1){
			if (code == 1){
				MainCanvas.roomTypes.addElement("r");
			}
			else if (code == 0){
				MainCanvas.roomTypes.addElement("p");
			}
			
			MainCanvas.messageNames.addElement(new Vector());
			MainCanvas.messageBodies.addElement(new Vector());

			MainCanvas.roomNames.addElement(name);
			MainCanvas.roomUnread.addElement("0");

			pos = MainCanvas.roomNames.size() - 1;

			MainCanvas.paneTops[pos] = 40;
			MainCanvas.scrollOffsets[pos] = 0;

			MainCanvas.screen = 5;
		}

		if (MainCanvas.roomNames.size() > 1) {
			MainCanvas.chatPanelMode = 1;
		}

		return pos;
	}
	
	/** Removes the ten oldest messages of the given room (used when the list of messages reaches the limit).
	 * @param roomIndex - the room index in which the messages must be cleared. */
	 
	private static void clearRoomMessages(int roomIndex){
		for (int i = 0; i < 10; i++){
		((Vector) MainCanvas.messageNames.elementAt(roomIndex)).removeElementAt(0);
		((Vector) MainCanvas.messageBodies.elementAt(roomIndex)).removeElementAt(0);
		}
		
		MainCanvas.scrollOffsets[roomIndex] = 0;
		MainCanvas.paneTops[roomIndex] = 40;
	}

	/** Adds a new message in the list of the given room.
	 * @param messageSender - the name of the user that sent the current message
	 * @param messageBody - the text of the message sent
	 * @param roomIndex - the room representing the chat window in which this message was sent. */
	 
	public static void addRoomMessage(String messageSender, String messageBody, int roomIndex) {
		int size = ((Vector) MainCanvas.messageNames.elementAt(roomIndex)).size();
		
		((Vector) MainCanvas.messageNames.elementAt(roomIndex)).addElement(messageSender);
		((Vector) MainCanvas.messageBodies.elementAt(roomIndex)).addElement(messageBody);
		
		MainCanvas.scrollOffsets[roomIndex] = 0;
		
		if (size == 45)
			clearRoomMessages(roomIndex);

		if (roomIndex == MainCanvas.selectedIndex)
			max99.canv.repaint();
	}

	/** This method finds the position of the first occurence of the searchText inside
	 * the given text.
	 * @param text - the text to be searched for the first occurence of searchText
	 * @param searchText - the text to be searched
	 * @return the first index where searchText has been encountered in the text. */
	 
	private static int indexOfText(String text, String searchText) {
		return text.indexOf(searchText);
	}

	/** Gets one of the arguments of the given message. The arguments of the message
	 * are preceded by a tag and their length.
	 * @param message - the message (string) from which the arg has to be cut
	 * @param argCode - the integer code of the argument to be returned, starting from 1
	 * @return the argument string at the given index (argCode)
	 */
	private static String extractField(String message, int argCode){
		String goodMessage = message.substring(4);
		StringBuffer stringBuffer = MessageEncoder.appendTagChar((char)argCode, new StringBuffer());
		int start = indexOfText(goodMessage, new String(stringBuffer));

		String arg = goodMessage.substring(start+6, start+6+(goodMessage.charAt(start+4)*256+goodMessage.charAt(start+5)));

		return arg;
	}
	
	private static String decodeText(String a, int key){
		String out = "", cont = "";
		char c;
		int j = 0;
		
		for (int i = 0; i < a.length(); i ++){
			if (i < 25) // The first 25 characters are shifted by their position, the rest by 6
				j = i;
			else
				j = 6;
			
			cont = "";
			c = a.charAt(i);
			cont = cont + (c + key + j);
			out = out + (char)Integer.parseInt(cont);
		}
		
		return out;
	}

	/** The start of a packet from the server of the given kind: the header byte 153 and the type code.
	 * @param kind - the index of the type code in MessageEncoder.serverCodes
	 * @return the two characters */

	private static String marker(int kind) {
		return "" + (char)153 + (char)MessageEncoder.serverCodes[kind];
	}

	/** Handles a packet sent by the server.
	 * This method will extract the type of message and its embedded data/information.
	 * @param message - the entire packet received from the server */

	public static void handleServerMessage(String message){
		int pos = 0, encodeKey = 0;
		String title = "", text = "", announcement = "";
		String a = "", b = "", data = "", prefix = "";
		
		if (pos == indexOfText(message, marker(0))) {
			String code = extractField(message, 1);
			title = extractField(message, 2);
			text = extractField(message, 3);
			Integer.parseInt(code); // Fails if the first field is not numeric
			showAlert(title,
					  text, "", "Continue", 0);
		} else if (pos == indexOfText(message, marker(1))) {
			a = extractField(message, 1);
			prefix = MainCanvas.textValues[1];
			a += prefix;
			data = extractField(message, 2);
			encodeKey = Integer.parseInt(extractField(message, 3));
			b = decodeText(a, encodeKey);
			CommandHandler.connection.send(MessageEncoder.buildLoginAnswer(MainCanvas.textValues[0], b));
		} else if (pos == indexOfText(message, marker(2))) {
			title = extractField(message, 1);

			if (title.compareTo("1") == 0){
				showAlert("Login",
						  "Downloading contacts...", "", "Back", 1);
				CommandHandler.connection.send(MessageEncoder.buildContactsRequest("dddd"));
			}
		} else if (pos == indexOfText(message, marker(3))) {
			MainCanvas.homeSections = extractField(message,1);
			announcement = extractField(message,2);

			CommandHandler.connection.send(MessageEncoder.buildRoomListRequest());
			MainCanvas.screen = 1;
			showAlert("Announcement",
					  announcement, "Continue", "", 0);
		} else if (pos == indexOfText(message, marker(4))) {
			MainCanvas.roomList = extractField(message,1);
		} else if (pos == indexOfText(message, marker(5))) {
			title = extractField(message,1);

			selectRoomTab(findOrAddRoom(title, 1));
			max99.canv.repaint();
		} else if (pos == indexOfText(message, marker(6))) {
			a = extractField(message, 1);
			b = extractField(message, 3);
			data = extractField(message, 2);

			if (MainCanvas.textValues[0].toLowerCase().compareTo(a) != 0){
				addRoomMessage(a, b, findOrAddRoom(data, 1));
			}
		} else if (pos == indexOfText(message, marker(7))) {
			title = extractField(message, 1);
			
			if (title.compareTo("1") == 0) {
				max99.canv.repaint();
			}
		} else if (pos == indexOfText(message, marker(8))) {
			data = extractField(message, 2);
			System.out.println(data);
			title = extractField(message,1);
			String[] users = splitString(data, ',');
    		String types = "", labels = "", actions = "";
    		for (int i = 0; i < users.length; i++){
    			types = types + "contact_1" + ";";
    			labels = labels + users[i] + ";";
    			actions = actions + users[i] + ">" + 4 + ";";
    		}
    		MainCanvas.returnScreen = MainCanvas.screen;
    		MainCanvas.screen = 4; // Go to select menu
    		if (MainCanvas.userListAction == 0){
    			MainCanvas.markupPage = "User List" + '%' + "textOnly;" + types + '%' + "Private Chat;" + labels + '%' + "0;" + actions + '%' + "Back;Select;" + '%';
    		}
    		else if (MainCanvas.userListAction == 1){
    			MainCanvas.markupPage = "User List" + '%' + "textOnly;" + types + '%' + "Kick;" + labels + '%' + "0;" + actions + '%' + "Back;Select;" + '%';
    		}
			max99.canv.repaint();
		} else if (pos == indexOfText(message, marker(9))) {
			a = extractField(message, 1);
			b = extractField(message, 2);
			if (MainCanvas.textValues[0].toLowerCase().compareTo(a) != 0){
				addRoomMessage(a, b, findOrAddRoom(a, 0));
			}
		} else {
			title = extractField(message,1);
			showAlert(title,
					  message, "", "Continue", 0);
		}
	}
}
