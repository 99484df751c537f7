/*
 * Builds one HTTP request, sends it on an AsyncTask background thread and reports the outcome to a
 * ResponseListener. Callers chain setters that fill shared fields: URL, headers, a body kind with
 * its payload, and the expected response kind. They then call execute(), which starts a
 * RequestTask that reads those fields while it runs. doInBackground opens a plain or TLS
 * connection based on the URL prefix, then sets headers, Content-Type and Accept. It writes the
 * body as a string, as JSON, or as a hand-built multipart stream of fields, JPEG bytes and video
 * files, and reads the reply as text or a Gson JsonObject. onPostExecute passes the stored result
 * or exception to the callback on the main thread.
 */
package com.obrarel.middleware_service.urlconnect;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obrarel.ekyc110_service.urlconnect.HttpErrorException;
import com.obrarel.ekyc110_service.urlconnect.ResponseListener;
import com.obrarel.ekyc110_service.urlconnect.TlsSocketFactory;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * One instance holds the settings for one request. The builder methods return this so calls chain.
 * Each body setter overwrites bodyType, so the last one called decides how the body is written.
 * Calling execute() twice starts two tasks that read the same fields.
 */
public class HttpRequest {

    /**
     * Names both the request body layout and, through responseType, the response handling.
     * doInBackground only handles TYPE_STRING and TYPE_JSONOBJECT as response kinds, and the two
     * expect methods set one of those.
     */
    public enum BodyType {
        TYPE_STRING,
        TYPE_JSONOBJECT,
        TYPE_MULTIPART_FORM,
        TYPE_X_WWW_FORM_URLENCODED,
        TYPE_MULTIPART_FORM_VIDEO,
        TYPE_MULTIPART_FORM_IMAGE,
        TYPE_MULTIPART_FORM_IMAGES,
        TYPE_MULTIPART_FORM_AND_VIDEO,
        TYPE_MULTIPART_THREE_IMAGES,
        TYPE_MULTIPART_THREE_IMAGES_BYTES,
        TYPE_MULTIPART_FORM_IMAGE_VIDEO,
        TYPE_MULTIPART_FORM_IMAGE_TWO_VIDEO
    }

    /**
     * Milliseconds a read may block before timing out, so 30000 is 30 seconds. It is applied to
     * each connection before it opens.
     */
    private int readTimeout = 30000;
    /**
     * Milliseconds allowed to establish the connection, also 30 seconds.
     */
    private int connectTimeout = 30000;
    /**
     * Target address, stored as text. Its prefix picks the TLS or plain branch in doInBackground.
     */
    private String url;
    /**
     * HTTP verb set on each connection. It starts as POST.
     */
    private String httpMethod = "POST";
    /**
     * Selects both the Content-Type header and the body-writing branch. Null means no output
     * stream is opened and no body is sent.
     */
    private BodyType bodyType = null;
    /**
     * Null skips reading the reply, so on success the callback gets a null result. TYPE_JSONOBJECT
     * also adds an Accept: application/json header.
     */
    private BodyType responseType = null;
    /**
     * Checked in onPostExecute to suppress the callback. execute() resets it to false before
     * starting a task.
     */
    private boolean cancelled = false;
    /**
     * Extra headers, copied onto the connection before Content-Type and Accept. Those two
     * therefore override a same-named entry here.
     */
    private HashMap headers = new HashMap();
    /**
     * Payload for TYPE_STRING, encoded at send time.
     */
    private String stringBody;
    /**
     * Payload for TYPE_JSONOBJECT, turned into text with toString() at send time.
     */
    private JsonObject jsonBody;
    /**
     * Receiver of onCompleted or onError. When null, onPostExecute skips both calls and the
     * outcome is dropped.
     */
    private ResponseListener callback;

    /**
     * Text parts for every multipart layout except TYPE_MULTIPART_FORM_VIDEO. Entries are read as
     * String pairs in the map's own iteration order. Those layouts need it non-null, or the
     * iterator call throws and onError fires.
     */
    private Map formFields;

    /**
     * Character writer used only by the TYPE_MULTIPART_FORM branch. It is kept in a field, so each
     * run replaces it.
     */
    private PrintWriter writer;

    /**
     * Bitmaps for TYPE_MULTIPART_THREE_IMAGES. The first three entries are cast to Bitmap and
     * compressed as they are written.
     */
    private List images;

    /**
     * File streamed as the main video part. Its name also becomes the part's filename and drives
     * the guessed Content-Type.
     */
    private File videoFile;
    /**
     * Second video, streamed after videoFile in TYPE_MULTIPART_FORM_IMAGE_TWO_VIDEO.
     */
    private File extractedVideoFile;

    /**
     * JPEG data written verbatim. imageBytes is the single or front image, and backImageBytes is
     * the second image of TYPE_MULTIPART_FORM_IMAGES.
     */
    private byte[] imageBytes, backImageBytes;


    /**
     * Runs the network exchange off the main thread and hands the outcome back on it. It keeps
     * result and exception in its own fields but reads every request setting from the enclosing
     * HttpRequest while doInBackground runs.
     */
    private class RequestTask extends AsyncTask<Void, Void, Void> {

        /**
         * Set by the catch block or by a non-200 status. A later assignment replaces an earlier
         * one.
         */
        private Exception exception = null;
        /**
         * A String or JsonObject built from the reply. It stays null when no response type was
         * requested or when reading or parsing threw first.
         */
        private Object result = null;

