/** This class creates and encodes packets to be sent to the server.
 * 
 * All method in this class are static. */

public final class MessageEncoder {

	/** Codes placed in the second header byte to identify the type of the packet. */
	  
	public static int[] accountCodes = {10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
	public static int[] roomCodes = {100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110};
	public static int[] contactCodes = {50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60};
	public static int[] privateCodes = {190, 191, 192, 193, 194, 195, 196, 197, 198, 199, 200};

	public static int[] serverCodes = {240, 241, 242, 243, 244, 245, 246, 247, 248, 249}; // packets from the server
	
	private static StringBuffer appendFour(char char1, char char2, char char3, char char4, StringBuffer sb){
		sb.append(char1);
		sb.append(char2);
		sb.append(char3);
		sb.append(char4);
		return sb;
	}
	
	private static StringBuffer appendTwo(char char1, char char2, StringBuffer sb){
		sb.append(char1);
		sb.append(char2);
		return sb;
	}

	/** This method appends the given character, preceded by two (char)0 and followed by one (char)0,
	 * as required by the packet definition.
	 * @param tag - the tag character of the field
	 * @param stringBuffer - the stringBuffer which stores the current message (with the previously appended data)
	 * @return the new stringBuffer, with both the previously appended data and the given tag */
	 
	public static StringBuffer appendTagChar(char tag, StringBuffer stringBuffer){
		stringBuffer.append((char)0);
		stringBuffer.append((char)0);
		stringBuffer.append(tag);
		stringBuffer.append((char)0);
		
		return stringBuffer;
	}

	/** This method encodes the given length (message size, in bytes) in the character format
	 * required by the packet definition
	 * @param orLength - the length to be encoded
	 * @return the high and the low byte of the length */
	 
	private static char[] encodeLength(int orLength){
		char[] length = {(char)0, (char)0};
    	if (orLength < 256)
    		length[1] = (char)orLength;
    	else{
    		length[0] = (char)(orLength / 256);
    		length[1] = (char)(orLength % 256);
    	}
    	return length;
	}

	/** This method gets one block of data and appends it to the current string buffer
	 * in the format required by the packet definition.
	 * @param arg - the argument (text) to be added in the packet
	 * @param tag - the integer cod (starting from 1) of the argument to be added in the packet
	 * @param stringBuffer - the stringBuffer which stores the current message (with the previously appended arguments)
	 * @return the new stringBuffer, with both the previously appended arguments and the given new argument */
	 
	private static StringBuffer appendField(String arg, int tag, StringBuffer stringBuffer){
		char[] length = encodeLength(arg.length());

    	StringBuffer stringBuffer_arg = appendTagChar((char)tag, stringBuffer);
		stringBuffer_arg = appendTwo(length[0], length[1], stringBuffer_arg);
		stringBuffer_arg.append(arg);
		
		return stringBuffer_arg;
	}

	/** This method builds a packet to be sent to the server.
	 * @param args - the array of arguments to be added in the message
	 * @param code - the integer cod of the operation indicated by this message
	 * @param encodePacket - the value placed in the fourth header byte
	 * @return the new string, with the entire message */
	 
	private static String buildMessage(String[] args, int code, int encodePacket) {
		// Calculate the length of the entire packet (header and all fields), based on the length of the individual fields in it
		int packetLength = args.length * 6 + 6;
		for (int i = 0; i < args.length; i++)
			packetLength += args[i].length();
		char[] length = encodeLength(packetLength);

		// Append the header...
		StringBuffer stringBuffer = appendFour((char)153, (char)code, (char)0, (char)encodePacket, new StringBuffer());
		stringBuffer = appendTwo(length[0], length[1], stringBuffer);

		// ...and the message arguments.
		for (int i = 0; i < args.length; i++) {
			stringBuffer = appendField(args[i], i + 1, stringBuffer);
		}
		
		return stringBuffer.toString();
	}

	/* The following buildX methods are all available for creating packets of the corresponding type (as indicated). */

	public static String buildLogin(String userName){
		return buildMessage(new String[] { userName, "version", "type"},accountCodes[0],1);
	}
	
	public static String buildLoginAnswer(String userName, String answer) {
		return buildMessage(new String[] { userName, answer }, accountCodes[1],1);
	}
	public static String buildSignUpRequest(String userName, String password, String cellNumber, String email, String code) {
		return buildMessage(new String[] { userName, password, cellNumber, email, code }, accountCodes[2],1);
	}
	
	public static String buildRoomListRequest() {
		return buildMessage(new String[] {}, roomCodes[2],1);
	}
	
	public static String buildJoinRequest(String roomName) {
		return buildMessage(new String[] { roomName }, roomCodes[3],1);
	}
	
	public static String buildLeaveRequest(String roomName) {
		return buildMessage(new String[] { roomName }, roomCodes[4],1);
	}
	
	public static String buildKickRequest(String roomName, String userName) {
		return buildMessage(new String[] { roomName, userName }, roomCodes[5],1);
	}
	
	public static String buildUserListRequest(String roomName) {
		return buildMessage(new String[] { roomName }, roomCodes[6],1);
	}

	public static String buildRoomMessage(String roomName, String text) {
		return buildMessage(new String[] { roomName, text }, roomCodes[7],1);
	}
	public static String buildContactsRequest(String query) {
		return buildMessage(new String[] { query }, contactCodes[1],1);
	}
	
	public static String buildPrivateMessage(String text, String userName) {
		return buildMessage(new String[] { text, userName }, privateCodes[0],1);
	}
}
