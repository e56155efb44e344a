package vallelin.xvrclientandroid.io;

import java.io.Closeable;
import java.io.IOException;

/**<p>
 * This interface provides a network object that can connect and send speech to a speech server, such as the XVR server.
 * It also provides functionality for reading back the ASR response. 
 * Users of this class are expected to call {@link #connect()} prior to any call to either {@link #write(short[])} or {@link #write(byte[])}.
 * </p><p>
 * After the user is done writing to the network
 * a call to {@link #response()} should be made. Performing
 * any writes after calling that will throw an exception.
 * </p><p>
 * If the user needs to send more data to a Network object after obtaining the response they should call {@link #close()}, followed by a call
 * to {@link #connect()} and then any write calls.
 * </p>
 */
public interface Network extends Closeable
{
  /**
   * Connect to the server.<br/>
   * A second call to connect will close the currently open connection and start a new one. 
   * 
   * @throws IOException If any error occurs when connecting to the network
   */
  void connect() throws IOException;
  
  /**
   * Convert a audio stream from PCM 16 form to 8bit ulaw encoded form. 
   * If the type of audio chunks that the Network object will write do not match the audio data type given by the AudioRecorder object then network will not be able to send any data.
   * @param data The audio data to write
   * 
   * @throws IOException If anything occurs when writing to the network
   * @throws IllegalStateException If a call to {@link #response()} is performed. 
   */
  void write(short[] data) throws IOException;
  
  /**
   * Send the audio data across the network. The datatype of data<code>data</code> will not be converted before being sent. 
   * As long as the network object is not closed multiple write calls may be made before a call to {@link #response} is
   * performed.
   * 
   * @param data The audio data to write
   * 
   * @throws IOException if anything occurs when writing to the network
   * @throws IllegalStateException If a write call is made after obtaining the response.
   */
  void write(byte[] data) throws IOException;
  
  /**
   * Returns the response form the ASR server.<br/>
   * This method may only be called once in a single request. If called more than once an exception willl be thrown. 
   * 
   * @return The response from the ASR server
   * @throws IOException If any error occurs when obtaining the response.
   */
  String response() throws IOException;
  
  /**
   * Close the network and prevent all future reads and writes.<br />
   * If this is called after a call to response then close will not throw an exception.
   * If this is called without having been called after a response then 
   * it will attempt to abort the connection.
   * 
   * @throws IOException If any error occurs while closing the network
   */
  @Override
  void close() throws IOException;
  
  /**
   * Indicates whether the Network is currently connected. 
   * 
   * @return <code>true</code> When the Network is connected
   */
  boolean isConnected();
}
