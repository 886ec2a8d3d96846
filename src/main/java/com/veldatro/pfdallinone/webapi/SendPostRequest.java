/*
 * Builds a multipart/form-data POST by hand on a raw HttpURLConnection. Each params entry becomes
 * a text part, then the file named by the second argument becomes one part under fileField with
 * the type application/ plus fileType, and the closing delimiter ends the body. The response is
 * read by the parent's readBody and handed on by the inherited onPostExecute. Any IOException on
 * the way turns into "".
 */
package com.veldatro.pfdallinone.webapi;

import android.content.Context;
import android.os.Handler;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * POSTs the params and the file as multipart/form-data in the background, executed with (url,
 * filePath). The answer's body, or "" when the request fails, goes to the handler as the
 * message's obj.
 */
public class SendPostRequest extends SendGetRequest {

    /**
     * Each part opens with "--" plus this value, and the body ends with "--" plus it plus "--".
     * The value must not occur inside any part's content.
     */
    private static final String BOUNDARY = "----PDFAllInOneBoundary7MA4YWxkTrZu0gW";
    /**
     * Multipart headers and delimiters need CRLF line ends, not a bare newline.
     */
    private static final String LINE_END = "\r\n";

    HashMap<String, String> params;
    String fileField;
    String fileType;

    public SendPostRequest(Context context, Handler handler, HashMap<String, String> params, String fileField, String fileType) {
        super(context, handler);
        this.params = params;
        this.fileField = fileField;
        this.fileType = fileType;
    }

    @Override
    protected String doInBackground(String... args) {
        try {
            File file = new File(args[1]);
            HttpURLConnection connection = (HttpURLConnection) new URL(args[0]).openConnection();
            try {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
                DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                // Parts follow the HashMap's iteration order, which is unspecified. Names go
                // through writeBytes, which writes only the low byte of each char.
                for (Map.Entry<String, String> param : params.entrySet()) {
                    out.writeBytes("--" + BOUNDARY + LINE_END);
                    out.writeBytes("Content-Disposition: form-data; name=\"" + param.getKey() + "\"" + LINE_END + LINE_END);
                    // The value is encoded as UTF-8, so non-ASCII text keeps all its bytes.
                    out.write(param.getValue().getBytes("UTF-8"));
                    out.writeBytes(LINE_END);
                }
                out.writeBytes("--" + BOUNDARY + LINE_END);
                // This header is encoded as UTF-8 rather than passed to writeBytes, so a non-ASCII
                // file name is written whole.
                out.write(("Content-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + file.getName() + "\"" + LINE_END).getBytes("UTF-8"));
                out.writeBytes("Content-Type: application/" + fileType + LINE_END + LINE_END);
                // copy closes the file stream when it ends but leaves the connection's output open
                // for the closing delimiter.
                copy(new FileInputStream(file), out);
                out.writeBytes(LINE_END + "--" + BOUNDARY + "--" + LINE_END);
                // Closing the output finishes the body before readBody asks for the response,
                // which is what sends the request.
                out.close();
                // A non-2xx status throws inside readBody and ends in the catch below, which
                // returns "".
                return SendGetRequest.readBody(connection);
            } finally {
                // The connection is released whether the exchange succeeded or threw.
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
