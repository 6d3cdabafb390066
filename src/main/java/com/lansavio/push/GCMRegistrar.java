/*
 * Obtains a push registration token for a Google project number and passes it, or null on failure,
 * to a handler supplied by the caller. registerForPush stores the context and handler and checks
 * Google Play services. If the check fails it reports null at once; otherwise it starts a
 * background thread that asks InstanceID for a token. That thread retries only on
 * SERVICE_NOT_AVAILABLE, sleeping longer each time, and reports null early so the app need not
 * wait. The handler can therefore be called twice, first with null and later with a token.
 */
package com.lansavio.push;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;
import com.lansavio.push.utils.Log;

import java.io.IOException;

public class GCMRegistrar {

		private Context appContext;
        private RegisteredHandler registeredHandler;

        /**
         * Upper bound on token attempts. With 5, the first four SERVICE_NOT_AVAILABLE failures are
         * followed by waits of 10, 20, 30 and 40 seconds.
         */
        private static int GCM_RETRY_COUNT = 5;
		
        /**
         * Receives the token on success or null on any failure. It runs on the background thread
         * once a token request starts, or on the caller's thread when Play services are
         * unavailable or the start throws.
         */
        interface RegisteredHandler {
            void complete(String registrationId);
        }
        
        /**
         * Context and callback are kept in fields; a registration still running keeps the ones it
         * started with, so a second call does not replace its handler.
         */
        public void registerForPush(Context context, String googleProjectNumber, RegisteredHandler callback) {
			  appContext = context;
          registeredHandler = callback;

          Log.i("!!!Google project number" + googleProjectNumber);

          // Any throwable from the availability check or from starting the thread ends in
          // complete(null) on the calling thread.
          try {
              if(checkPlayServices())
                  registerInBackground(googleProjectNumber);
              else {
                  Log.e("No valid Google Play services APK found.");
                  // Don't make them wait any longer to send an error.
                  registeredHandler.complete(null);
              }
          }
        catch (final Throwable t) {
            Log.e("Could not register with GCM due to an error with the AndroidManifest.xml file or with 'Google Play services'." + t);
            // Don't make them wait any longer to send an error.
            registeredHandler.complete(null);
          }
		}

        /**
         * Checks whether the Google Play Store is installed and not labelled "Market".
         */
        private boolean isGooglePlayStoreInstalled() {
          try {
              PackageManager pm = appContext.getPackageManager();
              // When the store package is absent this throws NameNotFoundException, which the
              // catch turns into false.
              PackageInfo info = pm.getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES);
              String label = (String) info.applicationInfo.loadLabel(pm);
              return (label != null && !label.equals("Market"));
          }
          catch (Throwable e) {
              return false;
          }
      }

        /**
         * Returns true only for ConnectionResult.SUCCESS. The resolvable-error test only chooses
         * between an info log and a warning log, and both paths return false without prompting the
         * user.
         */
        private boolean checkPlayServices() {
          GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
          int result = googleAPI.isGooglePlayServicesAvailable(appContext);
          if (result != ConnectionResult.SUCCESS) {
              if (googleAPI.isUserResolvableError(result) && isGooglePlayStoreInstalled()) {
                  Log.i("Google Play services Recoverable Error: " + result);
              }
              else {
                  Log.w("Google Play services error: " + "This device is not supported. Code:" + result);
              }
              return false;
          }
          return true;
      }
        
        private void registerInBackground(final String googleProjectNumber) {
            final Context appContext = this.appContext;
            final RegisteredHandler registeredHandler = this.registeredHandler;
            Thread bgThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean completeFired = false;
                    int count = 0;

                    // Trace when the service is unavailable every time: count 0 sleeps 10 s and
                    // count 1 sleeps 20 s; count 2 fires complete(null) and then sleeps 30 s;
                    // count 3 sleeps 40 s; count 4 only logs and increments, so the loop ends with
                    // no further callback.
                    while (count < GCM_RETRY_COUNT) {
                        try {
                            InstanceID instanceID = InstanceID.getInstance(appContext);
                            String token = instanceID.getToken(googleProjectNumber,  "GCM", null);

                            // A success after the early null at count 2 delivers this token as a
                            // second callback.
                            registeredHandler.complete(token);

                            break;
                        } catch (IOException e) {
                            if ("SERVICE_NOT_AVAILABLE".equals(e.getMessage())) {
                                if (count >= GCM_RETRY_COUNT - 1) {
                                    Log.e("GCM_RETRY_COUNT of " + GCM_RETRY_COUNT + " exceed! Could not get a Google Registration Id" + e);
                                    count++;
                                    continue;
                                }
                                Log.i("Google Play services returned SERVICE_NOT_AVAILABLE error. Current retry count: " + count + e);
                                // Each retry waits 10 seconds longer than the last;
                                // notify the complete with null here so the app can continue to open
                                if (count == 2) {
                                    registeredHandler.complete(null);
                                    completeFired = true;
                                }

                                try {
                                    Thread.sleep((count + 1) * 10000);
                                } catch (Throwable t) {
                                }
                                count++;
                                continue;
                            }
                            else
                                Log.e("Error Getting Google Registration ID" + e);
                        } catch (Throwable t) {
                            Log.e("Error Getting Google Registration ID" + t);
                            registeredHandler.complete(null);
                            break;
                        }
                        // Reached only for an IOException other than SERVICE_NOT_AVAILABLE. The
                        // flag stops a second null when one was already sent at count 2.
                        if (!completeFired)
                            registeredHandler.complete(null);
                        // Should only get to here if an exception above happends
                        break;
                    }
                }
            });
            bgThread.start();
        }
	}