        /**
         * Performs the whole exchange and returns nothing; success and failure travel through
         * result and exception. Every exception ends in the catch block, including IO errors, bad
         * JSON and the 413 check, so none reaches the AsyncTask machinery.
         */
        @Override
        protected Void doInBackground(Void... voids) {

            try {
                // Parsed before the scheme check, so a malformed or null url throws here and is
                // reported through onError.
                URL url = new URL(HttpRequest.this.url);
                HttpURLConnection connection;

                if (!HttpRequest.this.url.startsWith("https")) {
                    String CRLF = "\r\n";

                    // Four dashes plus the current millisecond count. At millis 123456 the
                    // boundary is "----123456", each part opens with "------123456", and the body
                    // ends with "------123456--".
                    String boundary = "----" + System.currentTimeMillis();
                    connection = (HttpURLConnection) url.openConnection();
                    // Method, timeouts and headers must be set before getOutputStream or
                    // getResponseCode, because URLConnection rejects these settings once
                    // connected.
                    connection.setRequestMethod(httpMethod);
                    connection.setConnectTimeout(connectTimeout);
                    connection.setReadTimeout(readTimeout);

                    // Caller headers go on first so the Content-Type and Accept calls below
                    // overwrite any same-named values.
                    Iterator<Map.Entry<String, String>> entries = headers.entrySet().iterator();
                    while (entries.hasNext()) {
                        Map.Entry<String, String> entry = entries.next();
                        connection.setRequestProperty(entry.getKey(), entry.getValue());
                    }

                    // Only JSON bodies get application/json. A TYPE_STRING body carries whatever
                    // Content-Type the caller added, if any.
                    if (bodyType != null) {
                        if (bodyType.equals(BodyType.TYPE_JSONOBJECT)) {
                            connection.setRequestProperty("Content-Type", "application/json");
                        }
                    }

                    if (bodyType != null) {
                        // Each multipart layout advertises the same boundary that the writer below
                        // places between parts. Header and body must agree on one value, which is
                        // why boundary is computed once per run.
                        if (bodyType.equals(BodyType.TYPE_MULTIPART_FORM)) {
                            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                        }
                    }

                    if (bodyType != null) {
                        if (bodyType.equals(BodyType.TYPE_MULTIPART_FORM_VIDEO)) {
                            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                        }
                    }

                    if (bodyType != null) {
                        if (bodyType.equals(BodyType.TYPE_MULTIPART_FORM_AND_VIDEO)) {
                            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                        }
                    }

                    if (bodyType != null) {
                        if (bodyType.equals(BodyType.TYPE_MULTIPART_FORM_IMAGE_VIDEO)) {
                            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                        }
                    }

                    if (bodyType != null) {
                        if (bodyType.equals(BodyType.TYPE_MULTIPART_FORM_IMAGE_TWO_VIDEO)) {
                            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                        }
                    }

                    if (bodyType != null) {
                        if (bodyType.equals(BodyType.TYPE_MULTIPART_FORM_IMAGE)) {
                            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                        }
                    }

                    if (bodyType != null) {
                        if (bodyType.equals(BodyType.TYPE_MULTIPART_FORM_IMAGES)) {
                            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                        }
                    }

                    if (bodyType != null) {
                        if (bodyType.equals(BodyType.TYPE_MULTIPART_THREE_IMAGES)) {
                            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                        }
                    }

                    // Accept is sent only for JSON replies. A string reply sends no Accept header.
                    if (responseType != null) {
                        if (responseType.equals(BodyType.TYPE_JSONOBJECT)) {
                            connection.setRequestProperty("Accept", "application/json");
                        }
                    }

                    OutputStream outputStream = null;
                    // setDoOutput must precede getOutputStream. Requesting the stream opens the
                    // connection, after which no further headers can be added.
                    if (bodyType != null) {
                        connection.setDoOutput(true);
                        outputStream = connection.getOutputStream();
                    }
                    if (bodyType == null) {
                        // no body to write
                    } else if (bodyType.equals(BodyType.TYPE_STRING)) {
                        // getBytes() with no charset uses the platform default, which is UTF-8 on
                        // Android.
                        outputStream.write(stringBody.getBytes());
                    } else if (bodyType.equals(BodyType.TYPE_JSONOBJECT)) {
                        // JsonObject.toString() yields compact JSON text, encoded the same way as
                        // the string body.
                        outputStream.write(jsonBody.toString().getBytes());
                    } else if (bodyType.equals(BodyType.TYPE_MULTIPART_FORM)) {

                        // The PrintWriter encodes text as UTF-8. Its autoFlush fires only on
                        // println, printf and format, so the explicit flush below is what pushes
                        // the appended parts out.
                        writer = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"), true); // true = autoFlush

                        // Each field becomes one part. For the field id=7 and boundary
                        // "----123456", the part is the line "------123456", then
                        // Content-Disposition: form-data; name="id", a blank line, then 7, each
                        // ending in CRLF.
                        Iterator<Map.Entry<String, String>> entryIt = formFields.entrySet().iterator();
                        while (entryIt.hasNext()) {
                            Map.Entry<String, String> entry = entryIt.next();
                            writer.append("--" + boundary);
                            writer.append(CRLF);
                            writer.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"");
                            writer.append(CRLF);
                            writer.append(CRLF);
                            writer.append(entry.getValue());
                            writer.append(CRLF);
                        }
                        // The closing delimiter adds two trailing dashes. Closing the writer also
                        // closes the connection's output stream.
                        writer.append("--" + boundary + "--").append(CRLF);
                        writer.flush();
                        writer.close();
                    } else if (bodyType.equals(BodyType.TYPE_MULTIPART_FORM_AND_VIDEO)) {
                        // DataOutputStream.writeBytes keeps only the low eight bits of each char,
                        // so part headers, field names and file names must be ASCII. Field values
                        // avoid this because they are written as explicit UTF-8 bytes.
                        DataOutputStream request = new DataOutputStream(outputStream);

                        // The text fields come before the video part in this layout.
                        Iterator<Map.Entry<String, String>> entryIt = formFields.entrySet().iterator();
                        while (entryIt.hasNext()) {
                            Map.Entry<String, String> entry = entryIt.next();
                            request.writeBytes("--" + boundary + "\r\n");
                            request.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + "");
                            request.writeBytes("\r\n");
                            request.writeBytes("\r\n");
                            request.write(entry.getValue().getBytes("UTF-8"));
                            request.writeBytes("\r\n");
                        }

                        request.writeBytes("--" + boundary + "\r\n");
                        // The filename is the file's own name, so clip.mp4 gives
                        // filename="clip.mp4" under part name videoFile.
                        request.writeBytes("Content-Disposition: form-data;name=\"videoFile\";"+ String.format("filename=\"%s\"", videoFile.getName()));
                        request.writeBytes("\r\n");
                        // The MIME type is guessed from the file name's extension through the
                        // platform's file name map.
                        request.writeBytes("Content-Type: " + URLConnection.guessContentTypeFromName(videoFile.getName()));
                        request.writeBytes("\r\n");
                        request.writeBytes("\r\n");

                        int bytesRead, bytesAvailable;
                        // The file is opened only now, when the task runs, so it must still exist
                        // at that point, not just when the builder was called.
                        FileInputStream vfis = new FileInputStream(videoFile);

                        // available() on a FileInputStream reports the bytes left to read. That
                        // count sizes both the buffer and each read.
                        bytesAvailable = vfis.available();

                        // 1048576 bytes is 1 MiB. The cap keeps memory bounded by streaming large
                        // videos in chunks instead of loading them whole.
                        int videoBufferSize = 1048576;
                        // The buffer is sized once from the first available() value. Later reads
                        // never ask for more, since the remaining count only shrinks. An empty
                        // file gives a zero-length buffer and a zero-byte read, so no video bytes
                        // are written.
                        byte[] vbuffer = new byte[Math.min(bytesAvailable, videoBufferSize)];

                        bytesRead = vfis.read(vbuffer, 0, Math.min(bytesAvailable, videoBufferSize));
                        // Trace for a 2,500,000-byte file: reads of 1,048,576, 1,048,576 and
                        // 402,848 bytes. Then available() is 0, the read asks for 0 bytes and
                        // returns 0, and the loop ends.
                        while (bytesRead > 0) {
                            request.write(vbuffer, 0, Math.min(bytesAvailable, videoBufferSize));

                            bytesAvailable = vfis.available();
                            bytesRead = vfis.read(vbuffer, 0, Math.min(bytesAvailable, videoBufferSize));
                        }

                        // CRLF ends the file part before the closing delimiter.
                        request.writeBytes("\r\n");

                        // The file stream is closed before the final delimiter. Closing request
                        // afterwards also closes the connection's output stream.
                        vfis.close();
                        request.writeBytes("--" + boundary + "--");
                        request.writeBytes("\r\n");
                        request.flush();
                        request.close();

                    } else if (bodyType.equals(BodyType.TYPE_MULTIPART_FORM_IMAGE_VIDEO)) {
                        DataOutputStream request = new DataOutputStream(outputStream);

                        // Parts go in this order: image, then text fields, then the video.
                        // imageBytes is sent as-is with image/jpeg under the fixed filename
                        // face.jpeg, so it has to hold JPEG data already.
                        request.writeBytes("--" + boundary + "\r\n");
                        request.writeBytes("Content-Disposition: form-data;name=\"imageFile\";filename=\"face.jpeg\"");
                        request.writeBytes("\r\n");
                        request.writeBytes("Content-Type: image/jpeg");
                        request.writeBytes("\r\n");
                        request.writeBytes("\r\n");
                        request.write(imageBytes);
                        request.writeBytes("\r\n");


                        // Same per-field layout as the form branch, but the delimiter and headers
                        // go through writeBytes and the value goes out as UTF-8 bytes.
                        Iterator<Map.Entry<String, String>> entryIt = formFields.entrySet().iterator();
                        while (entryIt.hasNext()) {
                            Map.Entry<String, String> entry = entryIt.next();
                            request.writeBytes("--" + boundary + "\r\n");
                            request.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + "");
                            request.writeBytes("\r\n");
                            request.writeBytes("\r\n");
                            request.write(entry.getValue().getBytes("UTF-8"));
                            request.writeBytes("\r\n");
                        }

                        request.writeBytes("--" + boundary + "\r\n");
                        request.writeBytes("Content-Disposition: form-data;name=\"videoFile\";"+ String.format("filename=\"%s\"", videoFile.getName()));
                        request.writeBytes("\r\n");
                        request.writeBytes("Content-Type: " + URLConnection.guessContentTypeFromName(videoFile.getName()));
                        request.writeBytes("\r\n");
                        request.writeBytes("\r\n");

                        int bytesRead, bytesAvailable;
                        // Same chunked copy as the video-only layouts. Each pass asks for
                        // min(available(), 1 MiB) bytes and stops once a read returns 0 or -1.
                        FileInputStream vfis = new FileInputStream(videoFile);

                        bytesAvailable = vfis.available();

                        int videoBufferSize = 1048576;
                        byte[] vbuffer = new byte[Math.min(bytesAvailable, videoBufferSize)];

                        bytesRead = vfis.read(vbuffer, 0, Math.min(bytesAvailable, videoBufferSize));
                        while (bytesRead > 0) {
                            request.write(vbuffer, 0, Math.min(bytesAvailable, videoBufferSize));

                            bytesAvailable = vfis.available();
                            bytesRead = vfis.read(vbuffer, 0, Math.min(bytesAvailable, videoBufferSize));
                        }

                        request.writeBytes("\r\n");

                        vfis.close();
                        // The closing delimiter follows the video part, so the video is the last
                        // part in the body.
                        request.writeBytes("--" + boundary + "--");
                        request.writeBytes("\r\n");
                        request.flush();
                        request.close();

                    } else if (bodyType.equals(BodyType.TYPE_MULTIPART_FORM_IMAGE_TWO_VIDEO)) {
                        DataOutputStream request = new DataOutputStream(outputStream);

                        // This layout uses the part names faceImage, originalFaceVideo and
                        // extractedFaceVideo, with imageBytes written first.
                        request.writeBytes("--" + boundary + "\r\n");
                        request.writeBytes("Content-Disposition: form-data;name=\"faceImage\";filename=\"face.jpeg\"");
                        request.writeBytes("\r\n");
                        request.writeBytes("Content-Type: image/jpeg");
                        request.writeBytes("\r\n");
                        request.writeBytes("\r\n");
                        request.write(imageBytes);
                        request.writeBytes("\r\n");

                        // The text fields sit between the image and the two video parts.
                        Iterator<Map.Entry<String, String>> entryIt = formFields.entrySet().iterator();
                        while (entryIt.hasNext()) {
                            Map.Entry<String, String> entry = entryIt.next();
                            request.writeBytes("--" + boundary + "\r\n");
                            request.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + "");
                            request.writeBytes("\r\n");
                            request.writeBytes("\r\n");
                            request.write(entry.getValue().getBytes("UTF-8"));
                            request.writeBytes("\r\n");
                        }

