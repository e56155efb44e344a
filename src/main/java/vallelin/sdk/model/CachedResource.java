package vallelin.sdk.model;

import android.net.Uri;
import android.os.Parcel;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import vallelin.sdk.cache.Cache2;
import vallelin.sdk.cache.CacheFactory;
import vallelin.sdk.cache.Snapshot;
import vallelin.sdk.error.CacheException;
import vallelin.sdk.rest.HttpClient;
import vallelin.sdk.util.Logger2;
import vallelin.sdk.util.Utils;

/**
 * Represents a remote object that is cached on the device's local storage. 
 */
public class CachedResource  
{
	private static final Cache2 NAKEDCACHE = new Cache2() {

		@Override
		public String getDirectory() 
		{
			return null;
		}

		@Override
		public Snapshot get(String key) 
		{
			return null;
		}

		@Override
		public boolean remove(String key)
		{
			return false;
		}

		@Override
		public OutputStream edit(String key)
		{
			return null;
		}
	};
	
	private final Uri mCreatedUrl;
	private final Cache2 mCacheFolder;

	CachedResource(Parcel in)
	{
		mCreatedUrl = in.readParcelable(Uri.class.getClassLoader());
		String parent = in.readString();
		// A null directory was written for a resource without a real cache, so it is restored with
		// the no-op cache.
		if (parent == null)
		{
			mCacheFolder = NAKEDCACHE;
		}
		else
		{
			mCacheFolder = CacheFactory.open(new File(parent));
		}
	}

    /**
     * Constructs a cache backed by the given url. The backing content will not be downloaded, use {@link vallelin.sdk.model.CachedResource#preFetch(DownloadListener)}
     * to download the content. 
     * <br>
     * @param sourceUrlString the url to download the content
     * @param destinationCacheFolder the folder to use as a cache to fetch an instance.
     */
	public CachedResource(String sourceUrlString, Cache2 destinationCacheFolder)
	{
		this(sourceUrlString, destinationCacheFolder, false);
	}

    /**
     * Constructs a cache for the given url. If given, the content will be downloaded if pre-fetch is set to true. 
     * <br>
     * @param sourceUrlString the url to download the content
     * @param destinationCacheFolder the folder to use as a cache to fetch an instance.
     * @param preFetch start the prefetch in the background (will not notified)
     */
	public CachedResource(String sourceUrlString, Cache2 destinationCacheFolder, boolean preFetch)
	{
		// Blank urls are rejected up front because the scheme and cache file name are derived from
		// the url.
		if (sourceUrlString == null || sourceUrlString.trim().isEmpty())
			throw new IllegalArgumentException("Url can not be empty.");

		mCreatedUrl = Uri.parse(sourceUrlString);

		mCacheFolder = destinationCacheFolder == null ? NAKEDCACHE : destinationCacheFolder;

		if (preFetch)
			preFetch(null);
	}

	private static void closeSilently(Closeable stream) 
	{
		try {
			if (stream != null)
				stream.close();
		} catch (IOException ex) 
		{
			Logger2.logError("SdkResource", "Could not close stream.", ex);
		}
	}

	private void downloadFromInternet(final DownloadListener callback) 
	{
		Request webRequest = new Request.Builder().url(mCreatedUrl.toString()).build();

		Call call = HttpClient.getInstance().newCall(webRequest);

		// The download runs on the HTTP client's thread and returns at once; the listener has no
		// methods, so completion is only observable through location().
		call.enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e)
			{
				// DownloadListener has no callback methods to notify
				if (callback != null) {
					location();
					new CacheException("Error downloading file " + mCreatedUrl.toString(), e);
				}
			}

