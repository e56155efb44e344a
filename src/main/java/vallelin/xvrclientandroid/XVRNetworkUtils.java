/*
 * Sends audio bytes to an HTTP endpoint over one chunked-streaming connection and reads the reply
 * body as text. setUp builds the request headers and opens the connection. writeChunk holds bytes
 * in memory while no connection exists; once one exists, it writes those held bytes ahead of the
 * next chunk. getResponse waits for the status and joins the body lines. cleanUp closes both
 * streams and clears the connection, so setUp has to run again before audio reaches the network.
 * getFromObject reads one field from the first nbest entry of a recognition object.
 */
package vallelin.xvrclientandroid;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vallelin.xvrclientandroid.io.IOUtils;
import vallelin.xvrclientandroid.util.Logger;

public class XVRNetworkUtils
{

    private final static String TAG = "XvrNetworkUtils";

    private URLConnection connection;
    private HashMap<String, String> parameters;
    private OutputStream outputStream;
    private ByteArrayOutputStream preLoadBuffer;
    private int chunkStreamingSize;
    private boolean needToHandlePreBuffer;

    public XVRNetworkUtils()
    {
        // setUp replaces this map on every call, and cleanUp sets it to null.
        parameters = new HashMap<String, String>();
        needToHandlePreBuffer = false;
    }

    public void setUp(String connectionURL, String transactionID, String compression, String connectionID, String userAudioRouteName,
                      String audioRoute, String userPhrases, int chunkSize) throws MalformedURLException, IOException
    {
        parameters = new HashMap<String, String>();

        parameters.put("accept", "application/json");
        parameters.put("api-version", "2");
        parameters.put("Auth-Token", "YOUR_AUTH_TOKEN");
        parameters.put("Content-Type", "audio");
        parameters.put("Compression", compression);
        parameters.put("User-RequestKey", transactionID);
        parameters.put("Audio-Route", audioRoute);
        parameters.put("User-AdSegment", "BaseAudio");
        parameters.put("User-Audio-Route-Name", userAudioRouteName);

        if (connectionID != null)
        {
            String strippedConnectionID = connectionID.replace("https://", "").replace("http://", "");
            parameters.put("User-AdServer", strippedConnectionID);
        }

        // This value is sent whatever rate the recorder actually uses.
        parameters.put("Sample-Rate", "16000"); // Always use 16000
        // Optional phrases for this connection
        if( userPhrases != null )
        {
            parameters.put("Phrases", userPhrases);
        }
        URL url = new URL(connectionURL);
        connection = url.openConnection();
        connection.setDoOutput(true);
        connection.setDoInput(true);

        // HashMap gives no fixed key order, so the headers are set in an undefined order, each key
        // once.
        for (String key : parameters.keySet())
        {
            connection.setRequestProperty(key, parameters.get(key));
        }

        chunkStreamingSize = chunkSize;
        ((HttpURLConnection)connection).setChunkedStreamingMode(chunkSize);
        needToHandlePreBuffer = false;
    }

    public void cleanUp()
    {
        // The output stream is closed and reset, so the next setUp opens a stream on its own connection.
        IOUtils.silentlyFlushAndClose(outputStream);
        outputStream = null;
        connection = null;
        parameters = null;
        IOUtils.silentlyFlushAndClose(preLoadBuffer);
        preLoadBuffer = null;
        needToHandlePreBuffer = false;
    }

    public void writeChunk(byte[] audioData) throws IOException
    {
        if( connection == null )
        {
            //Hold the audio until the connection exists so it can be sent once it does.
            preBufferBytes(audioData);
            needToHandlePreBuffer = true;
        }else
        {
            if(outputStream == null)
            {
                // The output stream is opened lazily on the first write once a connection exists.
                // After that the request headers can no longer change.
                outputStream = connection.getOutputStream();
            }
            if( needToHandlePreBuffer)
            {
                // Writing the held bytes first keeps the audio in the order it arrived.
                handlePreBuffer();
            }
            outputStream.write(audioData);
            // Flush each chunk right after writing it.
            outputStream.flush();
        }
    }

    private void handlePreBuffer()
    {
        try
        {
            outputStream.write(preLoadBuffer.toByteArray());
            outputStream.flush();
            IOUtils.silentlyFlushAndClose(preLoadBuffer);
            preLoadBuffer = null;
            needToHandlePreBuffer = false;
        } catch (IOException e)
        {
            // A failure is only logged and the flag stays true, so the next writeChunk tries the
            // held bytes again.
            Logger.e(TAG, Log.getStackTraceString(e));
        }
    }

    private void preBufferBytes(byte[] audioData)
    {
        if (preLoadBuffer == null)
        {
            // chunkStreamingSize only sets the starting capacity; the buffer grows as more bytes
            // are written.
            preLoadBuffer = new ByteArrayOutputStream(chunkStreamingSize);
        }
        preLoadBuffer.write(audioData, 0, audioData.length);
    }

    public String getResponse() throws IOException
    {
        if( connection == null) throw new IOException("Failed to receive results, connection was null");
        HttpURLConnection connectionHttp = (HttpURLConnection) connection;
        // This call waits for the request to finish and the status to arrive. Its value is
        // discarded, and getInputStream throws IOException for error statuses.
        connectionHttp.getResponseCode();

        InputStream in = connectionHttp.getInputStream();
        // read the response body
        BufferedReader inReader = new BufferedReader(new InputStreamReader(in));
        String inputLine;
        StringBuffer buffer = new StringBuffer();

        // readLine drops line terminators, so a body of "{", newline, "}" comes back as "{}".
        while ((inputLine = inReader.readLine()) != null)
        {
            buffer.append(inputLine);
        }
        return buffer.toString();
    }

    public static String getFromObject(JSONObject obj, String field) throws JSONException
    {
        String ret = "";

        // A missing "recognition" or "nbest" key, or a missing field, throws JSONException. An
        // empty recognition object or an empty nbest array returns "". For example,
        // {"recognition":{"nbest":[{"phrase":"hi"}]}} with field "phrase" gives "hi".
        JSONObject recog = obj.getJSONObject("recognition");

        if (recog.length() > 0)
        {
            JSONArray nbest = recog.getJSONArray("nbest");

            if (nbest.length() > 0)
            {
                JSONObject zeroeth = nbest.getJSONObject(0);
                ret = zeroeth.getString(field);
            }
        }

        return ret;
    }

}
