/*
 * Saves an image file into the device gallery from a background IntentService. saveToGallery packs
 * the path, title and subtitle into an intent, and onHandleIntent unpacks them on the service's
 * worker thread, one intent at a time. handleSaveToGallery then inserts the image through
 * MediaStore and absorbs the errors it expects.
 */
package com.cynovik.guide.manager;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.FileNotFoundException;

public class SaveToGalleryService extends IntentService {
    private static final String ACTION_SAVE = "com.cynovik.guide.manager.action.SAVE_TO_GALLERY";

    private static final String EXTRA_PARAM_IMAGE_URI = "com.cynovik.guide.manager.extra.IMAGE_URI";
    private static final String EXTRA_PARAM_IMAGE_TITLE = "com.cynovik.guide.manager.extra.IMAGE_TITLE";
    private static final String EXTRA_PARAM_IMAGE_SUBTITLE = "com.cynovik.guide.manager.extra.IMAGE_SUBTITLE";


    public SaveToGalleryService() {
        super("SaveToGalleryService");
    }


    /**
     * Can be called from any context and returns at once, while the save runs later in the
     * service.
     */
    public static void saveToGallery(Context context, String imagePath,
                                     String title, String subtitle) {
        Intent intent = new Intent(context, SaveToGalleryService.class);
        intent.setAction(ACTION_SAVE);
        intent.putExtra(EXTRA_PARAM_IMAGE_URI, imagePath);
        intent.putExtra(EXTRA_PARAM_IMAGE_TITLE, title);
        intent.putExtra(EXTRA_PARAM_IMAGE_SUBTITLE, subtitle);

        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Intents with any other action are ignored.
            if (ACTION_SAVE.equals(action)) {
                final String imagePath = intent.getStringExtra(EXTRA_PARAM_IMAGE_URI);
                final String title = intent.getStringExtra(EXTRA_PARAM_IMAGE_TITLE);
                final String subtitle = intent.getStringExtra(EXTRA_PARAM_IMAGE_SUBTITLE);
                handleSaveToGallery(imagePath, title, subtitle);
            }
        }
    }

    private void handleSaveToGallery(String imagePath, String title, String subtitle) {
        try {
            // The stored title gets the current time in milliseconds appended, so a title "Museum"
            // becomes "Museum: " followed by that number; the subtitle becomes the description.
            MediaStore.Images.Media.insertImage(getContentResolver(),
                    imagePath, title + ": " + System.currentTimeMillis(), subtitle);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(error);
        } catch (NullPointerException error) {
            error.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(error);
        } catch (SecurityException securityException) {
            securityException.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(securityException);
        }
    }
}
