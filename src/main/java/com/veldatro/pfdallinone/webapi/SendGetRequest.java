package com.veldatro.pfdallinone.webapi;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs the URL given to execute in the background and hands the answer's body, or "" when the
 * request fails, to the handler as the message's obj.
 */
public class SendGetRequest extends AsyncTask<String, Void, String> {

    Context context;
    Handler handler;

    public SendGetRequest(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
            try {
                return readBody(connection);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        Message message = handler.obtainMessage();
        message.obj = result;
        handler.sendMessage(message);
    }

    /**
     * The body of a 2xx answer; any other status throws, as getInputStream does.
     */
    static String readBody(HttpURLConnection connection) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(connection.getInputStream(), out);
        return out.toString("UTF-8");
    }

    /**
     * Copies the stream to its end, then closes it.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
    }
}
