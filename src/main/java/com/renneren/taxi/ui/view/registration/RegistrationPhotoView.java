/*
 * Lets the user choose one or two images from any gallery or camera app, shows them, checks that
 * the required images were chosen, and uploads each one on demand to get its URL. onClick starts a
 * chooser with request code 3 for the first slot and 4 for the second, and onActivityResult must
 * receive those results to decode the image into bitmap1 or bitmap2. Decoding starts with coarse
 * downsampling and loosens it until the image is wide enough. A new pick replaces the bitmap and
 * clears its URL, and getImage1Url or getImage2Url re-encode and upload whenever the URL is null.
 */
package com.renneren.taxi.ui.view.registration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renneren.taxi.R;
import com.renneren.ui.DRActivity;
import com.renneren.ui.view.DRView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds one image, or two when doublePhoto is set, as bitmaps. Each one is uploaded only the first
 * time its URL is requested after it was picked.
 */
public class RegistrationPhotoView extends DRView implements View.OnClickListener{
	
	private TextView titleTextView;
	private ImageView photo1ImageView;
	private ImageView photo2ImageView;
	private View photo1ContainerView;
	private View photo2ContainerView;


	private Bitmap bitmap1;
	private Bitmap bitmap2;

	/**
	 * Server URLs for the uploaded bitmaps; null means not uploaded yet or the last upload reply
	 * was not a valid URL.
	 */
	private String image1Url;
	private String image2Url;
	
	private boolean doublePhoto;

	public RegistrationPhotoView(DRActivity drActivity, ViewGroup parentView, String title, boolean doublePhoto) {
		super(drActivity, parentView, R.layout.view_registration_photo);
		
		titleTextView = (TextView) view.findViewById(R.id.registration_photo_title_text_view);
		// The title is rendered as HTML, so markup in it is formatted rather than shown.
		titleTextView.setText(Html.fromHtml(title));
		photo1ImageView = (ImageView) view.findViewById(R.id.registration_photo_1_image_view);
		photo2ImageView = (ImageView) view.findViewById(R.id.registration_photo_2_image_view);
		photo1ContainerView = view.findViewById(R.id.registration_photo_1_container);
		photo2ContainerView = view.findViewById(R.id.registration_photo_2_container);

		photo1ImageView.setOnClickListener(this);
		photo2ImageView.setOnClickListener(this);
		
		this.doublePhoto = doublePhoto;
		
		// In single mode the second slot is GONE and takes no space, and validateInfo ignores
		// bitmap2.
		photo2ContainerView.setVisibility(doublePhoto ? View.VISIBLE : View.GONE);
	}
	
	/***************** ACTIONS  *******************/
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.registration_photo_1_image_view:
				Intent chooseImageIntent = getPickImageIntent(drActivity);
				// Request codes 3 and 4 are the only link to the slot in onActivityResult, so they
				// must match the checks there.
				drActivity.startActivityForResult(chooseImageIntent, 3);
				break;
			case R.id.registration_photo_2_image_view:
				chooseImageIntent = getPickImageIntent(drActivity);
				drActivity.startActivityForResult(chooseImageIntent, 4);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Returns false and shows an alert when a required bitmap is missing: bitmap1 always, bitmap2
	 * only when doublePhoto is set.
	 */
	public boolean validateInfo() {
		if (bitmap1 == null) {
			drActivity.uiManager.showAlert("Información incompleta",
					"Debes seleccionar todas las imágenes solicitadas");
			return false;
		}
		if(doublePhoto && bitmap2 == null){
			drActivity.uiManager.showAlert("Información incompleta",
					"Debes seleccionar todas las imágenes solicitadas");
			return false;
		}
		return true;
	}
	
	/**
	 * Builds a chooser with one intent per app that can pick from the image store or capture a
	 * photo; camera apps are told to write into the shared temp file. Returns null when no app
	 * handles either action.
	 */
	public static Intent getPickImageIntent(Context context) {
	    Intent chooserIntent = null;

	    List<Intent> intentList = new ArrayList<Intent>();

	    Intent pickIntent = new Intent(Intent.ACTION_PICK,
	    		android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	    Intent takePhotoIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
	    takePhotoIntent.putExtra("return-data", true);
	    takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFile(context)));

	    intentList = addIntentsToList(context, intentList, pickIntent);
	    intentList = addIntentsToList(context, intentList, takePhotoIntent);

