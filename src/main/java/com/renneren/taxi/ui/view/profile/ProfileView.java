/*
 * Shows the signed-in driver's and taxi's details, read from the shared MainActivity.driver and
 * MainActivity.taxi, and lets the driver replace the profile photo. Tapping the photo opens a
 * chooser of gallery and camera apps. The result arrives in onActivityResult, which decodes a
 * downscaled bitmap and marks the photo as unsaved by clearing shouldGoBack. Back navigation then
 * asks whether to save. Saving Base64-encodes the bitmap, uploads it in the background and sends
 * the returned URL to the session API; on success the driver is stored in preferences and the
 * status view is shown.
 */
package com.renneren.taxi.ui.view.profile;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.renneren.data.api.service.ApiCompletion;
import com.renneren.data.api.session.SessionApiManager;
import com.renneren.settings.Preferences;
import com.renneren.taxi.MainActivity;
import com.renneren.taxi.R;
import com.renneren.taxi.ui.view.registration.RegistrationManager;
import com.renneren.taxi.ui.view.status.StatusView;
import com.renneren.ui.DRActivity;
import com.renneren.ui.UIManager;
import com.renneren.ui.view.DRView;
import com.renneren.util.ImageViews;
import com.renneren.util.Interfaces;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ProfileView extends DRView implements View.OnClickListener {

    /**
     * Starts with the downloaded photo or the placeholder, and is replaced by the picked bitmap
     * once one decodes.
     */
    private ImageView driverImageView;
    /**
     * Holds the last successfully decoded pick, which saveImageUrl encodes. It stays null until a
     * pick decodes, so saving depends on onActivityResult having set it first.
     */
    private Bitmap bitmap;
    /**
     * True while there is no unsaved photo. onActivityResult sets it false after a decode; a
     * successful save or a Cancel in the save prompt sets it back to true.
     */
    private boolean shouldGoBack = true;

    public ProfileView(DRActivity drActivity, ViewGroup parentView) {
        super(drActivity, parentView, R.layout.view_profile);

        // Each text field falls back to "No definido" when its value is null. The taxi model uses
        // 0 as its missing value instead.
        drActivity.unlockOrientationMode();

        View driverInfoCardView = view.findViewById(R.id.profile_driver_info_card_view);
        View taxiInfoCardView = view.findViewById(R.id.profile_taxi_info_card_view);

        ((TextView) view.findViewById(R.id.driver_name_text_view)).setText(MainActivity.driver.getName());
        ((RatingBar) view.findViewById(R.id.driver_rating_bar)).setRating(MainActivity.driver.getRating());
        ((TextView) driverInfoCardView.findViewById(R.id.email_text_view)).setText(MainActivity.driver.getEmail() != null ? MainActivity.driver.getEmail() : "No definido");
        ((TextView) driverInfoCardView.findViewById(R.id.document_text_view)).setText(MainActivity.driver.getDocument() != null ? MainActivity.driver.getDocument() : "No definido");
        ((TextView) driverInfoCardView.findViewById(R.id.home_phone_text_view)).setText(MainActivity.driver.getHomePhone() != null ? MainActivity.driver.getHomePhone() : "No definido");
        ((TextView) driverInfoCardView.findViewById(R.id.phone_text_view)).setText(MainActivity.driver.getPhone() != null ? MainActivity.driver.getPhone() : "No definido");
        ((TextView) driverInfoCardView.findViewById(R.id.address_text_view)).setText(MainActivity.driver.getAddress() != null ? MainActivity.driver.getAddress() : "No definido");

        ((TextView) taxiInfoCardView.findViewById(R.id.plate_text_view)).setText(MainActivity.taxi.getPlate() != null ? MainActivity.taxi.getPlate() : "No definido");
        ((TextView) taxiInfoCardView.findViewById(R.id.model_text_view)).setText(MainActivity.taxi.getModel() != 0 ? "" + MainActivity.taxi.getModel() : "No definido");

        view.findViewById(R.id.change_password_button).setOnClickListener(this);

        // The three parts are always joined with single spaces, even when a part is empty. For
        // example, a service type named "Sedan", a null brand and a premium, plus taxi give "Sedan
        // Premium - Plus".
        String vehicleString = "";
        vehicleString += (MainActivity.taxi.getServiceType() != null ? MainActivity.taxi.getServiceType().getName() : "");
        vehicleString += " ";
        vehicleString += (MainActivity.taxi.getBrand() != null ? MainActivity.taxi.getBrand() : "");
        vehicleString += " ";
        // Premium and plus gives "Premium - Plus", premium alone gives "Premium", plus alone gives
        // "Plus", and neither gives an empty string.
        vehicleString += (MainActivity.taxi.isPremium() ? (MainActivity.taxi.isPlus()?"Premium - Plus":"Premium") : ((MainActivity.taxi.isPlus() ? "Plus" : "")));
        ((TextView) taxiInfoCardView.findViewById(R.id.vehicle_text_view)).setText(vehicleString);

        ((RatingBar) taxiInfoCardView.findViewById(R.id.taxi_rating_bar)).setRating(MainActivity.taxi.getRating());


        driverImageView = (ImageView) view.findViewById(R.id.user_profile_photo);
        driverImageView.setOnClickListener(this);

        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        // Before loading, the delegate fades both the progress bar and the photo to transparent
        // over 300 ms. It runs the task the loader hands over only after the photo's fade ends.
        // After loading, the photo fades back in.
        ImageViews.loadDrawable(driverImageView, MainActivity.driver.getPhotoUrl(), R.drawable.nofoto_2, new ImageViews.LoadingImageDelegate() {
            @Override
            public void onPreLoad(ImageView imageView, final Interfaces.TaskNoParamNoReturn task) {
                drActivity.uiManager.alpha(progressBar, 300, 0, null);
                drActivity.uiManager.alpha(driverImageView, 300, 0, new UIManager.UIManagerAnimationDelegate() {
                    @Override
                    public void onAnimationFinished(boolean success) {
                        if (task != null) {
                            task.run();
                        }
                    }
                });
            }

            @Override
            public void onPostLoad(ImageView imageView) {
                drActivity.uiManager.alpha(imageView, 300, 1, null);
            }
        });
    }

    @Override
    protected void viewWillLoad() {
        super.viewWillLoad();

        // The toolbar's navigation click is routed to onBackPressed, so the up arrow goes through
        // the same unsaved-photo prompt as the back key.
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        drActivity.setSupportActionBar(toolbar);
        if (drActivity.getSupportActionBar() != null) {
            drActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setTitle("");

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu) {
        try {
            // The loop has no exit condition and ends only when getItem throws past the last
            // index. That exception is caught here, so a printed stack trace is expected on every
            // call.
            for (int i = 0;; i++) {
                MenuItem item = menu.getItem(i);
                item.setVisible(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onBackPressed() {
        // With nothing unsaved, the user returns to StatusView. Otherwise a Save/Cancel alert is
        // shown. Cancel sets the flag and re-enters this method to leave, discarding the pick.
        // Both branches return false.
        if (shouldGoBack) {
            drActivity.showView(new StatusView(drActivity, DRActivity.view), false, true, null);
        } else {
            drActivity.uiManager.showAlert("Guardar", "¿Deseas guardar tu nueva foto de perfil?", "Guardar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveImageUrl();
                }
            }, "Cancelar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    shouldGoBack = true;
                    onBackPressed();
                }
            });
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.change_password_button:
                // The change-password view is shown over this one and receives this view as an
                // argument.
                drActivity.showViewOver(new ChangePasswordView(drActivity, DRActivity.view, MainActivity.driver, this), true, false, null);
                break;
            case R.id.user_profile_photo:
                // Request code 101 is the only code onActivityResult acts on.
                drActivity.startActivityForResult(getPickImageIntent(drActivity), 101);
                break;
        }
    }

    /**
     * Create a chooser intent to select the source to get image from.<br/>
     * The source can be camera's (ACTION_IMAGE_CAPTURE) or gallery's (ACTION_PICK).<br/>
     * All possible sources are added to the intent chooser.
     *
     * @param context Used to access the PackageManager and the cache directory.
     * @return Intent
     */
    public static Intent getPickImageIntent(Context context) {
        // Stays null when no installed activity handles either the pick or the capture intent.
        Intent chooserIntent = null;

        List<Intent> intentList = new ArrayList<>();

        Intent pickIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePhotoIntent.putExtra("return-data", true);
        // The camera writes to the temp file. getBitmap reads that file back when the result
        // carries no Uri.
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFile(context)));

        // Gallery intents are added first and camera intents last. The last entry becomes the
        // chooser's main intent and the rest become extra options. For example, with two gallery
        // apps and one camera app, the chooser wraps the camera intent and lists the two gallery
        // intents as initial intents.
        intentList = addIntentsToList(context, intentList, pickIntent);
        intentList = addIntentsToList(context, intentList, takePhotoIntent);

        if (intentList.size() > 0)
        {
            chooserIntent = Intent.createChooser(intentList.remove(intentList.size() - 1), "Elegir imagen con:");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[0]));
        }

        return chooserIntent;
    }

    /**
     * Used by getPickImageIntent to add intents to the list of all possible intents.
     */
    private static List<Intent> addIntentsToList(Context context, List<Intent> list, Intent intent)
    {
        // Adds one copy of the intent per resolving activity, each pinned to that activity's
        // package. The given list is mutated and returned.
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resInfo)
        {
            String packageName = resolveInfo.activityInfo.packageName;
            Intent targetedIntent = new Intent(intent);
            targetedIntent.setPackage(packageName);
            list.add(targetedIntent);
        }

        return list;
    }

    /**
     * Get the file for the image captured by the camera.
     *
     * @param context Used to get cache directory.
     * @return File the image file.
     */
    private static File getTempFile(Context context) {
        // The file name is fixed, so each capture overwrites the previous one.
        final File imageFile = new File(context.getExternalCacheDir(), "tempImage");
        imageFile.getParentFile().mkdirs();

        return imageFile;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.e("onActivityResult", "camera");
        // Canceled results and other request codes are ignored, leaving the current photo and flag
        // unchanged.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            Bitmap picked = getBitmap(data);
            // A picture that cannot be decoded leaves the screen and any earlier pick as they were.
            if (picked != null) {
                bitmap = picked;
                driverImageView.setImageBitmap(bitmap);

                shouldGoBack = false;
            }
        }

    }

    /**
     * Decodes with the given inSampleSize; a larger value yields a smaller bitmap. Returns null
     * when nothing can be decoded, including when opening the stream fails with an IOException
     * other than FileNotFoundException.
     */
    private Bitmap getBitmap(Intent data, int size) {
        Bitmap bitmap = null;
        File imageFile = getTempFile(drActivity);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = size;
        // A result intent that is null or carries no Uri means the camera wrote its output to the
        // temp file given as EXTRA_OUTPUT.
        boolean fromCamera = data == null || data.getData() == null;
        if (fromCamera) {
            //Get the current Uri to the image captured by the camera.
            Uri selectedImage = Uri.fromFile(imageFile);

            bitmap = BitmapFactory.decodeFile(selectedImage.getPath(), options);
        } else {
            //Get the Uri of the selected file
            Uri selectedImage = data.getData();

            // If the content Uri cannot be opened, the camera's temp file is tried as a fallback.
            try (InputStream stream = drActivity.getContentResolver().openInputStream(selectedImage)) {
                bitmap = BitmapFactory.decodeStream(stream, null, options);
            } catch (FileNotFoundException e) {
                e.printStackTrace();

                try {
                    bitmap = BitmapFactory.decodeFile(Uri.fromFile(imageFile).getPath(), options);

                } catch (Exception fallback) {
                    fallback.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return bitmap;
    }

    /**
     * Tries sample sizes from coarsest to finest, stopping at the first decode that is at least
     * 400 pixels wide or after size 1. For example, if size 5 yields a width of 320, size 3 is
     * tried next. A null decode makes getWidth throw, and the catch then breaks out with bm still
     * null. That is why onActivityResult checks for null.
     */
    private Bitmap getBitmap(Intent data) {
        Bitmap bm=null;
        int [] sizes = new int [] { 5,3,2,1 };


        // Starts at -1 because the loop increments before each use, so the first pass reads index
        // 0.
        int i = -1;
        do {
            i++;
            try {

                bm = getBitmap(data,sizes[i]);
                Log.d("resizer", "resizer: new currentDriverBitmap width = "+ bm.getWidth());

            } catch (Exception e) {
                e.printStackTrace();
                break;
            }

        } while (bm.getWidth() < 400 && i < sizes.length - 1);

        return bm;
    }


    /**
     * Compresses to JPEG at quality 100. Base64.DEFAULT wraps the output into lines.
     */
    private String getEncodedImage(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] byteArrayImage = baos.toByteArray();

        return Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
    }

    /**
     * The screen stays locked until updateImage's completion runs or an error alert is shown.
     * Encoding happens on the calling thread; only the upload runs in the background.
     */
    public void saveImageUrl() {
        drActivity.uiManager.lockScreen(true);

        final String encodedImage = getEncodedImage(bitmap);

        new AsyncTask<Void, Void, URL>() {
            @Override
            protected URL doInBackground(Void... params) {
                URL url = null;
                try {
                    String imageUrl = RegistrationManager.uploadImage(encodedImage);
                    url = new URL(imageUrl);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                return url;
            }

            @Override
            protected void onPostExecute(URL url) {
                try {
                    // A null URL throws here, and the catch unlocks the screen and offers a retry.
                    // A retry repeats the whole encode and upload.
                    updateImage(url.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    drActivity.uiManager.unlockScreen();
                    drActivity.uiManager.showAlert("Error", "No ha sido posible procesar tu solicitud.", "Reintentar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveImageUrl();
                        }
                    }, "Cancelar", null);
                }
            }
        }.execute();
    }

    /**
     * A result of 1 counts as success. The driver gets the new URL, is saved under the "driver"
     * key so the stored copy matches, and leaves through onBackPressed with the flag reset. Any
     * other result, or an exception thrown by the call itself, offers a retry with the same URL
     * without uploading again.
     */
    private void updateImage(final String url) {
        try {
            SessionApiManager.getInstance().updateDriverImage(MainActivity.driver.getId(), url, new ApiCompletion.ServiceManagerSimpleCompletion() {
                @Override
                public void completion(int result) {
                    drActivity.uiManager.unlockScreen();

                    if (result == 1) {
                        MainActivity.driver.setPhotoUrl(url);
                        Preferences.saveObject(drActivity, "driver", MainActivity.driver);
                        shouldGoBack = true;
                        onBackPressed();
                    } else {
                        drActivity.uiManager.showAlert("Error", "No ha sido posible procesar tu solicitud.", "Reintentar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                updateImage(url);
                            }
                        }, "Cancelar", null);
                    }
                }
            }, null);
        } catch (Exception e) {
            e.printStackTrace();
            drActivity.uiManager.unlockScreen();
            drActivity.uiManager.showAlert("Error", "No ha sido posible procesar tu solicitud.", "Reintentar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    updateImage(url);
                }
            }, "Cancelar", null);
        }
    }
}
