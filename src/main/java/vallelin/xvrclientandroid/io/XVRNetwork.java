package vallelin.xvrclientandroid.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * An XVR based Network object that may be used for sending speech to the XVR server.
 * A builder class is provided to help aide in the construction of a valid
 * XVRNetwork object. Once built if you wish to change any parameter in the object code can use 
 * {@link #newBuilder()} to build a new object from this one.
 * 
 */
public class XVRNetwork implements Network
{
  private static final String     PARAM_REQUEST_KEY      = "User-RequestKey";
  private static final String     PARAM_AD_SERVER        = "User-AdServer";
  private static final String     PARAM_COMPRESSION      = "Compression";
  private static final String     PARAM_PHRASES          = "Phrases";
  private static final String     PARAM_AUDIO_ROUTE      = "Audio-Route";
  private static final String     PARAM_USER_AUDIO_ROUTE = "User-Audio-Route-Name";
  
  public static final String      DEFAULT_COMPRESSION    = "none";
  public static final String      DEFAULT_AUDIO_ROUTE    = "microphone";
  public static final int         DEFAULT_CHUNK_SIZE     = 1024;
  private final HashMap<String, String> parameters;
  private final URL               xvrServer;
  private final int               chunkStreamingSize;

  private BufferedReader          inputStream;
  private OutputStream            outputStream;
  private HttpURLConnection       connection;

  private XVRNetwork(Builder builder) 
  {
    // The map starts with the builder's headers, and the fixed entries below are put afterwards,
    // so they override any builder header with the same key, except the auth token.
    parameters = new HashMap<String, String>(11);
    parameters.putAll(builder.headers);
    
    parameters.put("accept", "application/json");
    parameters.put("api-version", "2");
    // This token value is sent only when the builder supplies no Auth-Token header of its own.
    if (!parameters.containsKey("Auth-Token")) {
      parameters.put("Auth-Token", "YOUR_AUTH_TOKEN");
    }

    parameters.put("Content-Type", "audio");
    // The stated sample rate must match the audio actually written, or the server reads the
    // samples at the wrong speed.
    parameters.put("Sample-Rate", "16000");
    parameters.put("User-AdSegment", "BaseAudio");
    
    xvrServer = builder.xvrUrl;
    chunkStreamingSize = builder.chunksize;
  }
  
  /**
   * Return a new Builder object used to build a different XVRNetwork object based off this current one.
   * <br/>
   * This does not modify the XVRNetwork this call was made on.
   * 
   * @return The builder
   */
  public Builder newBuilder()
  {
    // Only the named settings are copied; extra headers added through addHeader are not carried
    // into the new builder.
    return new Builder(getRequestKey())
      .phrases(getPhrases())
      .compression(getCompression())
      .audioRoute(getAudioRoute())
      .userAudioRoute(getUserAudioRoute())
      .chunksize(getChunkSize())
      .adServer(getAdServer())
      .xvrServer(getXvrServer());
  }
  
  /**
   * Gives the request key for the network. Request keys are used to map server confirmations
   * to an application or session.
   * 
   * @return The request key.
   */
  public String getRequestKey()
  {
    return parameters.get(PARAM_REQUEST_KEY);
  }
  
  /**
   * Gives the address of the advertising server. 
   * 
   * @return The address of the advertising server for the ASR server.
   * @see Builder#adServer(String)
   */
  public String getAdServer()
  {
    return parameters.get(PARAM_AD_SERVER);
  }
  
  /**
   * Gives the compression type of the ASR Network object. Will be <code>none</code> for either a non compressed network stream or one with an unknown type. 
   * 
   * @return The compression type
   */
  public String getCompression()
  {
    return parameters.get(PARAM_COMPRESSION);
  }
  
  /**
   * Gives all phrases that are assigned to this network. May be empty for a wildcard. 
   * @return The grammar to send through the network
   */
  public String getPhrases()
  {
    return parameters.get(PARAM_PHRASES);
  }
  
  /**
   * Gives the audio route to be used for the ASR network. This is not the name sent in the request headers. This name describes where the data for this network came from.
   * It is expected that users call {@link #getUserAudioRoute()} to obtain a name for debug purposes. 
   * @return The route this Network connects to.
   */
  public String getAudioRoute()
  {
    return parameters.get(PARAM_AUDIO_ROUTE);
  }
  
  /**
   * Same as {@link #getAudioRoute()} except that this returns the user given name for the audio route. 
   * @return The name of the audio route.
   * @see Builder#userAudioRoute(String)
   */
  public String getUserAudioRoute()
  {
    return parameters.get(PARAM_USER_AUDIO_ROUTE);
  }

  /**
   * Return the xvr server's url. This likely will never change for most users. 
   * @return The XVR server.
   */
  public String getXvrServer()
  {
    // The URL is returned as a string so newBuilder can pass it back through xvrServer(String).
    return xvrServer.toString();
  }

  /**
   * Returns the chunk size used for this network. May only be set by the builder. 
   * @return The size of each chunk
   * @see Builder#chunksize(int)
   */
  public int getChunkSize()
  {
    return chunkStreamingSize;
  }
  
  @Override
  public void connect() throws IOException
  {
    synchronized (this) {
      // Any previous connection and its streams are released first, so calling connect twice
      // starts a fresh request.
      close();
      
      connection = (HttpURLConnection) xvrServer.openConnection();
      connection.setDoOutput(true);
      connection.setDoInput(true);

      // Chunked mode must be set before the output stream is opened; a size of 0 lets
      // HttpURLConnection choose its default chunk length.
      connection.setChunkedStreamingMode(chunkStreamingSize);

      // Headers must be set before the first write, because opening the output stream starts the
      // request.
      for (String key : parameters.keySet()) {
        connection.setRequestProperty(key, parameters.get(key));
      }
    }
  }
  
  @Override
  public void write(short[] data) throws IOException
  {
    // Converting to bytes first means both write forms share the connection check and locking of
    // the byte version.
    byte[] toWrite = IOUtils.shortToByte(data);
    write(toWrite);
  }
  
  @Override
  public void write(byte[] data) throws IOException
  {
    synchronized (this) {
      // Writing without a prior connect throws IllegalStateException instead of a
      // NullPointerException.
      throwIfNotConnected();
      
      // The output stream is opened lazily and reused, so consecutive writes go into the same
      // request body.
      if(outputStream == null) {
        outputStream = connection.getOutputStream();
      }
      outputStream.write(data, 0, data.length);
    }
  }
  
  @Override
  public String response() throws IOException
  {
    synchronized (this) {
      throwIfNotConnected();
      
      if(inputStream == null) {
        // Getting the input stream ends the request body and waits for the server's reply.
        inputStream = new BufferedReader(new InputStreamReader(connection.getInputStream()));
      }
      
      final StringBuilder stringBuffer = new StringBuilder();
      String line;
      // readLine drops line breaks, so a response over several lines is joined with no separators.
      while ((line = inputStream.readLine()) != null) {
        stringBuffer.append(line);
      }
      return stringBuffer.toString();
    }
  }

  @Override
  public void close() throws IOException
  {
    // Every resource is still released if one close fails; only the last IOException caught is
    // rethrown.
    IOException caughtException = null;
    synchronized (this) {
      if(outputStream != null) {
        try {
          // Flushing before closing sends any buffered chunk before the request is ended.
          outputStream.flush();
          outputStream.close();
        } catch(IOException e) {
          caughtException = e;
        }
      }
      
      if(inputStream != null) {
        try {
          inputStream.close();
        } catch(IOException e) {
          caughtException = e;
        }
      }
      
      if(connection != null) {
        connection.disconnect();
      }
      // The fields are cleared even after failures, so isConnected reports false and a later
      // connect starts clean.
      outputStream = null;
      inputStream = null;
      connection = null;
    }
    
    // The exception is thrown outside the lock so the state is already reset when the caller sees
    // it.
    if (caughtException != null) {
      throw caughtException;
    }
  }
  
  @Override
  public boolean isConnected()
  {
    synchronized(this) {
      // Connected only means a connection object exists; the server may not have been reached yet.
      return connection != null;
    }
  }
  
  /**
   * Helper for throwing an exception and preventing code duplication.
   * @throws IllegalStateException If the network is not connected
   */
  private void throwIfNotConnected()
  {
    if (!isConnected()) {
      throw new IllegalStateException("Network is currently not connected.");
    }
  }
  
  /**
   * The Builder used to build a valid {@link XVRNetwork}. There is no guarantee that
   * any configuration with this builder class will produce a valid XVRNetwork object.
   * The use of {@link #requestKey(String)} is optional, but will set the default values for the
   * other values with specific defaults.
   * 
   * 
   */
  static public class Builder
  {
    private URL                     xvrUrl;
    private HashMap<String, String> headers;
    private int                     chunksize;

    /**
     * Initialize a new Builder with the default paramters except for the request key.
     * 
     * @param requestKey
     *          Must be set. It the Application's way of recognizing the stream
     *          through the server. May not be <code>null</code>
     * 
     * @throws IllegalStateException If the default server URL is invalid (never thrown under normal circumstances) 
     */
    public Builder(String requestKey)
    {

      try {
        // A fixed literal URL; the catch covers MalformedURLException, which is an IOException.
        xvrUrl = new URL("https://speech.vendor.example/stream");
      } catch (IOException e) {
        throw new IllegalStateException("The default parameters are not valid URLs.", e);
      }
      
      headers = new HashMap<String, String>(10);
      chunksize = DEFAULT_CHUNK_SIZE;
      
      // The request key is not checked for null here, unlike the other settings.
      requestKey(requestKey);
      
      compression(DEFAULT_COMPRESSION);
      userAudioRoute(DEFAULT_AUDIO_ROUTE);
      audioRoute(DEFAULT_AUDIO_ROUTE);
      
      // The default goes through adServer(String), so its scheme is removed and only the host part
      // is stored.
      adServer("https://ads.vendor.example/");
      
      // An empty phrase string is the wildcard default, so later calls with an empty collection
      // keep it.
      phrases("");
    }
    
    /**
     * Adds the header to the parameter list.
     * 
     * @param header The header key
     * @param value The value of the header
     * @return This Builder
     */
    public Builder addHeader(String header, String value) {
      headers.put(header, value);
      return this;
    }

    /**
     * Sets the request key for the stream. Alternative to {@link Builder#addHeader(String, String)}
     * 
     * @param requestKey
     *          The name for the stream
     * @return this
     */
    public Builder requestKey(String requestKey)
    {
      return addHeader(PARAM_REQUEST_KEY, requestKey);
    }
    
    /**
     * Sets the audio route to <code>audio</code>. This is not the user's name, but instead
     * how the xvr server identifies it.<br/>
     * The default value is {@link XVRNetwork#DEFAULT_AUDIO_ROUTE}
     * 
     * @param audio
     *          the audio route. May not be <code>null</code>
     * @return This Builder
     */
    public Builder audioRoute(String audio)
    {
      IOUtils.throwIfNull(audio);
      return addHeader(PARAM_AUDIO_ROUTE, audio);
    }
    
    /**
     * Sets the user's audio route name for debug purposes.<br/>
     * The default value is {@link XVRNetwork#DEFAULT_AUDIO_ROUTE}
     * 
     * @param audio
     *          the audio routes name. May not ber  <code>null</code>
     * @return This Builder
     */
    public Builder userAudioRoute(String audio)
    {
      IOUtils.throwIfNull(audio);
      return addHeader(PARAM_USER_AUDIO_ROUTE, audio);
    }
    
    /**
     * Sets the streaming chunksize for writting to the server. Performing a write call with a chunk size smaller than <code>chunksize</code> may result in undefined behavior.
     * The default value is {@link XVRNetwork#DEFAULT_CHUNK_SIZE}
     * 
     * @param chunksize
     *          The chunk size to set
     * @return this
     * @throws IllegalArgumentException if chunksize is negative. 0 is a valid value and indicates it can be the size of any chunk. 
     */
    public Builder chunksize(int chunksize) {
      // Zero is accepted and passed to setChunkedStreamingMode, which then picks its own chunk
      // length.
      if (chunksize < 0) {
        throw new IllegalArgumentException("Chunk size can not be negative.");
      }
      this.chunksize = chunksize;
      return this;
    }
    
    /**
     * Sets the Arrays of sentences which denote the responses to be recognized in the ASR server.<br/>
     * XVR uses
     * a comma separated list for this (without spaces betwen commas). Calling with an
     * empty array leaves the phrases unchanged. 
     * 
     * @param sentences
     *          The response to be identified. May not be <code>null</code>
     * @return this
     */
    public Builder phrases(String[] sentences)
    {
      IOUtils.throwIfNull(sentences);
      return phrases(Arrays.asList(sentences));
    }
    
    /**
     * Sets the collection of sentences which denote the responses to be recognized in the ASR server.<br/>
     * XVR uses
     * a comma separated list for this (without spaces betwen commas). Calling with an
     * empty collection leaves the phrases unchanged. 
     * 
     * @param sentences
     *          The sentences to set. May not be <code>null</code>
     * @return this
     */
    public Builder phrases(Collection<String> sentences)
    {
      IOUtils.throwIfNull(sentences);
      
      Iterator<String> sentenceIt = sentences.iterator();
      // An empty collection leaves the previous phrases value as it was instead of clearing it.
      if(sentenceIt.hasNext()) {
        StringBuilder build = new StringBuilder(sentenceIt.next());
        while(sentenceIt.hasNext()) {
          // Items are joined with a bare comma, for example ["yes","no"] becomes "yes,no"; commas
          // inside an item are not escaped.
          build.append(",").append(sentenceIt.next());
        }
        phrases(build.toString());
      }
      
      return this;
    }

    /**
     * Sets the context for how the ASR server should understand the sentences recognized.
     * XVR uses
     * a comma separated list for this (without spaces betwen commas). Calling with
     * <code>""</code> results in a wildcard.
     * 
     * @param context The context to add. May not be <code>null</code>
     * @return this
     */
    Builder phrases(String context)
    {
      IOUtils.throwIfNull(context);
      return addHeader(PARAM_PHRASES, context);
    }
    
    /**
     * Sets the compression format to use in the network streaming.<br/>
     * The default value is {@link XVRNetwork#DEFAULT_COMPRESSION}
     * 
     * @param format
     *          The format to use
     * @return this
     */
    public Builder compression(String format)
    {
      IOUtils.throwIfNull(format);
      return addHeader(PARAM_COMPRESSION, format);
    }

    /**
     * Same as {@link #adServer(String)} except it accepts a URL object instead of a string.
     * 
     * @param adServer
     *          The adserver url
     * @return this
     * @see #adServer(String)
     */
    public Builder adServer(URL adServer)
    {
      IOUtils.throwIfNull(adServer);
      
      return adServer(adServer.toString());
    }
    
    /**
     * Sets the user set address to the servers for speech processing
     * related services. 
     * Removes "https://" and "http://" from the string.
     * 
     * @param adServer The XFP servers address.
     * @return this
     */
    public Builder adServer(String adServer)
    {
      IOUtils.throwIfNull(adServer);
      adServer = adServer.replace("https://", "");
      adServer = adServer.replace("http://", "");
      addHeader(PARAM_AD_SERVER, adServer);
      return this;
    }
    
    /**
     * Sets the server's url. This requires being in a valid format
     * or an exception will be thrown. Not calling this will result in using the
     * default server's address. 
     *  
     * @param xvrServer The xvr server's address. 
     * @return this
     * @throws IllegalArgumentException <code>xvrServer</code> is not a valid url.
     */
    public Builder xvrServer(String xvrServer)
    {
      try
      {
        return xvrServer(new URL(xvrServer));
      } catch(MalformedURLException e)
      {
        // The checked MalformedURLException is wrapped so the builder chain stays unchecked.
        throw new IllegalArgumentException("\"" + xvrServer + "\" is not a valid URL.", e);
      }
    }
    
    /**
     * Sets the server's url (ex. https://speech.vendor.example/stream/). Once called speech can be processed through the server.
     * @param xvrServer The xvr server's address. May not be <code>null</code>
     * @return this
     */
    public Builder xvrServer(URL xvrServer)
    {
      IOUtils.throwIfNull(xvrServer);
      xvrUrl = xvrServer;
      return this;
    }
    
    /**
     * Build the object. This does not check the integrity of the settings used nor does it reset the Builder back to the default values.
     * 
     * @return the newly constructed XVRNetwork object.
     */
    public XVRNetwork build() {
      // The constructor copies the headers, so later builder changes do not affect this network.
      return new XVRNetwork(this);
    }
  }
}
