/*
 * Builds a multipart/form-data HTTP body in memory for the Apache HttpClient entity API. Each put
 * call adds three byte arrays: the part header, the raw value and a closing CRLF. getContent and
 * getContentLength both walk the same list and add a final closing delimiter. Because everything
 * is held in memory the entity can be replayed and its exact length is known before sending.
 */
package com.elrelix.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * Permet d'envoyer des images
 * 
 */
public class MultiPartEntity extends AbstractHttpEntity {

    /**
     * Separates the parts; it is used both in the Content-Type header and in each part delimiter,
     * so both must match.
     */
    public static final String MULTIPART_BOUNDARY = "-------------ThIs_Is_tHe_bouNdaRY_$";
    private static final String CRLF = "\r\n";
    private static final String twoHyphens = "--";

    /**
     * Order matters: each field contributes header, value and CRLF in sequence, and the footer is
     * appended only when content is read.
     */
    public ArrayList<byte[]> parts_ = new ArrayList<byte[]>();
    private byte[] footer_;

    public MultiPartEntity() throws UnsupportedEncodingException {
        super();
        // The closing delimiter is the boundary between two pairs of hyphens followed by CRLF,
        // sent after the last part.
        footer_ = (twoHyphens + MULTIPART_BOUNDARY + twoHyphens + CRLF).getBytes("UTF-8");
        setContentType("multipart/form-data; boundary=" + MULTIPART_BOUNDARY);
        // The body is sent with a fixed Content-Length because getContentLength can total it in
        // advance.
        setChunked(false);
    }

    /* (non-Javadoc)
     * @see org.apache.http.HttpEntity#isStreaming()
     */
    @Override
    public boolean isStreaming() {
        // The body comes from byte arrays already in memory rather than a live stream.
        return false;
    }

    /* (non-Javadoc)
     * @see org.apache.http.HttpEntity#isRepeatable()
     */
    @Override
    public boolean isRepeatable() {
        // Each getContent call wraps the same arrays in new streams, so the body can be sent
        // again, for example on a retry.
        return true;
    }

    @Override
    public InputStream getContent() {
        ArrayList<InputStream> list = new ArrayList<InputStream>();
        for (byte[] part : parts_) {
            list.add(new ByteArrayInputStream(part));
        }
        list.add(new ByteArrayInputStream(footer_));
        // SequenceInputStream reads the parts in list order and then the footer, giving one
        // continuous body.
        return new SequenceInputStream(Collections.enumeration(list));

    }

    @Override
    public long getContentLength() {
        // Adds up exactly the arrays getContent emits, so the declared length matches the bytes
        // written.
        int total = 0;

        for (byte[] buffer : parts_) {
            total += buffer.length;
        }

        total += footer_.length;

        return total;
    }

    /* we are responsible for writing out all of the data ourselves.
     * (non-Javadoc)
     * @see org.apache.http.HttpEntity#writeTo(java.io.OutputStream)
     */
    @Override
    public void writeTo(OutputStream out) throws IOException {

        // Copies through a 4096-byte buffer until read returns -1; out is neither flushed nor
        // closed here.
        InputStream in = getContent();
        byte[] tmp = new byte[4096];
        int l;
        while ((l = in.read(tmp)) >= 0) {
            out.write(tmp, 0, l);
        }
    }

    /**
     * A null value adds no part at all; a string is sent as UTF-8 bytes with no filename or
     * Content-Type line.
     */
    public MultiPartEntity put(String key, String value) throws UnsupportedEncodingException {
        if (value == null)
            return this; //nothing to do.

        return put(key, null, value.getBytes("UTF-8"), null);
    }

    public MultiPartEntity put(String key, String fileName, byte[] value, String contentType) throws UnsupportedEncodingException {

        StringBuilder part = new StringBuilder();

        // For key "a" and value "b" the part is: two hyphens and the boundary, CRLF, then
        // Content-Disposition: form-data; name="a"; followed by CRLF, an empty line, b and a final
        // CRLF.
        part.append(twoHyphens).append(MULTIPART_BOUNDARY).append(CRLF);
        part.append("Content-Disposition: form-data; name=\"").append(key).append("\";");

        if (!Util.isEmpty(fileName)) {
            part.append(" filename=\"").append(fileName).append("\"");
        }

        part.append(CRLF);
        // The Content-Type line is written only when a type is given; the blank line after it
        // always separates headers from the value.
        if (!Util.isEmpty(contentType)) {
            part.append("Content-Type: ").append(contentType).append(CRLF);
        }
        part.append(CRLF);

        parts_.add(part.toString().getBytes("UTF-8"));
        // The caller's array is stored by reference, so changing it before sending changes the
        // body.
        parts_.add(value);

        parts_.add(CRLF.getBytes("UTF-8"));
        return this;
    }

}
