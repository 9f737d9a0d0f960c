/*
 * Declares the callbacks an upload run reports to, and the integer codes passed as retCode to
 * uploadFinished. Negative values are states and 0 is success. Codes 1 to 26 arrive in the
 * server's Error reply, and 101 to 105 are set on the client.
 */
package com.ds.lcajctntmgmt.lcajfileuploadapplet;

public interface LCAJFileUploadProgressListenerIF {

	public final static int DEFAULT = -1;
	public final static int CANCELLED = -2;
	
    public final static int SUCCESS = 0;
    public final static int SERVER_HTTP_READ_ERROR = 1;
    public final static int MISSING_HANDLER = 2;
    public final static int MISSING_FILENAME = 3;
    public final static int HANDLER_HTTP_READ_ERROR = 4;
    public final static int VAULT_WRITE_ERROR = 5;
    public final static int DOCUMENT_REVISION_ERROR = 20;
    public final static int GET_VAULT_STREAM_ERROR = 21;
    public final static int CHECKIN_DOCUMENT_ERROR = 22;
    public final static int MISSING_WEBTYPE = 23;
    public final static int MISSING_VAULTNAME = 24;
    public final static int FILESIZE_ZERO = 25;
	public final static int SESSION_TIMEOUT = 26;
    // Client-side upload error codes
    public final static int FILE_ACCESS_ERROR = 101;
    public final static int CLIENT_HTTP_ERROR = 102;
    public final static int CLIENT_HTTP_WRITE_ERROR = 103;
    public final static int UNKNOWN_SERVER_ERROR = 104;
    public final static int UNKNOWN_CLIENT_ERROR = 105;
    
    
	/**
	 * Receives the file's index in the upload list before that file is checked or sent.
	 */
	public void uploadStarted(int indx);

	public void uploadFinished(int indx,int retCode,String descrip);

	public void uploadCancelled(int indx);

	/**
	 * totalFiles is the list size even when cancellation left some files untried.
	 */
	public void uploadFinishedAll(int successCount,int failedCount,int totalFiles);

	public void updateProgress(int percentDone);

}
