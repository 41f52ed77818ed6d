/*
 * Wraps a commons-httpclient RequestEntity and passes length, content type and repeatability
 * through unchanged. writeRequest has the inner entity write into a CountingOutputStream, which
 * reports the running byte total to the progress listener after each block. stopUpload sets a flag
 * checked by later writeRequest calls and silences the listener.
 */
package com.RalvaVex.elements;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.httpclient.methods.RequestEntity;

public class UploadRequestEntity implements RequestEntity{
	
	private final RequestEntity entity;
	
	private final UploadProgressListener listener;
	private boolean stopRequestFlag;
	
	public  interface ProgressListener{
		public void transferred(long bytesSent);
	}
	
	public UploadRequestEntity(final RequestEntity entity, final UploadProgressListener listener){
		super();
		this.entity = entity;
		this.listener = listener;
		stopRequestFlag = false;
	}
	
	public void stopUpload(){
		stopRequestFlag = true;
		listener.stopListener();
	}
	
	@Override
	public long getContentLength() {
		return entity.getContentLength();
	}

	@Override
	public String getContentType() {
		return entity.getContentType();
	}

	@Override
	public boolean isRepeatable() {
		return entity.isRepeatable();
	}

	@Override
	public void writeRequest(OutputStream out) throws IOException {
		// After stopUpload, returns without writing any body bytes.
		if(! stopRequestFlag){
			// The stream gets a copy of the flag's current value, so a later stopUpload doesn't
			// change a stream that is already writing.
			entity.writeRequest(new CountingOutputStream(out, listener, stopRequestFlag));
		}		
	}
	
	/**
	 * Keeps the running total of bytes written since it was created and reports it after each
	 * block write.
	 */
	public static  class CountingOutputStream extends FilterOutputStream{
		private final ProgressListener listener;
		private long transferred;
		
		public boolean stopCountingFlag;
		
		public CountingOutputStream(OutputStream out, final ProgressListener listener, boolean stopCountingFlag){
			super(out);
			this.listener = listener;
			this.transferred = 0;
			this.stopCountingFlag = stopCountingFlag;
		}
		
		@Override
		public void write(final byte[] b, final int off, final int len) throws IOException{
			if(! stopCountingFlag){
				out.write(b, off, len);
				this.transferred += len;
				this.listener.transferred(this.transferred);
			}
		}
		
		@Override
		public void write(int byteChar) throws IOException {
			if(! stopCountingFlag){
				// Counted without notifying the listener; the next block write reports a total
				// that includes these bytes.
				super.write(byteChar);
				this.transferred += 1;
			}			
		}
	}
}
