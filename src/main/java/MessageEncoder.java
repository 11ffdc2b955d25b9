/** This class creates and encodes packets to be sent to the server.
 * 
 * All method in this class are static. */

public final class MessageEncoder {

	/** Codes placed in the second header byte to identify the type of the packet. */
	  
	public static int[] codesA = {10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
	public static int[] codesB = {100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110};
	public static int[] codesC = {50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60};
	public static int[] codesD = {190, 191, 192, 193, 194, 195, 196, 197, 198, 199, 200};

	public static int[] codesE = {240, 241, 242, 243, 244, 245, 246, 247, 248, 249}; // packets from the server

	static {
		int codesF[] = {30, 31, 32, 33, 34, 35, 36, 37, 38, 39};
	}
	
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
    		int a = orLength / 256;
    		int b = orLength % 256;
    		
    		length[0] = (char)a;
    		length[1] = (char)b;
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
		char[] length = {(char)0, (char)0};

		length = encodeLength(arg.length());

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
		StringBuffer stringBuffer = new StringBuffer();
		char[] length = { (char)0, (char)0 };
		int headerLength = 0; // total length of the packet (header and all fields)

		// Calculate the length of the entire packet, based on the length of the individual fields in it
		headerLength = args.length * 6 + 6;
		for (int i = 0; i < args.length; i++)
			headerLength += args[i].length();
		length = encodeLength(headerLength);

		// Append the header...
		stringBuffer = appendFour((char)153, (char)code, (char)0, (char)encodePacket, new StringBuffer());
		stringBuffer = appendTwo(length[0], length[1], stringBuffer);

		// ...and the message arguments.
		for (int i = 0; i < args.length; i++) {
			stringBuffer = appendField(args[i], i + 1, stringBuffer);
		}
		
		return stringBuffer.toString();
	}

	/* The following buildX methods are all available for creating packets of the corresponding type (as indicated). */

	public static String buildLogin(String a){
		String output = buildMessage(new String[] { a, "version", "type"},codesA[0],1);
		return output;
	}
	
	public static String buildRequest(String a, String b) {
		String output = buildMessage(new String[] { a, b }, codesA[1],1);
		return output;
	}
	public static String buildProfileRequest(String a, String b, String c, String d, String e) {
		String output = buildMessage(new String[] { a, b, c, d, e }, codesA[2],1);
		return output;
	}
	
	public static String buildListRequest() {
		String output = buildMessage(new String[] {}, codesB[2],1);
		return output;
	}
	
	public static String buildLeaveRequest(String a) {
		String output = buildMessage(new String[] { a }, codesB[3],1);
		return output;
	}
	
	public static String buildKickRequest(String b) {
		String output = buildMessage(new String[] { b }, codesB[4],1);
		return output;
	}
	
	public static String buildSendRequest(String a, String b) {
		String output = buildMessage(new String[] { a, b }, codesB[5],1);
		return output;
	}
	
	public static String buildChatRequest(String a) {
		String output = buildMessage(new String[] { a }, codesB[6],1);
		return output;
	}

	public static String buildPairRequest(String a, String b) {
		String output = buildMessage(new String[] { a, b }, codesB[7],1);
		return output;
	}
	public static String buildQueryRequest(String a) {
		String output = buildMessage(new String[] { a }, codesC[1],1);
		return output;
	}
	
	public static String buildInviteRequest(String a, String b) {
		String output = buildMessage(new String[] { a, b }, codesD[0],1);
		return output;
	}
}
