package vallelin.sdk.model;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

import vallelin.sdk.util.Logger2;
import vallelin.sdk.util.Utils;

public final class AdActions
{
    /**
     * Starts a phone call to the number of the action, falling back to the dialer.
     */
    public static final class CallAction implements AdActionHandler
    {
        private final Context context;
        private final AdAction action;

        public CallAction(Context context, AdAction action)
        {
            this.context = context;
            this.action = action;
        }

        /**
         * Tries a direct call first and, if starting it throws, retries the same intent as a dial
         * so the user can still place the call by hand.
         */
        @Override
        public final void execute()
        {
            // Build up the intent that we'll send off
            final Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The number is trimmed before being put after the tel: scheme; a null number string
            // would throw here, outside the try.
            callIntent.setData(Uri.parse("tel:" + action.getNumberString().trim()));

            // Attempt to call first
            boolean success = false;
            try
            {
                context.startActivity(callIntent);
                success = true;
            }
            catch (final Exception e)
            {
                // This exception means that we could not call
                Logger2.logError("Action", "Error starting phone call activity.");
            }

            // If the call failed, perform some different logic in order to make a
            // Hail Mary effort to display the phone dialer
            if (!success)
            {
                // Need to change the action because we couldn't call
                callIntent.setAction(Intent.ACTION_DIAL);

                try
                {
                    context.startActivity(callIntent);
                }
                catch (final Exception e)
                {
                    // If this failed, there isn't anything we can do
                    Logger2.logError("Action", "Unable to start phone call at all.");
                }
            }
        }
    }

    /**
     * Opens the market page for the install link of the action.
     */
    public static final class InstallAction implements AdActionHandler
    {
        private final Context context;
        private final AdAction action;

        public InstallAction(Context context, AdAction action)
        {
            this.context = context;
            this.action = action;
        }

        @Override
        public final void execute()
        {
            try
            {
                final URL url = new URL(action.getInstallString());

                final Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?" + url.getQuery()));

                link.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                context.startActivity(link);
            }
            catch (final ActivityNotFoundException e)
            {
            }
            catch (final MalformedURLException e)
            {
                Logger2.logError("Action", "Installation Url " + action.getInstallString() + " was malformed" + Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Provides a method to open a web page.
     * 
     */
    public static final class WebAction implements AdActionHandler
    {
        private final Context context;
        private final AdAction action;

        public WebAction(Context context, AdAction action)
        {
            this.context = context;
            this.action = action;
        }

        @Override
        public final void execute()
        {
            Utils.openUrl(context, action.getWebURLString());
        }
    }
}