                        request.writeBytes("--" + boundary + "\r\n");
                        request.writeBytes("Content-Disposition: form-data;name=\"originalFaceVideo\";"+ String.format("filename=\"%s\"", videoFile.getName()));
                        request.writeBytes("\r\n");
                        request.writeBytes("Content-Type: " + URLConnection.guessContentTypeFromName(videoFile.getName()));
                        request.writeBytes("\r\n");
                        request.writeBytes("\r\n");

                        request.writeBytes("--" + boundary + "\r\n");
                        request.writeBytes("Content-Disposition: form-data;name=\"extractedFaceVideo\";"+ String.format("filename=\"%s\"", extractedVideoFile.getName()));
                        request.writeBytes("\r\n");
                        request.writeBytes("Content-Type: " + URLConnection.guessContentTypeFromName(extractedVideoFile.getName()));
                        request.writeBytes("\r\n");
                        request.writeBytes("\r\n");

                        int bytesRead, bytesAvailable;
                        // videoFile is streamed first, then extractedVideoFile, each through its
                        // own FileInputStream.
                        FileInputStream vfis = new FileInputStream(videoFile);

                        bytesAvailable = vfis.available();

                        int videoBufferSize = 1048576;
                        byte[] vbuffer = new byte[Math.min(bytesAvailable, videoBufferSize)];

                        bytesRead = vfis.read(vbuffer, 0, Math.min(bytesAvailable, videoBufferSize));
                        while (bytesRead > 0) {
                            request.write(vbuffer, 0, Math.min(bytesAvailable, videoBufferSize));

                            bytesAvailable = vfis.available();
                            bytesRead = vfis.read(vbuffer, 0, Math.min(bytesAvailable, videoBufferSize));
                        }

                        request.writeBytes("\r\n");
                        vfis.close();


                        // The second file gets a fresh buffer sized from its own available()
                        // count. The first buffer was sized from the first file and can be shorter
                        // than this file's first chunk.
                        FileInputStream evfis = new FileInputStream(extractedVideoFile);

                        bytesAvailable = evfis.available();

                        // Same 1 MiB cap as the first file, so each file is read in chunks of at
                        // most 1,048,576 bytes.
                        int exvideoBufferSize = 1048576;
                        byte[] exvbuffer = new byte[Math.min(bytesAvailable, exvideoBufferSize)];

