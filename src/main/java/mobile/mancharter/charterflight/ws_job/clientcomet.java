/*
 * Sends a JSON body over a raw TCP socket as a hand-built HTTP/1.0 POST ending in a "<<EOF>>"
 * marker, then reads the reply line by line until that marker or the end of the stream. The reply,
 * with the marker removed, goes to HttpRequestParser so that only its message body is returned.
 * The single timeout given to the constructor bounds both the connect and each read. Failures come
 * back as the strings "error1" to "error5" (timeout, unknown host, other I/O, parse failure,
 * anything else) in place of a body.
 */
package mobile.mancharter.charterflight.ws_job;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import mobile.mancharter.charterflight.util.HttpRequestParser;

public class clientcomet  extends AsyncTask<String, Void, String> {
    String dstAddress;
    int dstPort;
    String response = "";
    /**
     * In milliseconds; 0 means no limit for both the connect and the reads, by the Socket rules.
     */
    int timeout = 0 ;


    public clientcomet(String addr, int port, int time) {
        dstAddress = addr;
        dstPort = port;
        timeout=time;
    }

    @Override
    protected String doInBackground(String... params) {
        // Created outside the try so that the finally block can close it on every path.
        Socket socket = new Socket();
        try {
             // Content-Length adds 7 for the "<<EOF>>" marker appended after the body, e.g. a
             // 20-byte body gives 27. It counts the body's UTF-8 bytes, as it is written.
             String requestHead= "POST / HTTP/1.0\r\nProtocolVersion: HttpVersion.Version10\r\nUser-Agent: Mozilla/5.0 (Windows NT 6.2; WOW64; rv:50.0) Gecko/20100101 Firefox/50.0\r\nKeepAlive: false\r\nReadWriteTimeout: 60000\r\nSendChunked: false\r\nMethod: Post\r\nTimeout: 60000\r\nContent-Encoding: utf-8\r\nContent-Type: text/json; charset=utf-8\r\nContent-Length: "+String.valueOf(params[0].getBytes("UTF8").length + 7) +"\r\n\r\n" ;
            response = "error";
            InetSocketAddress isa = new InetSocketAddress(dstAddress, dstPort);
            socket.connect(isa, timeout);
            socket.setSoTimeout(timeout);

            // Disable keep-alive
            socket.setKeepAlive(false);

            OutputStreamWriter osw = new OutputStreamWriter(socket.getOutputStream(), "UTF8");
            osw.write(requestHead + params[0] + "<<EOF>>");
            osw.flush();

            // Decodes with the platform default charset, while the request was written as UTF-8.
            BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String dataString = "";

            // Read until the end-of-message marker or end of stream
            while (true) {
                String line = br.readLine();

                if (line == null)
                    break;

                // readLine strips line endings, so CRLF is put back to keep the header and body
                // split that the parser needs.
                dataString += (line + "\r\n");

                // The whole text gathered so far is searched after each line, so a marker in the
                // middle of a line ends reading only once that line is complete.
                if (dataString.contains("<<EOF>>")) {
                    break;
                }
            }
            response = dataString.replace("<<EOF>>", "");
            Log.i("arg0[0]", params[0]);
            Log.i("response", response);

            // An empty reply, or one starting with "err", is returned as it is, without parsing.
            if (!response.equalsIgnoreCase("") && !response.startsWith("err")) {
                HttpRequestParser parser = new HttpRequestParser();
                parser.parseRequest(response);
                // From here on the result is the body alone, without the status line or headers.
                response = parser.getMessageBody();
            }
            osw.close();
            br.close();

            socket.close();
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            response = "error1";
        } catch (UnknownHostException e) {
            e.printStackTrace();
            response = "error2";
        } catch (IOException e) {
            e.printStackTrace();
            response = "error3";
        } catch (HttpRequestParser.HttpFormatException e) {
            e.printStackTrace();
            response = "error4";

        }catch (Exception e) {
            e.printStackTrace();
            response = "error5";
        } finally {
            try { socket.close(); } catch (IOException e) { e.printStackTrace(); }   // its streams with it
        }

        // Holds the parsed body, the raw reply, or one of the error codes set by the catch blocks.
        return response;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }
}
