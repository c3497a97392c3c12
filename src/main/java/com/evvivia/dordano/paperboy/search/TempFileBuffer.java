/*
 * Pairs downloaded bytes with a file type, a content-type subtype such as "pdf" or UNKNOWN_TYPE;
 * FileSaver uses the type as the file extension.
 */
package com.evvivia.dordano.paperboy.search;

import org.apache.http.util.ByteArrayBuffer;

public class TempFileBuffer {

	private String fileType;
	/**
	 * Holds the buffer reference itself, so later appends to it show here.
	 */
	private ByteArrayBuffer buffer;
	
	public static String UNKNOWN_TYPE = "unknown";
	
	public TempFileBuffer(String fileType, ByteArrayBuffer buffer) {
		this.fileType = fileType;
		this.buffer = buffer;
	}
	
	public String getFileType() {
		return fileType;
	}
	
	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
	
	public ByteArrayBuffer getBuffer() {
		return buffer;
	}
	
	public void setBuffer(ByteArrayBuffer buffer) {
		this.buffer = buffer;
	}
	
}
