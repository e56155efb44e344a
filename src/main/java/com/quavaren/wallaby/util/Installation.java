package com.quavaren.wallaby.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/** An utility class for handling application installation. */
public class Installation
{
	/**
	 * Volatile so the double-checked lock below publishes the fully read value to other threads.
	 */
	private static volatile String __identifier = null;

	/**
	 * Gets a unique installation identifier for this app on this device. The identifier will persists for the lifetime of the app or until it is uninstalled.
	 * @param context The application context.
	 * @return The installation unique identifier.
	 */
	public static String getIdentifier(Context context)
	{
		if (__identifier == null)
		{
			synchronized(Installation.class)
			{
				if (__identifier == null)
				{
					// The file lives in internal storage, so it is removed on uninstall and a
					// reinstall gets a new identifier.
					File installationFile = new File(context.getFilesDir(), "installation");
					try
					{
						if (!installationFile.exists())
							writeInstallationFile(installationFile);
						__identifier = readInstallationFile(installationFile);
						// An empty file, for instance after an interrupted write, is replaced with
						// a fresh UUID.
						if (TextUtils.isEmpty(__identifier))
						{
							writeInstallationFile(installationFile);
							__identifier = readInstallationFile(installationFile);
						}
					}
					catch (Exception e)
					{
						// Any I/O failure is rethrown unchecked and leaves the identifier null, so
						// the next call retries.
						throw new RuntimeException(e);
					}
				}
			}
		}
		return __identifier;
	}

	/** Prevent instantiation of this class. */
	private Installation()
	{
		throw new UnsupportedOperationException("Instantiation of this class is not allowed.");
	}

	private static String readInstallationFile(File installationFile) throws IOException
	{
		RandomAccessFile f = null;
		try
		{
			f = new RandomAccessFile(installationFile, "r");
			// The whole file is read; a UUID string is 36 bytes.
			byte[] bytes = new byte[(int)f.length()];
			f.readFully(bytes);
			// Decoded with the platform default charset, matching getBytes in the write.
			return new String(bytes);
		}
		finally
		{
			if (f != null)
				f.close();
		}
	}

	private static void writeInstallationFile(File installationFile) throws IOException
	{
		FileOutputStream out = null;
		try
		{
			out = new FileOutputStream(installationFile);
			String id = UUID.randomUUID().toString();
			out.write(id.getBytes());
		}
		finally
		{
			if (out != null)
				out.close();
		}
	}

}
