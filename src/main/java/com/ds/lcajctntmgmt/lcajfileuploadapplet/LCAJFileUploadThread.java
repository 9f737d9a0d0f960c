/*
 * Uploads a list of files one at a time, each as a multipart/form-data POST written by hand over a
 * plain socket, and reports every step to a progress listener. run sums the file sizes and takes
 * the target from the UploadURL parameter. For each file it then writes the header, the form
 * fields, the file bytes and the closing boundary, and parses the XML reply for a status. The
 * finally block closes the streams and reports the result through finishUpload, which also
 * advances the overall byte count. stopUpload, called from another thread, sets a flag that is
 * checked before each file and each chunk.
 */
package com.ds.lcajctntmgmt.lcajfileuploadapplet;

import com.dassault_systemes.catjsystem.CATXMLNode;
import com.dassault_systemes.catjsystem.catjsysso.CATBase64Utils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class LCAJFileUploadThread extends Thread {

    /**
     * Chunk size for reading the file; one progress update goes to the listener per chunk.
     */
    private static final int bufferSize = 1024 * 1024;

    private List _fileList;
    /**
     * Form fields sent with every file. run removes UploadURL and writes FilePath and FileSize
     * into this same map, so the caller's map changes.
     */
    private Hashtable _params;
    /**
     * Sum of all file lengths, paired with the sum for files already finished; both feed the
     * progress percentages.
     */
    private long _totalBytes;
    private long _uploadedBytes;

    private LCAJFileUploadProgressListenerIF _listener;

    /**
     * Volatile because stopUpload writes it from another thread while run reads it.
     */
    private volatile boolean _uploadCancelled = false;

    public LCAJFileUploadThread(List fileList,
                                Hashtable params,
                                LCAJFileUploadProgressListenerIF aListener) {
        super();
        _listener = aListener;
        _fileList = fileList;
        _params = params;
    }


    public void run() {

        int fileCnt = _fileList.size();
        int successCount = 0, failedCount = 0;


        System.out.println("*************** Files to upload: " + fileCnt +
                           "**************");

        URL postURL = null;

        _totalBytes = 0;
        _uploadedBytes = 0;

        // Lengths are read up front; a file that does not exist has length 0 and adds nothing.
        for (int i = 0; i < fileCnt; i++) {
            _totalBytes += ((File) _fileList.get(i)).length();
        }

        try {
            // Removed after reading so the URL is not sent as a form field. If it is missing or
            // malformed, postURL stays null and every file later ends in the generic catch as
            // UNKNOWN_CLIENT_ERROR.
            postURL = new URL((String) _params.get("UploadURL"));
            _params.remove("UploadURL");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        for (int idx = 0; idx < fileCnt; idx++) {
            if (!_uploadCancelled)
            {
            DataOutputStream dos = null;
            BufferedReader rd = null;
            Socket socket = null;
            FileInputStream fis = null;
            StringBuffer sb = new StringBuffer();
            boolean b_isSuccess = false;
            // errorCode is reassigned before each step that can throw. When the empty IOException
            // catch swallows a failure, the code left is the one for the step that failed.
            int errorCode = LCAJFileUploadProgressListenerIF.UNKNOWN_CLIENT_ERROR;
            String customMessage = "<CustomMessage></CustomMessage>";
            try {
                long contentLength;
                int bytesRead;
                byte[] buffer;
                StringBuffer headerBuffer;
                StringBuffer dataBuffer;

                String boundary;

                // A fresh 11-character boundary is drawn for each file.
                boundary = getRandomString();

                String cookieStr = (String) _params.get("Cookie");
                String fileName = ((File)_fileList.get(idx)).getName();
                String filePath = ((File)_fileList.get(idx)).getParent();
                long fileSize = ((File)_fileList.get(idx)).length();

                // Overwritten per file, so each request carries only the current file's directory
                // and size.
                _params.put("FilePath", filePath);
                _params.put("FileSize", Long.toString(fileSize));
                System.out.println("------------upload file " + fileName +
                                   "----------");

                _listener.uploadStarted(idx);


                // Both checks throw an empty IOException to jump to the finally block with
                // errorCode already set, so nothing is sent for such a file.
                if (!((File)_fileList.get(idx)).exists()) {
                    errorCode = LCAJFileUploadProgressListenerIF.FILE_ACCESS_ERROR;
                    throw new IOException();
                }
                else if(fileSize == 0)
                {
                    errorCode = LCAJFileUploadProgressListenerIF.FILESIZE_ZERO;
                    throw new IOException();
                }
                
                dataBuffer = new StringBuffer();

                /*------------------ Compose data buffer ----------------------*/

                String name;
                // Each non-blank parameter becomes one form part whose name and trimmed value are
                // Base64-encoded from UTF-8. The Cookie parameter is sent this way too, which is
                // why maskCookie also masks its Base64 form.
                Enumeration keys = _params.keys();

                while (keys.hasMoreElements()) {
                    name = (String) keys.nextElement();
                    System.out.println(maskCookie(name + ": " + _params.get(name), cookieStr));
                    if (_params.get(name) == null ||
                        ((String) _params.get(name)).trim().equals("")) {
                        continue; //skip the parameter that has no value.
                    }
                    dataBuffer.append("--" + boundary + "\r\n");
                    dataBuffer.append("Content-Disposition: form-data; name=\"" +
                                      CATBase64Utils.encode(name.getBytes("UTF8")) +
                                      "\"\r\n");
                    dataBuffer.append("\r\n");
                    dataBuffer.append(
                            CATBase64Utils.encode(((String)_params.get(name)).trim().getBytes("UTF8")) +
                            "\r\n");
                }

                System.out.println("filename: " + fileName);

                // The file part's header closes the text buffer; the file bytes follow it straight
                // from the stream.
                dataBuffer.append("--" + boundary + "\r\n");
                dataBuffer.append(
                        "Content-Disposition: form-data; name=\"" + "file" +
                        "\"; " +
                        "filename=\"" + CATBase64Utils.encode(fileName.getBytes("UTF8")) + "\"\r\n");
                dataBuffer.append("Content-Type: application/octet-stream\r\n");
                dataBuffer.append("\r\n");

                /*------------------ Compose header buffer ----------------------*/
                headerBuffer = new StringBuffer();
                headerBuffer.append("POST ");
                // The request line carries only the path and query, since the host goes in the
                // Host header.
                headerBuffer.append(postURL.getPath());
                if (null != postURL.getQuery() &&
                    !"".equals(postURL.getQuery())) {
                    headerBuffer.append("?").append(postURL.getQuery());
                }
                headerBuffer.append(" HTTP/1.1\r\n");

                headerBuffer.append("Host: " + postURL.getHost() + "\r\n");
                // Without this an HTTP/1.1 server keeps the connection open and the response
                // read below, which ends only when the server closes, never finishes.
                headerBuffer.append("Connection: close\r\n");

                if (cookieStr != null) {
                    headerBuffer.append("Cookie: " + cookieStr + "\r\n");
                }
                headerBuffer.append(
                        "Content-type: multipart/form-data; boundary=" +
                        boundary + "\r\n");

                // data part, file content and the closing "\r\n--boundary--\r\n"
                contentLength = dataBuffer.length() + fileSize +
                                boundary.length() + 8;

                headerBuffer.append("Content-length: " + contentLength + "\r\n");
                headerBuffer.append("\r\n");


                errorCode = LCAJFileUploadProgressListenerIF.CLIENT_HTTP_WRITE_ERROR;

                String sServer = postURL.getHost();
                // A URL without an explicit port reports -1, so port 80 is used.
                int nPort = postURL.getPort() == -1 ? 80 : postURL.getPort();
                socket = new Socket(sServer, nPort);
                dos = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                
                rd = new BufferedReader(new InputStreamReader(
                        socket.getInputStream()));

                System.out.println("File Upload Request: >>>>>>>>");
                // writeBytes keeps only the low byte of each char, which is exact for this ASCII
                // text.
                dos.writeBytes(headerBuffer.toString());
                System.out.print(maskCookie(headerBuffer.toString(), cookieStr));
                dos.writeBytes(dataBuffer.toString());
                System.out.print(maskCookie(dataBuffer.toString(), cookieStr));
                int fileUploadedBytes = 0;
                bytesRead = 0;
                buffer = new byte[bufferSize];
                int progress;

                errorCode = LCAJFileUploadProgressListenerIF.FILE_ACCESS_ERROR;
                fis = new FileInputStream((File) _fileList.get(idx));

                // The cancel flag is checked per chunk. Returning here still runs the finally
                // block, which reports the file as CANCELLED and calls uploadCancelled and
                // uploadFinishedAll. run then ends without reaching the final uploadFinishedAll.
                while ((bytesRead = fis.read(buffer)) != -1) {
                    if (_uploadCancelled) {
                        errorCode = LCAJFileUploadProgressListenerIF.CANCELLED;
                        return;
                    }
                    // errorCode becomes a write error around dos.write and goes back to a file
                    // error before the next read, so a failure is charged to the side that raised
                    // it.
                    errorCode = LCAJFileUploadProgressListenerIF.CLIENT_HTTP_WRITE_ERROR;

                    dos.write(buffer, 0, bytesRead);

                    fileUploadedBytes += bytesRead;

                    // Adds the byte share across all files to the file-index share and halves the
                    // sum; the +1 keeps the division valid when every file is empty. For two
                    // 100-byte files, finishing file 0 gives (101*100/201 + 0)/2 = 25, and
                    // finishing file 1 gives (201*100/201 + 50)/2 = 75.
                    progress = (int) ((_uploadedBytes + fileUploadedBytes + 1) *
                                      100 / (_totalBytes + 1)) +
                               (idx * 100 / _fileList.size());
                    progress = progress / 2;
                    _listener.updateProgress(progress);

                    errorCode = LCAJFileUploadProgressListenerIF.FILE_ACCESS_ERROR;
                }

                System.out.print("...file content...");

                errorCode = LCAJFileUploadProgressListenerIF.CLIENT_HTTP_WRITE_ERROR;

                dos.writeBytes("\r\n--" + boundary + "--\r\n");
                dos.flush();
                System.out.print("\r\n--" + boundary + "--\r\n");
                System.out.println("File Upload Request End: <<<<<<<<<<");
                errorCode = LCAJFileUploadProgressListenerIF.CLIENT_HTTP_ERROR;

                // Read the response
                String s;
                // Reads until the server closes the connection, which the Connection: close header
                // asks for.
                while ((s = rd.readLine()) != null) {
                    sb.append(s + "\n");
                }

                String sRet = sb.toString();
                System.out.println("return status:");
                System.out.println(sRet);
                System.out.println("-------------------");
                
                // The XML is cut from the first '<' to the last '>', which skips the HTTP headers.
                // The expected form is a Message root with a Status child. Status value="success"
                // counts as success. Otherwise its first child Error holds a numeric code, and a
                // non-numeric code or no child at all gives UNKNOWN_SERVER_ERROR. Without a Status
                // child, errorCode stays CLIENT_HTTP_ERROR.
                if (sRet.indexOf("<") >= 0 && sRet.lastIndexOf(">") > 0) {
                    String msg = sRet.substring(sRet.indexOf("<"),
                                                sRet.lastIndexOf(">") + 1);

                    BufferedReader xrd = new BufferedReader(new InputStreamReader(
                            new ByteArrayInputStream(msg.getBytes())));

                    // The walk visits every child of Message, so a CustomMessage child is kept, as
                    // text from child.toString(true, ""), wherever it sits relative to Status.
                    CATXMLNode doc = CATXMLNode.createNode(xrd);
                    if (doc != null && doc.getTag().equals("Message")) {
                        Enumeration enume = doc.getChildren();

                        while (enume.hasMoreElements()) {
                            CATXMLNode child = (CATXMLNode) enume.nextElement();
                            if (child.getTag().equalsIgnoreCase("Status")) {
                                if (child.getAttr("value", "failure").
                                    equalsIgnoreCase("success")) {
                                    b_isSuccess = true;
                                    errorCode = LCAJFileUploadProgressListenerIF.SUCCESS;
                                } else {
                                    // doc is reused for the Status element's first child. A first
                                    // child that is not Error leaves errorCode at
                                    // CLIENT_HTTP_ERROR.
                                    doc = child.getFirstChild();
                                    if (doc == null) {
                                        errorCode = LCAJFileUploadProgressListenerIF.UNKNOWN_SERVER_ERROR;
                                    } else if (doc.getTag().equalsIgnoreCase("Error")) {
                                        try{errorCode = Integer.parseInt(doc.getContent());}
                                        catch(Exception e){errorCode = LCAJFileUploadProgressListenerIF.UNKNOWN_SERVER_ERROR;}
                                    }
                                }
                            } else if (child.getTag().
                                       equalsIgnoreCase("CustomMessage")) {
                                customMessage = child.toString(true,"");
                            }
                        }
                    }
                    else {
                    	errorCode = LCAJFileUploadProgressListenerIF.UNKNOWN_SERVER_ERROR;
                    }
                }
                else {
                	errorCode = LCAJFileUploadProgressListenerIF.UNKNOWN_SERVER_ERROR;
                }

            } catch(UnknownHostException uhe) {
                      errorCode = LCAJFileUploadProgressListenerIF.CLIENT_HTTP_ERROR;
                  }
            catch (IOException e) {
            } catch (Exception e) {
            	errorCode = LCAJFileUploadProgressListenerIF.UNKNOWN_CLIENT_ERROR;
                e.printStackTrace(System.err);
            }finally {

                // Each close has its own try, so one failing close does not skip the others.
                try {
                    if (dos != null)     dos.close();
                } catch(Exception e) {}

                dos = null;

                try {
                    if (rd != null)     rd.close();
                } catch(Exception e) {}

                rd = null;

                try {
                    if (socket != null) 
                    {
                    	socket.close();
                    }
                } catch(Exception e) {}

                socket = null;

                try {
                    if (fis != null)
                    	fis.close();
                } catch(Exception e) {}

                fis = null;
                // Runs for every file that passed the cancel check at the top of the loop,
                // whatever its result.
                finishUpload(idx, errorCode, customMessage);
                // Only a Status value of success counts toward successCount; a cancelled file is
                // counted as neither success nor failure.
                if (b_isSuccess) {
                    successCount++;
                } else if (errorCode == LCAJFileUploadProgressListenerIF.CANCELLED) {
                		_listener.uploadCancelled(idx);
                		_listener.uploadFinishedAll(successCount, failedCount, fileCnt);
                		System.out.println("file uplaod thread exit!");
                } else {
                    failedCount++;
                }
            }
            }
            else
            {
                // Cancellation seen between files reports only the current index as cancelled and
                // leaves the loop; the remaining files get no callbacks.
                _listener.uploadCancelled(idx);
                System.out.println("Upload Cancelled!");
                break;
            }
        }

        _listener.uploadFinishedAll(successCount, failedCount, fileCnt);

        System.out.println("file uplaod thread exit!");

    }

    // Hides the session cookie (plain and Base64-encoded) in text written to the console.
    private static String maskCookie(String text, String cookieStr) {
        if (text == null || cookieStr == null || cookieStr.trim().length() == 0) {
            return text;
        }
        String masked = text.replace(cookieStr, "****");
        try {
            masked = masked.replace(CATBase64Utils.encode(cookieStr.trim().getBytes("UTF8")), "****");
        } catch (Exception e) {
        }
        return masked;
    }

    /**
     * Adds the whole file length to the finished total even for a failed file, so overall progress
     * still advances. With one 100-byte file done out of 200 bytes, progress is (101*100)/201 =
     * 50.
     */
    private void finishUpload(int idx, int errorCode, String customMessage) {
        _uploadedBytes += ((File) _fileList.get(idx)).length();
        _listener.uploadFinished(idx, errorCode, customMessage);
        System.out.println("-----------uploaded " + (idx + 1) +
                           " files!-------------");
        _listener.updateProgress((int) ((_uploadedBytes + 1) * 100 /
                                        (_totalBytes + 1)));
    }

    /**
     * Builds the multipart boundary from 11 characters picked with Math.random from digits and
     * lowercase letters.
     */
    private String getRandomString() {

        String chars;
        int len;
        len = 11;
        StringBuffer buf = new StringBuffer(len);

        chars = "1234567890abcdefghijklmnopqrstuvwxyz";

        for (int i = 0; i < len; i++) {
            buf.append(chars.charAt((int) (Math.random() * (chars.length() -
                    1))));
        }

        return buf.toString();

    }

    /**
     * Only sets the flag; the upload stops at the next chunk or file boundary, not at once.
     */
    public void stopUpload() {
		_uploadCancelled = true;
	}

}
