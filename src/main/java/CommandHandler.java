/** This class contains the main functions implementing the communication and interface logic of the application. */

public final class CommandHandler {
    /** The server connection used for the current account to communicate with the server. */
	public static ServerConnection connection = new ServerConnection();

	/** Helper method to display system alerts.
	 * @param errorTitle - the title of the error alert.
	 * @param errorMessage - the message of the error alert.
	 * @param leftKeyLabel - the label of the left softkey.
	 * @param rightKeyLabel - the label of the right softkey.
	 * @param showProgress - 1 while a connection request is in progress (enables the progress indicator), otherwise 0. */
	 
	private static void showAlert(String errorTitle, String errorMessage, String leftKeyLabel, String rightKeyLabel, int showProgress){
		MainCanvas.errorFlag = 1;
		MainCanvas.errorTitle = errorTitle;
		MainCanvas.errorMessage = errorMessage;
		MainCanvas.showProgress = showProgress;
		MainCanvas.leftKeyLabel = leftKeyLabel;
		MainCanvas.rightKeyLabel = rightKeyLabel;
		max99.canv.repaint();
	}


	/** Handles a command.
	 * @param command - the command to be handled. */

	public static void handleCommand(String command) {
		if (MainCanvas.screen == 0 & command.compareTo("gGroup") != 0) { // Login screen commands

			if (command.compareTo("btnSignIn>0") == 0) {
				MainCanvas.resetChat();
				// Write the user information in the database
				MainCanvas.settings.open();
				MainCanvas.settings.setRecord(MainCanvas.textValues[0], 1); // The user's login name
				MainCanvas.settings.setRecord(MainCanvas.rememberPassword == 1 ? MainCanvas.textValues[1] : "", 2); // The user's password, kept only when "Remember password" is on
				MainCanvas.settings.setRecord("" + MainCanvas.rememberPassword, 3); // The "Remember password" flag
			    MainCanvas.settings.setRecord("" + MainCanvas.invisibleMode, 4); // The "Make me invisible" flag
				MainCanvas.settings.close();

				try {
					connection.mode = 1;
					connection.start();
				}
				catch (Exception e) {
					try {
						connection = new ServerConnection();
						connection.mode = 1;
						connection.start();
					}
					catch (Exception err) {
						 showAlert("Error",
                                   err.getMessage(), "Back", "", 0);
					}
				}
			} 

			else if (command.compareTo("btnSignUp>0") == 0) {
				MainCanvas.screen = 6; // Open the register screen for signing up
			}

			else if (command.compareTo("btnSettings>0") == 0){}

			else if (command.compareTo("") == 0){}

			else if (command.compareTo("") == 0){}
		}

		// Menu screen commands
		
		else if (MainCanvas.screen == 1 & command.compareTo("gGroup") != 0) {

			if (command.compareTo("cMyProfile>1") == 0){}

			else if (command.compareTo("cMyAccount>1") == 0){}

			else if (command.compareTo("cEmails>1") == 0){}

			else if (command.compareTo("cVoiceMessages>1") == 0){}

			else if (command.compareTo("cOfflineMessages>1") == 0){}

			else if (command.compareTo("mnuSettings>1") == 0){}

			else if (command.compareTo("mnuExit>1") == 0){
				connection.disconnect();
			}

			else if (command.compareTo("mnuSendSms>1") == 0){}
			else if (command.compareTo("mnuNothing>1") == 0){}
			
			else{ // Contact actions
				int pos = command.indexOf(">");
				int roomIndex = 0;
				
				String name = command.substring(0, pos);
    			int key = -1;
    			
    			String key2 = command.substring(pos + 1);

    			if (key2.compareTo(key + "") == 0) { // key = -1
    				if (MainCanvas.menuState == 0){
        				MainCanvas.userListAction = -1; // The options page picks no user for a private chat or a kick
        				MainCanvas.returnScreen = MainCanvas.screen;
        				MainCanvas.screen = 4; // Go to select menu
        				MainCanvas.markupPage = name + '%' + "textOnly;contact_1;contact_1;contact_1;contact_1;contact_1;contact_1;contact_1;contact_1;" + '%' + "Please select an option;Chat;Check Profile;Send Sms;Send Voice Message;Send Email;Block;Delete;Set Online Alert;" + '%' + "0;cChat>4;cCheckProfile>4;cSendSms>4;cSendVoiceMessage>4;cSendEmail>4;cBlock>4;cDelete>4;cSetOnlineAlert>4;" + '%' + "Back;Select;" + '%';
    				}
    				else if((MainCanvas.menuState == 1)){
    					roomIndex = ChatRoomManager.findOrAddRoom(name, 0);
    					MainCanvas.screen = 5;
    					ChatRoomManager.selectRoomTab(roomIndex);
    				}
    			}
			}
		}

		// Screen 2 commands

		else if (MainCanvas.screen == 2 & command.compareTo("gGroup") != 0) {
			int pos = command.indexOf(">");
    		String name = command.substring(0, pos);
    		String key = command.substring(pos + 1);
    		
    		if (key.compareTo("-2") == 0) {
    			connection.send(MessageEncoder.buildJoinRequest(name));
    		}
    		
    		else if (key.compareTo("-3") == 0) {
			}

			if (command.compareTo("btnRoomOk>2") == 0){
			}
		}

		// Select menu commands

		else if (MainCanvas.screen == 4) {
			System.out.println("kick111"); 
			if (MainCanvas.userListAction == 1){
				int pos = command.indexOf(">");	
	    		String name = command.substring(0, pos);
	    		
				connection.send(MessageEncoder.buildKickRequest(MainCanvas.roomNames.elementAt(MainCanvas.selectedIndex) + "", name));
			}
			else if (MainCanvas.userListAction == 0){
				int pos = command.indexOf(">");	
	    		String name = command.substring(0, pos);
	    		int roomIndex = ChatRoomManager.findOrAddRoom(name, 0);
				MainCanvas.screen = 5;
				ChatRoomManager.selectRoomTab(roomIndex);
			}
			
			if (command.compareTo("cChat>4") == 0){ 

			}

			else if (command.compareTo("cCheckProfile>4") == 0){

			}

			else if (command.compareTo("cSendSms>4") == 0){

			}

			else if (command.compareTo("cSendVoiceMessage>4") == 0){

			}

			else if (command.compareTo("cSendEmail>4") == 0){

			}

			else if (command.compareTo("cBlock>4") == 0){

			}

			else if (command.compareTo("cDelete>4") == 0){

			}

			else if (command.compareTo("cSetOnlineAlert>4") == 0){

			}
		}

		// Chat Screen Command

		else if (MainCanvas.screen == 5) {
			
			if (command.compareTo("mnuKick>5") == 0){
				MainCanvas.userListAction = 1;
				connection.send(MessageEncoder.buildUserListRequest(MainCanvas.currentRoomName));
			}
			
			else if (command.compareTo("mnuLeave>5") == 0){
				connection.send(MessageEncoder.buildLeaveRequest(MainCanvas.currentRoomName));
	    		ChatRoomManager.removeCurrentRoom();
			}

			else if (command.compareTo("mnuPrivateChat>5") == 0){
				MainCanvas.userListAction = 0;
				connection.send(MessageEncoder.buildUserListRequest(MainCanvas.currentRoomName));
			}
			
			else if (command.compareTo("mnuNothing>5") == 0){}
			
			else if (command.compareTo("mnuCloseChat>5") == 0){
				ChatRoomManager.removeCurrentRoom();
			}
		}

		// Registration screen: connect and send the registration data

		else if (MainCanvas.screen == 6){ 
			try {
				connection.mode = 0;
				connection.start();
			}
			catch (Exception e) {
				try {
					connection = new ServerConnection();
					connection.mode = 0;
					connection.start();
				}
				catch (Exception err) {
					showAlert("Error",
							 err.getMessage(), "Back", "", 0);
				}
			}
			MainCanvas.screen = 0;
		}
	}
}