			@Override
			public void onResponse(Call call, Response response)
			{
				if (!response.isSuccessful()) {
					response.close();
					if (callback != null) {
						location();
						new CacheException("Response for " + response.request().url() + " was not successful. Code: " + response.code() + ".");
					}
					return;
				}

				try {
					// A write failure is routed to the failure path so both cases end the same
					// way.
					writeToFile(response);

				} catch (IOException e) {
					onFailure(call, e);
					return;
				}

				if (callback != null)
					location();
			}

		});
	}

	private void writeToFile(Response response) throws IOException 
	{
		final byte buffer[] = new byte[1024];

		OutputStream file = null;
		BufferedInputStream input = null;

		try 
		{
			input = new BufferedInputStream(response.body().byteStream());
			// The no-op cache returns null here, so writing then throws and is treated as a
			// download failure.
			file = mCacheFolder.edit(getCacheFileName());
			if (file == null)
				throw new IOException("No cache available to write " + getCacheFileName());

			// A read of zero bytes is written as nothing and the loop continues; only -1 ends it.
			for (int count; (count = input.read(buffer)) >= 0; ) {
				file.write(buffer, 0, count);
			}
		}
		finally
		{
			closeSilently(file);
			closeSilently(input);
		}
	}

    /**
     * Deletes the cache associated with this resource. 
     */
	public final void deleteCache()
	{
		mCacheFolder.remove(getCacheFileName());
	}

	public int describeContents()
	{
		return 0;
	}

	@Override
	public boolean equals(Object o)
	{
		if (o != null && o instanceof CachedResource)
		{
			if (o == this)
				return true;

			CachedResource that = (CachedResource)o;

			// Two resources match only if both the url and the cache directory match, with a null
			// directory equal only to another null.
			return mCreatedUrl.equals(that.mCreatedUrl) && Utils.isEqual(mCacheFolder.getDirectory(), that.mCacheFolder.getDirectory());
		}

		return false;
	}

	/**
	 * Returns the file name that this data type should be saved as.
	 */
	String getCacheFileName() 
	{
		// The host and path become one flat name; for example host "a.com" and path "/x/y.mp3"
		// give "a.com_x_y.mp3.tmp". The query is ignored, so urls differing only in query share
		// one file.
		return (mCreatedUrl.getHost() + (mCreatedUrl.getPath() == null ? "" : mCreatedUrl.getPath())).replace('/', '_') + ".tmp";
	}

	@Override
	public int hashCode() 
	{
		int hashCode = mCreatedUrl.hashCode() * 13;

		// A null directory contributes 37, keeping this consistent with equals.
		hashCode +=  37 * (mCacheFolder.getDirectory() != null ? mCacheFolder.getDirectory().hashCode() : 1);

		return hashCode;
	}

    /**
     * Gets the location of this resource. 
     */
	public final Uri location()
	{
		// Returns the cached file once one exists, otherwise the remote url, so callers work
		// before and without a download.
		final Snapshot snap = mCacheFolder.get(getCacheFileName());
		// If we have a snapshot, use it.
		if (snap != null)
		{
			return Uri.parse(snap.getPath());
		}

		return mCreatedUrl;
	}

    /**
     * The url which this resource was created with.
     */
	public final Uri originalLocation()
	{
		return mCreatedUrl;
	}

    /**
     * Downloads the contents of this resource from a remote source.
     */
	public final void preFetch(DownloadListener callback) 
	{
		String  scheme = mCreatedUrl.getScheme();

		// getScheme() is null for a url without a scheme, which throws here.
		if (scheme.equals("http") || scheme.equals("https"))
		{
			downloadFromInternet(callback);

			return;
		}

		Logger2.logError("File", "The scheme " + scheme + " is not currently supported for pre-caching.");
		
		location();
		new CacheException("The scheme " + scheme + " is not currently supported for pre-caching.");
	}

	@Override
	public String toString()
	{
		final StringBuilder builder = new StringBuilder();

		builder.append(getClass().getSimpleName()).append("{")
				.append("\ncreated url: ").append(mCreatedUrl)
				.append("}");

		return builder.toString();
	}

	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeParcelable(mCreatedUrl, flags);
		// Writing the directory, possibly null, lets the parcel constructor rebuild either a real
		// cache or the no-op one.
		String parent = mCacheFolder.getDirectory();
		dest.writeString(parent);
	}

	public interface DownloadListener
	{
	}
}
