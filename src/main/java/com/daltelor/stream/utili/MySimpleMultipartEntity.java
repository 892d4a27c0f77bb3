/*
 * Builds a multipart/form-data body in a byte buffer. The first part opens it with the boundary,
 * and each text part or non-last file part ends with the next delimiter; writeLastBoundaryIfNeeds
 * then closes the body. All parts must be added before getContentLength, getContent or writeTo,
 * since each of these reads the buffer as it stands. writeTo sends that buffer in 4096-byte pieces
 * and reports progress against the size given to setUploadListener.
 */
package com.daltelor.stream.utili;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

/**
 * A multipart/form-data body built in memory from text fields and one file; while it is written
 * the UploadListener is told how far it got.
 */
public class MySimpleMultipartEntity implements HttpEntity {
	public interface UploadListener {
		void onChange(long part, int percent);
	}

	/**
	 * Made per instance from the clock in hex; getContentType sends this same value, so the body's
	 * delimiters match the header.
	 */
	private final String boundary = "----StreamBoundary" + Long.toHexString(System.currentTimeMillis());
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * These flags keep the opening and closing delimiters to one write each, however often their
	 * methods are called.
	 */
	private boolean firstBoundary, lastBoundary;
	private UploadListener listener;
	private long totalSize;

	public void setUploadListener(UploadListener l, long totalSize) {
		this.listener = l;
		this.totalSize = totalSize;
	}

	private void writeFirstBoundaryIfNeeds() throws IOException {
		if (!firstBoundary)
			out.write(("--" + boundary + "\r\n").getBytes("UTF-8"));
		firstBoundary = true;
	}

	public void writeLastBoundaryIfNeeds() throws IOException {
		if (!lastBoundary)
			out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		lastBoundary = true;
	}

	public void addPart(String name, String value) throws IOException {
		writeFirstBoundaryIfNeeds();
		out.write(("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value + "\r\n--" + boundary + "\r\n").getBytes("UTF-8"));
	}

	/**
	 * Copies and closes the stream; the last part is followed by no boundary of its own.
	 */
	public void addPart(String name, String fileName, InputStream in, String contentType, boolean isLast) throws IOException {
		writeFirstBoundaryIfNeeds();
		out.write(("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"\r\nContent-Type: " + contentType
				+ "\r\nContent-Transfer-Encoding: binary\r\n\r\n").getBytes("UTF-8"));
		try {
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
			if (!isLast)
				out.write(("\r\n--" + boundary + "\r\n").getBytes("UTF-8"));
		} finally {
			in.close();
		}
	}

	@Override
	public long getContentLength() {
		return out.size();
	}

	@Override
	public Header getContentType() {
		return new BasicHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
	}

	@Override
	public boolean isChunked() {
		return false;
	}

	@Override
	public boolean isRepeatable() {
		return false;
	}

	@Override
	public boolean isStreaming() {
		return false;
	}

	@Override
	public Header getContentEncoding() {
		return null;
	}

	@Override
	public InputStream getContent() {
		return new ByteArrayInputStream(out.toByteArray());
	}

	/**
	 * Writes the body in pieces, telling the listener the bytes sent, up to the file's size, and
	 * that as a percentage.
	 */
	@Override
	public void writeTo(OutputStream os) throws IOException {
		byte[] body = out.toByteArray();
		for (int sent = 0; sent < body.length; sent += 4096) {
			os.write(body, sent, Math.min(4096, body.length - sent));
			// Bytes sent so far, capped at totalSize, so the percentage never passes 100 even
			// though headers and delimiters make the body longer than the file. Example: totalSize
			// 10000 and a 9000-byte body give 4096, 8192 and 9000, reported as 40, 81 and 90
			// percent.
			long part = Math.min(totalSize, sent + Math.min(4096, body.length - sent));
			// Without a listener, or with totalSize 0, nothing is reported, which also avoids
			// dividing by zero.
			if (listener != null && totalSize > 0)
				listener.onChange(part, (int) (part * 100 / totalSize));
		}
	}

	@Override
	public void consumeContent() {
	}
}
