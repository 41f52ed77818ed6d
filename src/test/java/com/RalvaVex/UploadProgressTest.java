/*
 * Checks that UploadRequestEntity writes its wrapped body unchanged while giving the listener's
 * callback running values that end at 50 for the full body, and that a write after stopUpload
 * reports nothing.
 */
package com.RalvaVex;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.junit.Test;

import com.RalvaVex.elements.UploadProgressListener;
import com.RalvaVex.elements.UploadRequestEntity;

public class UploadProgressTest {

	@Test
	public void bytesWrittenReachTheObserverAsAShareOfFiftyAndNothingAfterStop() throws Exception {
		List<Float> seen = new ArrayList<Float>();
		byte[] body = new byte[1000];
		UploadRequestEntity entity = new UploadRequestEntity(new ByteArrayRequestEntity(body),
				new UploadProgressListener((o, v) -> seen.add((Float) v), body.length));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		entity.writeRequest(out);
		assertEquals(1000, out.size());
		// The last value stands for all 1000 bytes, and the scale tops out at 50, not 100.
		assertEquals(50f, seen.get(seen.size() - 1), 0.01f);

		// Clearing first means any value seen below can only come from the write after stopUpload.
		seen.clear();
		entity.stopUpload();
		entity.writeRequest(new ByteArrayOutputStream());
		assertEquals(0, seen.size());
	}
}