	    if (intentList.size() > 0) {
	        // The last targeted intent becomes the chooser's main intent and the rest are offered
	        // as extra initial choices. For example, two gallery apps and one camera app give the
	        // camera as the main intent plus two gallery entries.
	        chooserIntent = Intent.createChooser(intentList.remove(intentList.size() - 1),
	                "Elegir imagen con:");
	        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));
	    }

	    return chooserIntent;
	}

	private static List<Intent> addIntentsToList(Context context, List<Intent> list, Intent intent) {
	    List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, 0);
	    for (ResolveInfo resolveInfo : resInfo) {
	        String packageName = resolveInfo.activityInfo.packageName;
	        // Each copy is pinned to one package so the chooser lists every app as its own entry.
	        Intent targetedIntent = new Intent(intent);
	        targetedIntent.setPackage(packageName);
	        list.add(targetedIntent);
	    }

	    return list;
	}

    private static File getTempFile(Context context){
        // The name is fixed, so each capture overwrites the previous one and getBitmap reads the
        // same path.
        File imageFile = new File(context.getExternalCacheDir(), "tempImage");
        imageFile.getParentFile().mkdirs();
        return imageFile;
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("onActivityResult", "camera");
		// Results other than RESULT_OK, and any other request codes, change nothing.
		if (requestCode == 3 && resultCode == Activity.RESULT_OK) {

			bitmap1 = getBitmap(data);
			// A new photo needs a new upload
			image1Url = null;

			photo1ImageView.setImageBitmap(bitmap1);
			photo1ImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Hides the placeholder label over the first slot once an image is shown.
			view.findViewById(R.id.photo_1_title_text_view).setVisibility(View.INVISIBLE);

		}
		else if(requestCode == 4 && resultCode == Activity.RESULT_OK){

			bitmap2 = getBitmap(data);
			image2Url = null;

			photo2ImageView.setImageBitmap(bitmap2);
			photo2ImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

			view.findViewById(R.id.photo_2_title_text_view).setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Decodes at 1/size of the full dimensions; BitmapFactory rounds inSampleSize down to a power
	 * of two, so 5 acts as 4 and 3 as 2.
	 */
	private Bitmap getBitmap(Intent data, int size){
		Bitmap bitmap = null;
		File imageFile = getTempFile(drActivity);


		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = size;

		// A result Intent that is null or carries no Uri is taken to mean a camera capture into
		// the temp file. A gallery pick carries a content Uri instead.
		boolean isCamera = (data == null || data.getData() == null);

		if( isCamera){
			Uri selectedImage = Uri.fromFile(imageFile);
			bitmap = BitmapFactory.decodeFile(selectedImage.getPath(), options);
		}
		else {

			Uri selectedImage = data.getData();
			try (InputStream stream = drActivity.getContentResolver().openInputStream(selectedImage)) {
				bitmap = BitmapFactory.decodeStream(stream, null, options);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// If the content Uri cannot be opened, the temp file is decoded as a fallback.
				try {
					bitmap = BitmapFactory.decodeFile(Uri.fromFile(imageFile).getPath(), options);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	private Bitmap getBitmap(Intent data) {

		Bitmap bm = null;

		// Sample sizes go from coarsest to full size, so the first decode at least 400 pixels wide
		// wins and memory use stays low. For a 1000-pixel-wide image, 5 decodes 250 pixels wide,
		// then 3 decodes 500 and the loop stops.
		int[] resizeArray = {5, 3, 2, 1};

		int i = -1;
		do {
			i++;
			try {
				bm = getBitmap(data, resizeArray[i]);

				// A null decode throws here; the catch ends the loop and null is returned.
				Log.d("resizer", "resizer: new currentDriverBitmap width = " + bm.getWidth());
				if (bm.getWidth() >= 400 || i == resizeArray.length - 1) {
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}

		} while (true);
		return bm;
	}

	private String getEncodedImage(Bitmap bitmap){
		ByteArrayOutputStream baos = new  ByteArrayOutputStream();
		// The JPEG is written at quality 100, and Base64.DEFAULT inserts line breaks into the
		// encoded text.
		bitmap.compress(Bitmap.CompressFormat.JPEG,  100, baos);
		return Base64. encodeToString(baos. toByteArray(), Base64.DEFAULT);
	}

	public Bitmap getBitmap1() {
		return bitmap1;
	}

	public Bitmap getBitmap2() {
		return bitmap2;
	}

	public boolean isDoublePhoto() {
		return doublePhoto;
	}

	/**
	 * The upload runs on the calling thread and requires bitmap1 to be set. The URL is cached once
	 * it parses, until a new photo is picked. A reply that is not a valid URL leaves the field
	 * null, so the next call uploads again.
	 */
	public String getImage1Url() {
		if(image1Url == null) {
			Log.e("registerimage1", "" + image1Url);
			String encodedImage = getEncodedImage(bitmap1);
			String result = RegistrationManager.uploadImage(encodedImage);
			try {
				// new URL rejects a null reply or one without a known protocol, and either case
				// leaves the field null.
				image1Url = (new URL(result)).toString();
			} catch (Exception e1) {
				e1.printStackTrace();
				image1Url = null;
			}

		}
		return image1Url;
	}

	/**
	 * Uses the same caching as getImage1Url but for bitmap2, so bitmap2 must be set.
	 */
	public String getImage2Url() {
		if(image2Url == null) {
			Log.e("registerimage2", "" + image2Url);
			String encodedImage = getEncodedImage(bitmap2);
			String result = RegistrationManager.uploadImage(encodedImage);
			try {
				image2Url = (new URL(result)).toString();
			} catch (Exception e1) {
				e1.printStackTrace();
				image2Url = null;
			}

		}
		return image2Url;
	}
}