                        bytesRead = evfis.read(exvbuffer, 0, Math.min(bytesAvailable, exvideoBufferSize));
                        while (bytesRead > 0) {
                            request.write(exvbuffer, 0, Math.min(bytesAvailable, exvideoBufferSize));

                            bytesAvailable = evfis.available();
                            bytesRead = evfis.read(exvbuffer, 0, Math.min(bytesAvailable, exvideoBufferSize));
                        }

                        request.writeBytes("\r\n");
                        // Both input files are closed before the closing delimiter is written.
                        evfis.close();

                        request.writeBytes("--" + boundary + "--");
                        request.writeBytes("\r\n");
                        request.flush();
                        request.close();

                    } else if (bodyType.equals(BodyType.TYPE_MULTIPART_FORM_VIDEO)) {
                        DataOutputStream request = new DataOutputStream(outputStream);

                        // Only the video part is sent. formFields is not read in this layout, so
                        // it may be null.
                        request.writeBytes("--" + boundary + "\r\n");
                        request.writeBytes("Content-Disposition: form-data;name=\"videoFile\";"+ String.format("filename=\"%s\"", videoFile.getName()));
                        request.writeBytes("\r\n");
                        request.writeBytes("Content-Type: " + URLConnection.guessContentTypeFromName(videoFile.getName()));
                        request.writeBytes("\r\n");
                        request.writeBytes("\r\n");

                        int bytesRead, bytesAvailable;
                        FileInputStream vfis = new FileInputStream(videoFile);

                        bytesAvailable = vfis.available();

                        int videoBufferSize = 1048576;
                        byte[] vbuffer = new byte[Math.min(bytesAvailable, videoBufferSize)];

                        bytesRead = vfis.read(vbuffer, 0, Math.min(bytesAvailable, videoBufferSize));
                        while (bytesRead > 0) {
                            request.write(vbuffer, 0, Math.min(bytesAvailable, videoBufferSize));

                            bytesAvailable = vfis.available();
                            bytesRead = vfis.read(vbuffer, 0, Math.min(bytesAvailable, videoBufferSize));
                        }

                        request.writeBytes("\r\n");

                        vfis.close();
                        request.writeBytes("--" + boundary + "--");
                        request.writeBytes("\r\n");
                        request.flush();
                        request.close();

                    } else if (bodyType.equals(BodyType.TYPE_MULTIPART_FORM_IMAGE)) {
                        // The JPEG bytes come before the fields. write(imageBytes) throws on null,
                        // which ends in onError.
                        DataOutputStream request = new DataOutputStream(outputStream);

                        request.writeBytes("--" + boundary + "\r\n");
                        request.writeBytes("Content-Disposition: form-data;name=\"imageFile\";filename=\"mykad.jpeg\"");
                        request.writeBytes("\r\n");
                        request.writeBytes("Content-Type: image/jpeg");
                        request.writeBytes("\r\n");
                        request.writeBytes("\r\n");
                        request.write(imageBytes);
                        request.writeBytes("\r\n");

                        // attachImage sets only bodyType and imageBytes, so these fields come from
                        // an earlier withMultipartForm call. attachImage must follow that call,
                        // because withMultipartForm resets bodyType.
                        Iterator<Map.Entry<String, String>> entryIt = formFields.entrySet().iterator();
                        while (entryIt.hasNext()) {
                            Map.Entry<String, String> entry = entryIt.next();
                            request.writeBytes("--" + boundary);
                            request.writeBytes("\r\n");
                            request.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + "");
                            request.writeBytes("\r\n");
                            request.writeBytes("\r\n");
                            request.write(entry.getValue().getBytes("UTF-8"));
                            request.writeBytes("\r\n");
                        }

                        request.writeBytes("--" + boundary + "--");
                        request.writeBytes("\r\n");

