import javax.microedition.rms.RecordStore;

/** This class is used to save data previously specified in the application in predefined slots and extract it
 * when the record is requested.
 * The class implements several methods for opening and closing a given RecordStore, adding or setting elements
 * inside the currently opened record, and retrieving elements from the given record. */
 
public final class RecordStoreManager {

    /** The object used by the application to access the desired record store (null until opened). */
	
    private RecordStore recordStore = null;

    /** This method opens the record store of the application's database. */
	
    public final void open() {
        try {
        	recordStore = RecordStore.openRecordStore("max99", true); // Create the record store if not found
        } catch(Exception ex) {               
            logError(ex.toString()); // If opening failed, log the error
        }
    }

    /** This method closes the record store of the application's database. */
     
	public final void close() {
    	try {
    		recordStore.closeRecordStore();
    	} catch(Exception ex) {               
            logError(ex.toString()); // If closing failed, log the error
        }
    }

    /** Returns the total number of records stored in the application's record store.
     * @return the number of stored records */
	
	public final int getRecordCount() {
		try {
			return recordStore.getNumRecords();
		} catch(Exception ex) {               
            logError(ex.toString());
            return 0;
        }
	}

    /** This method adds the given (String) data to the current record store of the application's database.
     * @param data - the data to be stored in the new record (in String format)
     * @return the ID of the newly added record, or 0 if it could not be added */

    public final int addRecord(String data){
        byte[] rec = data.getBytes();
        
        try {
            return recordStore.addRecord(rec, 0, rec.length);
        } catch(Exception e) {               
            logError(e.toString());
        }
        return 0;
    }
    
    /** This method sets (replaces) the given (String) data in the specified record of the application's database.
     * @param data - the data to be stored in the record (in String format)
     * @param idx - the ID of the record to replace
     */
    
    public final void setRecord(String data, int idx){
        byte[] rec = data.getBytes();
        
        try {
        	recordStore.setRecord(idx, rec, 0, rec.length);
        } catch(Exception e) {               
            logError(e.toString());
        }
    }

    /** This method retrieves the data stored in the given record of the application's database.
     * @param idx - the ID of the record to retrieve
     * @return the String representation of the data stored in the specified record
     */
    
    public final String getRecord(int idx) {
        byte[] recData = new byte[5];
        int len;
        
        try {
            len = recordStore.getRecordSize(idx);
            recData = new byte[len];
            len = recordStore.getRecord(idx, recData, 0);
        } catch(Exception e) {
        	logError(e.toString());
            len = 0; // Nothing was read, so an empty string is returned
        }
        
        return new String(recData, 0, len);
    }
    
    /** This method logs a given text in the standard error of the application.
     * @param text - the message/error to log */
     
    private static void logError(String text) {
        System.err.println("Msg: " + text);
    }    
}
