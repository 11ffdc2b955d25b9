import java.io.DataInputStream;
import java.io.EOFException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/** This class handles communication with the server process. */
public final class ServerConnection extends Thread {

	/** Stream object is used to receive data from the server. **/
    public DataInputStream input;

    /** Stream object is used to send data to the server. **/
    public OutputStream output;

    /** The connection to the server, closed on disconnect. **/
    private SocketConnection sc;
    
    /** This variable represents the size (in bytes) of the packet which was received from the server. **/
    public static int packetLength = 0;

    /** The mode of the current connection:
     * 0 - registration,
     * 1 - login **/
    public int mode = 0;

	public final void run() {
		runSession();
	}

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

	/** This method establishes a connection to the server and implements the data input loop. */
	
	private void runSession(){
		// First, try to connect to the first server (the setting, or the IP). If it was not reached, try the second server (host name). If neither works, there is no connection possible.
        try {
        	// Try to connect to the first server: the one the max99-Server application property names, else the given IP
        	String server = max99.canv.midlet.getAppProperty("max99-Server");
            sc = (SocketConnection) Connector.open(server != null ? server : "socket://203.0.113.5:20999");  
            output = sc.openOutputStream();
            input = sc.openDataInputStream();
        } 
        catch (Exception e) { // If it failed to connect to the first server, try second (accessible at the given host name)
        	try {
        		sc = (SocketConnection) Connector.open("socket://chat.example:20999");
                output = sc.openOutputStream();
                input = sc.openDataInputStream();
	        } 
	        catch (Exception err) { // If it failed to connect to both servers, display a message and return to the main screen
	        	showAlert("Error",
	            		  "Could not connect to server " + err.getMessage(), "", "Back", 0);
	        	MainCanvas.screen = 0;
	        	return;
	        }
        }
        
    	if (mode == 1)
		{
    		send(MessageEncoder.buildLogin(MainCanvas.textValues[0])); // Send login message
	        showAlert("Login",
					  "Loging in...", "", "Back", 1);
		}
		else if (mode == 0)
		{
			CommandHandler.connection.send(
					  MessageEncoder.buildSignUpRequest(MainCanvas.textValues[3],
														 MainCanvas.textValues[4],
														 MainCanvas.textValues[5],
														 MainCanvas.textValues[6],
														 MainCanvas.textValues[7])); // Send profile data
		}
		
		// Begin data input loop
        while (true) {
        	String message = "";
        	int k = 0;
        	for (int i = 1, packetEnd = 6, previousByte = 0; i <= packetEnd; i++) { 		// The header is 6 bytes long, then the message follows
	            try {
	            	previousByte = k;
	            	k = input.read();
	            	if (k < 0)
	            		throw new EOFException("Connection closed");
	            } catch (Exception e) { // Display a message in case of disconnection, return to the main screen and end the loop
                    showAlert("Disconnected!",
    	            		  "Disconnected! " + e.getMessage(), "", "Back", 0);
		        	MainCanvas.screen = 0;
		        	return;
                }
	            message = message + (char)k;
	            if (i == 6){
                	packetEnd = k + previousByte * 256; // The size of the message is encoded in the 5th and 6th bytes of the header, so now we know the total packet length
                	packetLength = packetEnd;
                }
	            // If the user is waiting for the results of the connection, estimate the current percentage and indicate it on the screen
                if (MainCanvas.errorFlag == 1 & MainCanvas.showProgress == 1){
                	if ((i + 1) % 50 == 0){
                		MainCanvas.progressValue = (i + 1)*100 / packetLength;
                		max99.canv.repaint(17, MainCanvas.screenHeight - 38, MainCanvas.screenWidth - 34, 10);
            		}
            	}
			}
            // The entire message was received - decode it by calling a function in the ChatRoomManager class
            ChatRoomManager.handleServerMessage(message);
        }
    }

	/** This method can be used to send a message (byte array) to the server.
	 * @param m - the string to be sent to the server. */
	
    public final void send(String m) {
        try {
            output.write(m.getBytes());
            output.flush();
        } catch (Exception e) { // Display a message in case of connection error and return to the main screen
            showAlert("Error",
            		  "Error in connection! " + e.getMessage(), "", "Back", 0);
        	MainCanvas.screen = 0;
        }
    }

    /** This method disconnect from the server. */
    public final void disconnect() {
    	try {
			input.close();
			output.close();
			sc.close();
			
        	MainCanvas.screen = 0;
			max99.canv.repaint();
		}
		catch (Exception e) { // Display a message in case of connection error and return to the main screen
			MainCanvas.screen = 0;
			showAlert("Error",
	            	  "Could not disconnected from server " + e.getMessage(), "", "Back", 0);
		}
    }
}
