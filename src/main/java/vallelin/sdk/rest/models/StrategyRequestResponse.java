package vallelin.sdk.rest.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * Encapsulates the information returned from a call to the Creative Selection
 * Webservice. This holds all of the strategies returned from the call.
 */
public class StrategyRequestResponse
{
    @SerializedName("strategies")
    private ArrayList<Strategy> mStrategies;

    /**
     * Restores a StrategyRequestResponse object from a file
     *
     * @param aFile The file to restore
     * @return The restored file.
     * @throws IOException If the file does not contain a valid StrategyRequestResponse
     *                     or is otherwise corrupted
     */
    public static StrategyRequestResponse restore(File aFile) throws IOException
    {
        // The file is read as UTF-8 to match save(). If read() throws, the reader is never closed.
        InputStreamReader reader = new InputStreamReader(new FileInputStream(aFile), "UTF-8");
        StringBuilder jsonString = new StringBuilder();

        char[] charBuffer = new char[1024];
        int numRead;
        // Loops until read() returns -1 at end of stream. The buffer holds 1024 chars per pass.
        while ((numRead = reader.read(charBuffer)) > 0)
        {
            jsonString.append(charBuffer, 0, numRead);
        }
        reader.close();

        final Gson gson = new GsonBuilder().create();
        // If the file is empty, Gson returns null instead of throwing. Malformed JSON raises
        // JsonSyntaxException, which is unchecked. Both are reported as an IOException.
        final StrategyRequestResponse response;
        try
        {
            response = gson.fromJson(jsonString.toString(), StrategyRequestResponse.class);
        }
        catch (JsonParseException e)
        {
            throw new IOException("Invalid StrategyRequestResponse in " + aFile.getAbsolutePath(), e);
        }
        if (response == null)
        {
            throw new IOException("Empty StrategyRequestResponse in " + aFile.getAbsolutePath());
        }
        return response;
    }

    /**
     * Save a StrategyRequestResponse to the file as JSON
     *
     * @param aResponse Teh StrategyRequestResponse to serialize
     * @param aFile The file to save the object to, will create the file if it does not exist
     * @throws IOException If the file can not be written.
     */
    public static void save(StrategyRequestResponse aResponse, File aFile) throws IOException
    {
        // createNewFile() fails when the parent folder is missing. The stream opened below would
        // also create the file anyway.
        if (!aFile.exists())
        {
            if (!aFile.createNewFile())
            {
                throw new IOException("Can not create file " + aFile.getAbsolutePath());
            }
        }

        final Gson gson = new GsonBuilder().create();
        final String jsonString = gson.toJson(aResponse);

        // append=false truncates any existing content, so the file holds only this response. If
        // write() throws, the writer is not closed.
        FileOutputStream fileOut = new FileOutputStream(aFile, false);
        OutputStreamWriter writer = new OutputStreamWriter(fileOut, "UTF-8");

        writer.write(jsonString);
        writer.close();
    }

    public int numberOfStrategies()
    {
        // mStrategies is null when the JSON has no "strategies" key, and this counts that as 0.
        return (mStrategies == null)? 0 : mStrategies.size();
    }

    public Strategy strategyAt(int aIndex)
    {
        // Gives null for an index past the end. A negative index throws.
        return (mStrategies != null && aIndex < mStrategies.size())? mStrategies.get(aIndex) : null;
    }
}