                        request.flush();
                        request.close();
                    } else if (bodyType.equals(BodyType.TYPE_MULTIPART_FORM_IMAGES)) {
                        DataOutputStream request = new DataOutputStream(outputStream);

                        // Front image, then back image, each under its own part name, then the
                        // fields. Both byte arrays must be non-null, since write(null) throws.
                        request.writeBytes("--" + boundary + "\r\n");
                        request.writeBytes("Content-Disposition: form-data;name=\"frontIDImage\";filename=\"frontID.jpeg\"");
                        request.writeBytes("\r\n");
                        request.writeBytes("Content-Type: image/jpeg");
                        request.writeBytes("\r\n");
                        request.writeBytes("\r\n");
                        request.write(imageBytes);
                        request.writeBytes("\r\n");

                        request.writeBytes("--" + boundary + "\r\n");
                        request.writeBytes("Content-Disposition: form-data;name=\"backIDImage\";filename=\"backID.jpeg\"");
                        request.writeBytes("\r\n");
                        request.writeBytes("Content-Type: image/jpeg");
                        request.writeBytes("\r\n");
                        request.writeBytes("\r\n");
                        request.write(backImageBytes);
                        request.writeBytes("\r\n");

                        // The fields come after both images. As with attachImage, they must be
                        // supplied by an earlier withMultipartForm call.
                        Iterator<Map.Entry<String, String>> entryIt = formFields.entrySet().iterator();
                        while (entryIt.hasNext()) {
                            Map.Entry<String, String> entry = entryIt.next();
                            request.writeBytes("--" + boundary);
                            request.writeBytes("\r\n");
                            request.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + "");
                            request.writeBytes("\r\n");
                            request.writeBytes("\r\n");
                            request.write(entry.getValue().getBytes("UTF-8"));
                            request.writeBytes("\r\n");
                        }

                        request.writeBytes("--" + boundary + "--");
                        request.writeBytes("\r\n");

                        request.flush();
                        request.close();
                    } else if (bodyType.equals(BodyType.TYPE_MULTIPART_THREE_IMAGES)) {
                        DataOutputStream request = new DataOutputStream(outputStream);

                        // Writes exactly three image parts. Their names faceImage1, faceImage2 and
                        // faceImage3 come from i+1. A list with fewer than three entries throws
                        // IndexOutOfBoundsException, and entries past the third are ignored.
                        for(int i=0; i<3;i++){
                            request.writeBytes("--" + boundary + "\r\n");
                            request.writeBytes("Content-Disposition: form-data;name=\"faceImage"+(i+1)+"\";filename=\"" + images.get(i) +"\"");
                            request.writeBytes("\r\n");
                            request.writeBytes("Content-Type: image/jpeg");
                            request.writeBytes("\r\n");
                            request.writeBytes("\r\n");

                            // Each bitmap is re-encoded to JPEG by compressBitmap just before it
                            // is written. Only one compressed image is held at a time, not all
                            // three.
                            request.write(compressBitmap((Bitmap) images.get(i)));
                            request.writeBytes("\r\n");
                        }


                        // The text fields follow the three images, before the closing delimiter.
                        Iterator<Map.Entry<String, String>> entryIt = formFields.entrySet().iterator();
                        while (entryIt.hasNext()) {
                            Map.Entry<String, String> entry = entryIt.next();
                            request.writeBytes("--" + boundary);
                            request.writeBytes("\r\n");
                            request.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + "");
                            request.writeBytes("\r\n");
                            request.writeBytes("\r\n");
                            request.write(entry.getValue().getBytes("UTF-8"));
                            request.writeBytes("\r\n");
                        }

                        request.writeBytes("--" + boundary + "--");
                        request.writeBytes("\r\n");

                        request.flush();
                        request.close();
                    }

                } else {
                    // The same line ending and boundary scheme as the plain branch, computed
                    // afresh for this run.
                    String CRLF = "\r\n";

                    String boundary = "----" + System.currentTimeMillis();
                    // openConnection on an https URL yields an HttpsURLConnection. The same object
                    // is kept under both types so the TLS setter and the shared code act on one
                    // connection.
                    HttpsURLConnection httpsConnection = (HttpsURLConnection) url.openConnection();
                    connection = httpsConnection;
                    // As in the plain branch, these settings must precede anything that opens the
                    // connection.
                    connection.setRequestMethod(httpMethod);
                    connection.setConnectTimeout(connectTimeout);
                    connection.setReadTimeout(readTimeout);

                    // Header order matches the plain branch: caller headers first, then the
                    // Content-Type and Accept overrides.
                    Iterator<Map.Entry<String, String>> entries = headers.entrySet().iterator();
                    while (entries.hasNext()) {
                        Map.Entry<String, String> entry = entries.next();
                        connection.setRequestProperty(entry.getKey(), entry.getValue());
                    }

                    if (bodyType != null) {
                        if (bodyType.equals(BodyType.TYPE_JSONOBJECT)) {
                            connection.setRequestProperty("Content-Type", "application/json");
                        }
                    }

                    // All eight multipart layouts get the multipart Content-Type with this run's
                    // boundary, only in a different order than the plain branch.
                    if (bodyType != null) {
                        if (bodyType.equals(BodyType.TYPE_MULTIPART_FORM)) {
                            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                        }
                    }

                    if (bodyType != null) {
                        if (bodyType.equals(BodyType.TYPE_MULTIPART_FORM_VIDEO)) {
                            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                        }
                    }

                    if (bodyType != null) {
                        if (bodyType.equals(BodyType.TYPE_MULTIPART_FORM_IMAGE)) {
                            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                        }
                    }

                    if (bodyType != null) {
                        if (bodyType.equals(BodyType.TYPE_MULTIPART_FORM_IMAGES)) {
                            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                        }
                    }

                    if (bodyType != null) {
                        if (bodyType.equals(BodyType.TYPE_MULTIPART_THREE_IMAGES)) {
                            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                        }
                    }

                    if (bodyType != null) {
                        if (bodyType.equals(BodyType.TYPE_MULTIPART_FORM_AND_VIDEO)) {
                            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                        }
                    }

                    if (bodyType != null) {
                        if (bodyType.equals(BodyType.TYPE_MULTIPART_FORM_IMAGE_VIDEO)) {
                            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                        }
                    }

                    if (bodyType != null) {
                        if (bodyType.equals(BodyType.TYPE_MULTIPART_FORM_IMAGE_TWO_VIDEO)) {
                            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                        }
                    }

                    // Accept is added only when a JSON reply is expected.
                    if (responseType != null) {
                        if (responseType.equals(BodyType.TYPE_JSONOBJECT)) {
                            connection.setRequestProperty("Accept", "application/json");
                        }
                    }

                    // Wraps the connection's current socket factory in TlsSocketFactory. It is
                    // installed before getOutputStream or getResponseCode opens the socket, so the
                    // wrapped factory is the one that creates it.
                    httpsConnection.setSSLSocketFactory(new TlsSocketFactory(httpsConnection.getSSLSocketFactory()));

                    // Body writing from here follows the plain branch layout by layout; only the
                    // socket setup above differs.
                    OutputStream outputStream = null;
                    if (bodyType != null) {
                        connection.setDoOutput(true);
                        outputStream = connection.getOutputStream();
                    }
                    if (bodyType == null) {
                        // no body to write
                    } else if (bodyType.equals(BodyType.TYPE_STRING)) {
                        // Platform default encoding, UTF-8 on Android, as in the plain branch.
                        outputStream.write(stringBody.getBytes());
                    } else if (bodyType.equals(BodyType.TYPE_JSONOBJECT)) {
                        outputStream.write(jsonBody.toString().getBytes());
                    } else if (bodyType.equals(BodyType.TYPE_MULTIPART_FORM)) {

                        // Same UTF-8 PrintWriter as the plain branch. The flush after the last
                        // part is what sends the buffered text.
                        writer = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"), true); // true = autoFlush

                        Iterator<Map.Entry<String, String>> entryIt = formFields.entrySet().iterator();
                        while (entryIt.hasNext()) {
                            Map.Entry<String, String> entry = entryIt.next();
                            writer.append("--" + boundary);
                            writer.append(CRLF);
                            writer.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"");
                            writer.append(CRLF);
                            writer.append(CRLF);
                            writer.append(entry.getValue());
                            writer.append(CRLF);
                        }
                        // The final delimiter with trailing dashes marks the end of the multipart
                        // body.
                        writer.append("--" + boundary + "--").append(CRLF);
                        writer.flush();
                        writer.close();
                    } else if (bodyType.equals(BodyType.TYPE_MULTIPART_FORM_AND_VIDEO)) {
                        // writeBytes truncates chars to one byte, so names and file names must
                        // stay ASCII here too.
                        DataOutputStream request = new DataOutputStream(outputStream);

                        Iterator<Map.Entry<String, String>> entryIt = formFields.entrySet().iterator();
                        while (entryIt.hasNext()) {
                            Map.Entry<String, String> entry = entryIt.next();
                            request.writeBytes("--" + boundary + "\r\n");
                            request.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + "");
                            request.writeBytes("\r\n");
                            request.writeBytes("\r\n");
                            request.write(entry.getValue().getBytes("UTF-8"));
                            request.writeBytes("\r\n");
                        }

                        request.writeBytes("--" + boundary + "\r\n");
                        // Part name videoFile, with the file's own name as filename.
                        request.writeBytes("Content-Disposition: form-data;name=\"videoFile\";"+ String.format("filename=\"%s\"", videoFile.getName()));
                        request.writeBytes("\r\n");
                        request.writeBytes("Content-Type: " + URLConnection.guessContentTypeFromName(videoFile.getName()));
                        request.writeBytes("\r\n");
                        request.writeBytes("\r\n");

                        int bytesRead, bytesAvailable;
                        FileInputStream vfis = new FileInputStream(videoFile);

                        // Remaining byte count of the file, used to size the buffer and every
                        // read.
                        bytesAvailable = vfis.available();

                        int videoBufferSize = 1048576;
                        byte[] vbuffer = new byte[Math.min(bytesAvailable, videoBufferSize)];

                        bytesRead = vfis.read(vbuffer, 0, Math.min(bytesAvailable, videoBufferSize));
                        // Loop ends once the requested length reaches 0, after the last chunk, or
                        // a read hits end of file.
                        while (bytesRead > 0) {
                            request.write(vbuffer, 0, Math.min(bytesAvailable, videoBufferSize));

                            bytesAvailable = vfis.available();
                            bytesRead = vfis.read(vbuffer, 0, Math.min(bytesAvailable, videoBufferSize));
                        }

                        request.writeBytes("\r\n");

                        vfis.close();
                        request.writeBytes("--" + boundary + "--");
                        request.writeBytes("\r\n");
                        request.flush();
                        request.close();

                    } else if (bodyType.equals(BodyType.TYPE_MULTIPART_FORM_IMAGE_VIDEO)) {
                        // Face image first, then fields, then the video, matching the plain
                        // branch.
                        DataOutputStream request = new DataOutputStream(outputStream);

                        request.writeBytes("--" + boundary + "\r\n");
                        request.writeBytes("Content-Disposition: form-data;name=\"imageFile\";filename=\"face.jpeg\"");
                        request.writeBytes("\r\n");
                        request.writeBytes("Content-Type: image/jpeg");
                        request.writeBytes("\r\n");
                        request.writeBytes("\r\n");
                        request.write(imageBytes);
                        request.writeBytes("\r\n");


                        // Each field is written as delimiter, Content-Disposition with the key, a
                        // blank line, then the UTF-8 value.
                        Iterator<Map.Entry<String, String>> entryIt = formFields.entrySet().iterator();
                        while (entryIt.hasNext()) {
                            Map.Entry<String, String> entry = entryIt.next();
                            request.writeBytes("--" + boundary + "\r\n");
                            request.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + "");
                            request.writeBytes("\r\n");
                            request.writeBytes("\r\n");
                            request.write(entry.getValue().getBytes("UTF-8"));
                            request.writeBytes("\r\n");
                        }

                        request.writeBytes("--" + boundary + "\r\n");
                        request.writeBytes("Content-Disposition: form-data;name=\"videoFile\";"+ String.format("filename=\"%s\"", videoFile.getName()));
                        request.writeBytes("\r\n");
                        request.writeBytes("Content-Type: " + URLConnection.guessContentTypeFromName(videoFile.getName()));
                        request.writeBytes("\r\n");
                        request.writeBytes("\r\n");

                        int bytesRead, bytesAvailable;
                        // The video file is opened only at send time, so it must still exist then.
                        FileInputStream vfis = new FileInputStream(videoFile);

                        bytesAvailable = vfis.available();

                        int videoBufferSize = 1048576;
                        byte[] vbuffer = new byte[Math.min(bytesAvailable, videoBufferSize)];

                        bytesRead = vfis.read(vbuffer, 0, Math.min(bytesAvailable, videoBufferSize));
                        while (bytesRead > 0) {
                            request.write(vbuffer, 0, Math.min(bytesAvailable, videoBufferSize));

                            bytesAvailable = vfis.available();
                            bytesRead = vfis.read(vbuffer, 0, Math.min(bytesAvailable, videoBufferSize));
                        }

                        request.writeBytes("\r\n");

                        vfis.close();

                        request.writeBytes("--" + boundary + "--");
                        request.writeBytes("\r\n");
                        request.flush();
                        request.close();

                    } else if (bodyType.equals(BodyType.TYPE_MULTIPART_FORM_IMAGE_TWO_VIDEO)) {

                        // Same three part names as the plain branch: faceImage, originalFaceVideo
                        // and extractedFaceVideo.
                        DataOutputStream request = new DataOutputStream(outputStream);

                        request.writeBytes("--" + boundary + "\r\n");
                        request.writeBytes("Content-Disposition: form-data;name=\"faceImage\";filename=\"face.jpeg\"");
                        request.writeBytes("\r\n");
                        request.writeBytes("Content-Type: image/jpeg");
                        request.writeBytes("\r\n");
                        request.writeBytes("\r\n");
                        request.write(imageBytes);
                        request.writeBytes("\r\n");

                        Iterator<Map.Entry<String, String>> entryIt = formFields.entrySet().iterator();
                        while (entryIt.hasNext()) {
                            Map.Entry<String, String> entry = entryIt.next();
                            request.writeBytes("--" + boundary + "\r\n");
                            request.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + "");
                            request.writeBytes("\r\n");
                            request.writeBytes("\r\n");
                            request.write(entry.getValue().getBytes("UTF-8"));
                            request.writeBytes("\r\n");
                        }

                        request.writeBytes("--" + boundary + "\r\n");
                        request.writeBytes("Content-Disposition: form-data;name=\"originalFaceVideo\";"+ String.format("filename=\"%s\"", videoFile.getName()));
                        request.writeBytes("\r\n");
                        request.writeBytes("Content-Type: " + URLConnection.guessContentTypeFromName(videoFile.getName()));
                        request.writeBytes("\r\n");
                        request.writeBytes("\r\n");

                        request.writeBytes("--" + boundary + "\r\n");
                        request.writeBytes("Content-Disposition: form-data;name=\"extractedFaceVideo\";"+ String.format("filename=\"%s\"", extractedVideoFile.getName()));
                        request.writeBytes("\r\n");
                        request.writeBytes("Content-Type: " + URLConnection.guessContentTypeFromName(extractedVideoFile.getName()));
                        request.writeBytes("\r\n");
                        request.writeBytes("\r\n");

                        int bytesRead, bytesAvailable;
                        // The original video is copied first, in chunks of at most 1 MiB.
                        FileInputStream vfis = new FileInputStream(videoFile);

                        bytesAvailable = vfis.available();

                        int videoBufferSize = 1048576;
                        byte[] vbuffer = new byte[Math.min(bytesAvailable, videoBufferSize)];

                        bytesRead = vfis.read(vbuffer, 0, Math.min(bytesAvailable, videoBufferSize));
                        while (bytesRead > 0) {
                            request.write(vbuffer, 0, Math.min(bytesAvailable, videoBufferSize));

                            bytesAvailable = vfis.available();
                            bytesRead = vfis.read(vbuffer, 0, Math.min(bytesAvailable, videoBufferSize));
                        }

                        request.writeBytes("\r\n");
                        vfis.close();

                        // A separate stream and buffer for the extracted video. Its first chunk
                        // may be larger than the first file's buffer.
                        FileInputStream evfis = new FileInputStream(extractedVideoFile);

                        bytesAvailable = evfis.available();

                        int exvideoBufferSize = 1048576;
                        byte[] exvbuffer = new byte[Math.min(bytesAvailable, exvideoBufferSize)];

                        bytesRead = evfis.read(exvbuffer, 0, Math.min(bytesAvailable, exvideoBufferSize));
                        while (bytesRead > 0) {
                            request.write(exvbuffer, 0, Math.min(bytesAvailable, exvideoBufferSize));

                            bytesAvailable = evfis.available();
                            bytesRead = evfis.read(exvbuffer, 0, Math.min(bytesAvailable, exvideoBufferSize));
                        }

                        request.writeBytes("\r\n");
                        evfis.close();

                        request.writeBytes("--" + boundary + "--");
                        request.writeBytes("\r\n");
                        request.flush();
                        request.close();

                    } else if (bodyType.equals(BodyType.TYPE_MULTIPART_FORM_VIDEO)) {

                        // Video-only layout; formFields is not read, so it may be null.
                        DataOutputStream request = new DataOutputStream(outputStream);

                        request.writeBytes("--" + boundary + "\r\n");
                        request.writeBytes("Content-Disposition: form-data;name=\"videoFile\";"+ String.format("filename=\"%s\"", videoFile.getName()));
                        request.writeBytes("\r\n");
                        request.writeBytes("Content-Type: " + URLConnection.guessContentTypeFromName(videoFile.getName()));
                        request.writeBytes("\r\n");
                        request.writeBytes("\r\n");

                        int bytesRead, bytesAvailable;
                        FileInputStream vfis = new FileInputStream(videoFile);

                        bytesAvailable = vfis.available();

                        int videoBufferSize = 1048576;
                        byte[] vbuffer = new byte[Math.min(bytesAvailable, videoBufferSize)];

                        // The first read is sized from the initial available() count, capped at 1
                        // MiB.
                        bytesRead = vfis.read(vbuffer, 0, Math.min(bytesAvailable, videoBufferSize));
                        while (bytesRead > 0) {
                            request.write(vbuffer, 0, Math.min(bytesAvailable, videoBufferSize));

                            bytesAvailable = vfis.available();
                            bytesRead = vfis.read(vbuffer, 0, Math.min(bytesAvailable, videoBufferSize));
                        }

                        request.writeBytes("\r\n");

                        vfis.close();
                        request.writeBytes("--" + boundary + "--");
                        request.writeBytes("\r\n");
                        request.flush();
                        request.close();

                    } else if (bodyType.equals(BodyType.TYPE_MULTIPART_FORM_IMAGE)) {

                        // Image first, then fields. formFields must have been set by an earlier
                        // withMultipartForm call.
                        DataOutputStream request = new DataOutputStream(outputStream);

                        request.writeBytes("--" + boundary + "\r\n");
                        request.writeBytes("Content-Disposition: form-data;name=\"imageFile\";filename=\"mykad.jpeg\"");
                        request.writeBytes("\r\n");
                        request.writeBytes("Content-Type: image/jpeg");
                        request.writeBytes("\r\n");
                        request.writeBytes("\r\n");
                        request.write(imageBytes);
                        request.writeBytes("\r\n");

                        Iterator<Map.Entry<String, String>> entryIt = formFields.entrySet().iterator();
                        while (entryIt.hasNext()) {
                            Map.Entry<String, String> entry = entryIt.next();
                            request.writeBytes("--" + boundary);
                            request.writeBytes("\r\n");
                            request.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + "");
                            request.writeBytes("\r\n");
                            request.writeBytes("\r\n");
                            request.write(entry.getValue().getBytes("UTF-8"));
                            request.writeBytes("\r\n");
                        }

                        request.writeBytes("--" + boundary + "--");
                        request.writeBytes("\r\n");

                        request.flush();
                        request.close();
                    } else if (bodyType.equals(BodyType.TYPE_MULTIPART_FORM_IMAGES)) {

                        // Front and back images must both be non-null JPEG byte arrays.
                        DataOutputStream request = new DataOutputStream(outputStream);

                        request.writeBytes("--" + boundary + "\r\n");
                        request.writeBytes("Content-Disposition: form-data;name=\"frontIDImage\";filename=\"frontID.jpeg\"");
                        request.writeBytes("\r\n");
                        request.writeBytes("Content-Type: image/jpeg");
                        request.writeBytes("\r\n");
                        request.writeBytes("\r\n");
                        request.write(imageBytes);
                        request.writeBytes("\r\n");

                        request.writeBytes("--" + boundary + "\r\n");
                        request.writeBytes("Content-Disposition: form-data;name=\"backIDImage\";filename=\"backID.jpeg\"");
                        request.writeBytes("\r\n");
                        request.writeBytes("Content-Type: image/jpeg");
                        request.writeBytes("\r\n");
                        request.writeBytes("\r\n");
                        request.write(backImageBytes);
                        request.writeBytes("\r\n");

                        // Fields follow the two images, with values encoded as UTF-8.
                        Iterator<Map.Entry<String, String>> entryIt = formFields.entrySet().iterator();
                        while (entryIt.hasNext()) {
                            Map.Entry<String, String> entry = entryIt.next();
                            request.writeBytes("--" + boundary);
                            request.writeBytes("\r\n");
                            request.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + "");
                            request.writeBytes("\r\n");
                            request.writeBytes("\r\n");
                            request.write(entry.getValue().getBytes("UTF-8"));
                            request.writeBytes("\r\n");
                        }

                        request.writeBytes("--" + boundary + "--");
                        request.writeBytes("\r\n");

                        request.flush();
                        request.close();
                    } else if (bodyType.equals(BodyType.TYPE_MULTIPART_THREE_IMAGES)) {

                        DataOutputStream request = new DataOutputStream(outputStream);

                        // Reads the first three entries of images as Bitmaps. A shorter list
                        // throws and is reported through onError.
                        for(int i=0; i<3;i++){
                            request.writeBytes("--" + boundary + "\r\n");
                            request.writeBytes("Content-Disposition: form-data;name=\"faceImage"+(i+1)+"\";filename=\";"+images.get(i)+"\"");
                            request.writeBytes("\r\n");
                            request.writeBytes("Content-Type: image/jpeg");
                            request.writeBytes("\r\n");
                            request.writeBytes("\r\n");
                            // Each bitmap is compressed just before writing, at JPEG quality 90.
                            request.write(compressBitmap((Bitmap) images.get(i)));
                            request.writeBytes("\r\n");
                        }

                        Iterator<Map.Entry<String, String>> entryIt = formFields.entrySet().iterator();
                        while (entryIt.hasNext()) {
                            Map.Entry<String, String> entry = entryIt.next();
                            request.writeBytes("--" + boundary);
                            request.writeBytes("\r\n");
                            request.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + "");
                            request.writeBytes("\r\n");
                            request.writeBytes("\r\n");
                            request.write(entry.getValue().getBytes("UTF-8"));
                            request.writeBytes("\r\n");
                        }

                        // Closing delimiter with trailing dashes, then CRLF, ends the body.
                        request.writeBytes("--" + boundary + "--");
                        request.writeBytes("\r\n");

                        request.flush();
                        request.close();
                    }
                }

                // With no response type the reply body is never read. getResponseCode below still
                // waits for the status and decides between success and onError.
                if (responseType != null) {
                    InputStream inputStream = null;
                    // A 200 status reads the normal stream and any other status reads the error
                    // stream, so an error body still becomes the result. getErrorStream gives null
                    // when there is no error body. The reader constructor then throws, and the
                    // catch block reports it.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        inputStream = connection.getInputStream();
                    } else {
                        inputStream = connection.getErrorStream();
                    }
                    // InputStreamReader without a charset decodes with the platform default, UTF-8
                    // on Android.
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                    StringBuilder response = new StringBuilder();

                    String line = null;
                    // readLine drops line terminators, so lines are joined with nothing between
                    // them: "ok", newline, "done" becomes "okdone". JSON still parses, since
                    // newlines there are only whitespace.
                    while ((line = bufferedReader.readLine()) != null) {
                        response.append(line);
                    }

                    String string = response.toString();

                    bufferedReader.close();
                    inputStream.close();

                    if (responseType.equals(BodyType.TYPE_STRING)) {
                        result = string;
                    } else if (responseType.equals(BodyType.TYPE_JSONOBJECT)) {
                        // When the text contains both 413 and that phrase, the request fails with
                        // HttpErrorException(413) instead of being parsed. This is a plain
                        // substring match anywhere in the body, so a JSON reply containing both
                        // strings also takes this path.
                        if(string.contains("413") && string.contains("Request Entity Too Large")){
                            throw new HttpErrorException(HttpURLConnection.HTTP_ENTITY_TOO_LARGE);
                        }else{
                            // trim() drops surrounding whitespace. parse throws on malformed text,
                            // and getAsJsonObject throws when the top level is an array or
                            // primitive; both end in onError.
                            result = new JsonParser().parse(string.trim()).getAsJsonObject();
                        }
                    }
                }

                // Runs even after a body was parsed. A non-200 reply with a JSON error body
                // therefore leaves both result and exception set, and onPostExecute then calls
                // onCompleted with that body.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    exception = new HttpErrorException(connection.getResponseCode());
                }

            } catch (Exception e) {
                // Every failure lands here. result keeps whatever was set before the throw, which
                // is null whenever parsing had not finished.
                exception = e;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * JPEG at quality 90 of 100. The returned array holds the whole encoded image in memory.
         */
        private byte[] compressBitmap(Bitmap bitmapSource){
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmapSource.compress(Bitmap.CompressFormat.JPEG, 90, baos);
            return baos.toByteArray();
        }

        /**
         * AsyncTask runs this on the main thread after doInBackground returns. If exception is set
         * and result is null, onError is called; otherwise onCompleted gets result, which is null
         * when no response type was requested. A throw from onCompleted is passed to onError on
         * the same listener.
         */
        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!cancelled) {
                if (callback != null && exception != null && this.result == null) {
                    callback.onError(exception);
                } else if (callback != null) {
                    try {
                        callback.onCompleted(this.result);
                    } catch (Exception e) {
                        callback.onError(e);
                    }
                }
            }
        }
    }

    /**
     * Sets a text-only multipart body. The map is read when the task runs, so entries added before
     * then are sent.
     */
    public HttpRequest withMultipartForm(Map formFields) {
        this.bodyType = BodyType.TYPE_MULTIPART_FORM;
        this.formFields = formFields;
        return this;
    }

    /**
     * Text fields first, then the video as part videoFile. The file is opened only when the task
     * runs.
     */
    public HttpRequest withMultipartFormAndVideo(Map formFields, File videoFile) {
        this.bodyType = BodyType.TYPE_MULTIPART_FORM_AND_VIDEO;
        this.formFields = formFields;
        this.videoFile = videoFile;
        return this;
    }

    /**
     * All three arguments are used: the branch writes imageBytes and reads formFields and
     * videoFile.
     */
    public HttpRequest withMultipartFormImageVideo(Map formFields, byte[] imageBytes, File videoFile) {
        this.bodyType = BodyType.TYPE_MULTIPART_FORM_IMAGE_VIDEO;
        this.formFields = formFields;
        this.imageBytes=imageBytes;
        this.videoFile = videoFile;
        return this;
    }

    /**
     * Changes bodyType but keeps formFields, which the image branch still iterates. Set the fields
     * with withMultipartForm before this call, since a later withMultipartForm would reset
     * bodyType to text-only.
     */
    public HttpRequest attachImage(byte[] imageBytes) {
        this.bodyType = BodyType.TYPE_MULTIPART_FORM_IMAGE;
        this.imageBytes = imageBytes;
        return this;
    }

    /**
     * Same ordering rule as attachImage: formFields comes from an earlier withMultipartForm call,
     * and both arrays must be non-null.
     */
    public HttpRequest attachImages(byte[] imageBytes, byte[] backImageBytes) {
        this.bodyType = BodyType.TYPE_MULTIPART_FORM_IMAGES;
        this.imageBytes = imageBytes;
        this.backImageBytes = backImageBytes;
        return this;
    }

    /**
     * Selects the three-image layout, which reads the first three entries of images as Bitmaps
     * along with formFields.
     */
    public HttpRequest attachImagesWithVideo(List images, File videoFile) {
        this.bodyType = BodyType.TYPE_MULTIPART_THREE_IMAGES;
        this.images = images;
        this.videoFile = videoFile;
        return this;
    }

    /**
     * Stored in a HashMap, so a repeated key keeps the last value. Headers are applied in the
     * map's iteration order, not the order of these calls.
     */
    public HttpRequest addHeader(String key, String value) {
        headers.put(key, value);
        return this;
    }

    /**
     * The reply is parsed into a JsonObject, and Accept: application/json is sent.
     */
    public HttpRequest expectJsonResponse() {
        responseType = BodyType.TYPE_JSONOBJECT;
        return this;
    }

    /**
     * Delivers the raw reply text, with its lines joined without separators.
     */
    public HttpRequest expectStringResponse() {
        responseType = BodyType.TYPE_STRING;
        return this;
    }


    /**
     * Resets cancelled and starts a new RequestTask through AsyncTask.execute, which must be
     * called on the main thread and by default queues tasks on one serial executor. It returns at
     * once, and the outcome arrives later through the callback.
     */
    public HttpRequest execute() {
        cancelled = false;
        new RequestTask().execute();
        return this;
    }

    /**
     * Only stored; the scheme is examined when the task runs.
     */
    public HttpRequest setUrl(String url) {
        this.url = url;
        return this;
    }

    /**
     * The listener is read in onPostExecute, so replacing it before the task finishes changes who
     * receives the outcome.
     */
    public HttpRequest setCallback(ResponseListener callback) {
        this.callback = callback;
        return this;
    }

    /**
     * The JSON body is turned into text at send time, and Content-Type application/json is set for
     * it.
     */
    public HttpRequest withJsonBody(JsonObject jsonBody) {
        this.bodyType = BodyType.TYPE_JSONOBJECT;
        this.jsonBody = jsonBody;
        return this;
    }

}
