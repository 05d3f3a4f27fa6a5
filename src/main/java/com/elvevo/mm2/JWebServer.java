package com.elvevo.mm2;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Holds one connection at a time. Each Open, OpenPartial or BinaryPost replaces urlConnection, so
 * one instance cannot run two requests at once.
 */
public class JWebServer {
    private String host;
    private String protocol;
    private int port_or_0;
    public long datalength;
    public int status;
    private HttpURLConnection urlConnection;

    public void SetServer(String theHost, boolean ssl, int thePort) {
        host = theHost;
        port_or_0 = thePort;
        protocol = ssl ? "https" : "http";
    }

    public JWebServer(String theHost, boolean ssl, int thePort) {
        SetServer(theHost, ssl, thePort);
    }

    public InputStream Open(String path) {
        try {
            // A port of 0 means the protocol's default port.
            URL url = (port_or_0 == 0) ? new URL(protocol, host, path) :
                    new URL(protocol, host, port_or_0, path);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("User-Agent", JNIUtils.app_and_platform);
            // Only connecting is limited to 4 s, and reads have no timeout set here.
            urlConnection.setConnectTimeout(4000);
            InputStream inputStream = urlConnection.getInputStream();
            String content_length = urlConnection.getHeaderField("content-length");
            try {
                // A missing header makes parseLong throw, so datalength becomes 0.
                datalength = Long.parseLong(content_length);
            } catch (NumberFormatException error) {
                datalength = 0;
            }
            // An error status makes getInputStream throw first. The method then returns null and
            // status keeps its previous value.
            status = urlConnection.getResponseCode();
            return inputStream;
        } catch (SocketTimeoutException e) {
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("trace", e.getMessage());
            return null;
        }
    }

    /**
     * Send a HEAD request and return the content length, or 0 if it is not known.
     */
    public static long GetContentLengthOnly(String URIstring) {
        try {
            URL url  = new URL(URIstring);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("User-Agent", "Memory-Map-Android");
            urlConnection.setConnectTimeout(4000);
            // Reading a header below is what sends the HEAD request.
            urlConnection.setRequestMethod("HEAD");
            String content_length = urlConnection.getHeaderField("content-length");
            if (content_length != null) {
                try {
                    return Long.parseLong(content_length);
                } catch (NumberFormatException error) {
                    return 0;
                }
            }
            return 0;
        } catch (SocketTimeoutException e) {
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("trace", e.getMessage());
            return 0;
        }
    }

    /**
     * Open same path on the web server, but request a portion of the data in a block
     * Specified by: offset, length.
     * The end of the Range header is inclusive, hence the -1.
     */
    public InputStream OpenPartial(String path, int offset, int length) {
        try {
            URL url = (port_or_0 == 0) ? new URL(protocol, host, path) :
                       new URL(protocol, host, port_or_0, path);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(6000);

            // Identity encoding keeps the byte range and length in terms of the uncompressed file.
            urlConnection.setRequestProperty("Accept-Encoding", "identity");
            urlConnection.setRequestProperty("User-Agent", JNIUtils.app_and_platform);
            // offset 1000, length 500 gives "bytes=1000-1499".
            urlConnection.setRequestProperty("Range","bytes=" + offset + "-" + (offset + length -1));
            return_value_of_OpenPartial = null;

            /* These are web connections and may stall if the server does not respond.
             * The URL connection is opened in a thread, and we only wait
             * a limited time for it after starting the thread.
             */
            thread_to_open_URL t = new thread_to_open_URL();
            try {
                // Recorded so Cancel() can interrupt the join below.
                thread_of_OpenPartial = Thread.currentThread();
                t.start();
                // Waits at most 5 s. If the thread has not finished, the result is still null and
                // null is returned while that thread keeps running; it disconnects when it ends.
                // An interrupt during the wait also returns null.
                t.join(5000);
                return_value_of_OpenPartial = t.take();
                return return_value_of_OpenPartial;
            }
            catch(Exception e) {
                if (t.take() != null)
                    t.connection.disconnect();
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("trace", e.getMessage());
            return null;
        }
        finally {
            // Cleared on every exit, so a later Cancel() cannot interrupt this caller after it has
            // returned.
            thread_of_OpenPartial = null;
        }
    }

    /**
     * Interrupt the thread waiting in the most recent OpenPartial(), if any.
     */
    Thread thread_of_OpenPartial;
    public void Cancel() {
        try {
            if (thread_of_OpenPartial != null)
                thread_of_OpenPartial.interrupt();
        }
        catch(Exception ex) {
            Log.e("trace", ex.getMessage());
        }
    }

    InputStream return_value_of_OpenPartial;

    /**
     * Keeps its own connection and result, so a thread that an earlier OpenPartial gave up on
     * cannot change a later call's result.
     */
    private class thread_to_open_URL extends Thread {
        final HttpURLConnection connection = urlConnection;
        private InputStream result;
        private boolean given_up;
        @Override
        public void run() {
            InputStream stream = null;
            try {
                stream = connection.getInputStream();
            }
            catch(Exception ex) {
                Log.e("trace", "JWebServer.thread_to_open_URL: " + ex.getMessage());
            }
            synchronized (this) {
                if (given_up)
                    connection.disconnect();    // nobody reads or closes this stream
                else
                    result = stream;
            }
        }
        /**
         * The stream if it is open by now, else null; either way the caller is done waiting.
         */
        synchronized InputStream take() {
            given_up = true;
            return result;
        }
    }

    /**
     * Only drops the references. The connection is not disconnected here.
     */
    public void Close() {
        this.urlConnection = null;
        thread_of_OpenPartial = null;
    }

    /**
     * send data in byte array to the web server.
     *
     * @param outStream the data to post
     * @return InputStream that has the results of the post
     */
    public InputStream BinaryPost(String path, byte[] outStream) {
        try {
            URL url = (port_or_0 == 0) ? new URL(protocol, host, path) :
                    new URL(protocol, host, port_or_0, path);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Accept", "application/binary");
            urlConnection.setRequestProperty("Content-Type", "application/binary");

            urlConnection.setRequestProperty("User-Agent", JNIUtils.app_and_platform);

            urlConnection.setRequestProperty("Content-Length",
            Integer.toString(outStream.length));
            urlConnection.setUseCaches(false);

            OutputStream out = urlConnection.getOutputStream();
            out.write(outStream);
            return new BufferedInputStream(urlConnection.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("trace", e.getMessage());
            return null;
        }
    }

    public boolean BinaryPostFile(String path, String file_path) {
        try (FileInputStream input = new FileInputStream(file_path)) {
            URL url = (port_or_0 == 0) ? new URL(protocol, host, path) :
                    new URL(protocol, host, port_or_0, path);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Accept", "application/binary");
            urlConnection.setRequestProperty("Content-Type", "application/binary");
            urlConnection.setRequestProperty("User-Agent", JNIUtils.app_and_platform);

            urlConnection.setUseCaches(false);

            // Copy closes the request stream, which ends the body before the response is read. It
            // also closes the input file.
            JNIUtils.Copy(input, urlConnection.getOutputStream());

            // The response goes beside the input, so "a.bin" produces "a.bin.out".
            JNIUtils.Copy(urlConnection.getInputStream(), new FileOutputStream(file_path + ".out"));

            Close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("trace", e.getMessage());
            return false;
        }
    }

}
