/*
 * Drives the profile screen through Robolectric against the test server inherited from AppTest.
 * Each test logs in, opens the profile from the status screen's menu and then works on views found
 * by id. The first test checks the shown driver data and uploads a photo picked in the gallery.
 * The second changes the password and logs in again. The third checks that a camera picture is
 * saved and that a later pick that cannot be decoded leaves it in place. Server records are read
 * only while holding the server's monitor.
 */
package com.renneren.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.renneren.settings.Preferences;
import com.renneren.taxi.entity.Driver;
import com.renneren.taxi.ui.view.login.LoginView;
import com.renneren.taxi.ui.view.profile.ChangePasswordView;
import com.renneren.taxi.ui.view.profile.ProfileView;
import com.renneren.taxi.ui.view.status.StatusView;
import com.renneren.ui.view.DRElevatedEditText;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class ProfileJobsTest extends AppTest {

    /**
     * Brings each test to the profile screen by going login, then status, then the
     * profile_settings menu item. Each step waits for the expected view type, so the next click
     * lands on the right screen.
     */
    private void openProfile() {
        launch();
        waitUntil(() -> activity.currentView instanceof LoginView);
        login("80123456", "1234");
        waitUntil(() -> activity.currentView instanceof StatusView);
        shadowOf(activity).clickMenuItem(R.id.profile_settings);
        waitUntil(() -> activity.currentView instanceof ProfileView);
    }

    /** The photo's image at a URL of the server, decoded. */
    private static Bitmap serverImage(String url) throws Exception {
        // The image key is the URL path with its /images/ prefix cut off, so a path of
        // /images/abc.png is looked up as abc.png.
        byte[] bytes = server.getImage(new URL(url).getPath().substring("/images/".length()));
        // BitmapFactory returns null for bytes it cannot decode, so a caller's getWidth then
        // throws instead of failing an assertion.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Test
    public void profileShowsDriverAndSavesNewPhoto() throws Exception {
        openProfile();
        assertTrue(shows("Carlos Andrés Pérez"));
        assertTrue(shows("80123456"));
        // The 0.5 tolerance accepts any shown rating from 4.2 to 5.2, so the bar may show a
        // rounded value of the seeded 4.7.
        assertEquals(4.7f, ((RatingBar) activity.findViewById(R.id.driver_rating_bar)).getRating(), 0.5f);
        ImageView photo = activity.findViewById(R.id.user_profile_photo);
        // The seeded photo is fetched from the server, so it can be compared with what the
        // ImageView ends up showing.
        Bitmap seeded = serverImage(MainActivity.driver.getPhotoUrl());
        runAnimations(300);
        waitUntil(() -> {
            Drawable shown = photo.getDrawable();
            Bitmap bitmap = shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap() : null;
            // Width plus the pixel at (w/2, w/2) identify the image. For a 400-wide photo the
            // pixel at (200, 200) must match, which a placeholder or missing drawable cannot
            // satisfy.
            int middle = seeded.getWidth() / 2;
            // A null bitmap covers a non-bitmap drawable or none yet, and the wait keeps polling.
            return bitmap != null && bitmap.getWidth() == seeded.getWidth()
                    && bitmap.getPixel(middle, middle) == seeded.getPixel(middle, middle);
        });

        // A photo picked in the gallery is uploaded when the driver saves it on leaving
        Uri image = galleryImage("profile", 600);
        photo.performClick();
        // The picker started by the click is answered with the gallery Uri as its result.
        answerStartedActivity(image);
        // Leaving with an unsaved photo must raise the save prompt asserted next.
        activity.onBackPressed();
        assertTrue(inDialog("¿Deseas guardar tu nueva foto de perfil?") != null);
        clickDialog("Guardar");
        waitUntil(() -> activity.currentView instanceof StatusView);

        String url;
        synchronized (server) {
            url = (String) server.find("drivers", 1).get("photoUrl");
        }
        // The URL is also the failure message, so a wrong prefix shows what was stored.
        assertTrue(url, url.startsWith(server.getUrl() + "/images/"));
        // 600 is the width galleryImage was asked for, which proves the uploaded file is the
        // picked one and not the seeded photo.
        assertEquals(600, serverImage(url).getWidth());
        assertEquals(url, MainActivity.driver.getPhotoUrl());
        // The new URL must reach both the in-memory driver and the Driver stored in preferences
        // under the key driver.
        assertEquals(url, Preferences.getObject(activity, Driver.class, "driver").getPhotoUrl());
    }

    /**
     * Fills the EditText that is child 0 of each DRElevatedEditText with current, new and confirm,
     * in that order, then presses change. All views are looked up from currentView rather than
     * from the activity.
     */
    private void changePassword(String current, String password, String confirm) {
        int[] ids = {R.id.old_password_dr_elevated_edit_text, R.id.new_password_dr_elevated_edit_text,
                R.id.confirm_password_dr_elevated_edit_text};
        String[] texts = {current, password, confirm};
        for (int i = 0; i < ids.length; i++)
            ((EditText) ((DRElevatedEditText) activity.currentView.findViewById(ids[i])).getChildAt(0)).setText(texts[i]);
        // The profile under it has a button of the same id
        activity.currentView.findViewById(R.id.change_password_button).performClick();
    }

    /**
     * Driver 1's password as the server stores it, compared as plain text by the test.
     */
    private String password() {
        synchronized (server) {
            return (String) server.find("drivers", 1).get("password");
        }
    }

    @Test
    public void changeOfPasswordChecksBothPasswords() {
        openProfile();
        activity.findViewById(R.id.change_password_button).performClick();
        waitUntil(() -> activity.currentView instanceof ChangePasswordView);

        changePassword("9999", "abcd", "abcd");
        // This error is waited for, while the mismatch below is asserted at once. The mismatch is
        // therefore reported without waiting.
        waitUntil(() -> inDialog("Tu contraseña actual es incorrecta.") != null);

        // Mismatched new passwords are caught here, the server's password stays
        changePassword("1234", "abcd", "abce");
        assertTrue(inDialog("Las contraseñas no coinciden.") != null);
        assertEquals("1234", password());

        changePassword("1234", "abcd", "abcd");
        // Success returns to ProfileView with a confirmation dialog, and only then is the server's
        // password checked.
        waitUntil(() -> activity.currentView instanceof ProfileView && inDialog("Tu contraseña ha sido cambiada") != null);
        assertEquals("abcd", password());

        // Logged out, the old password fails and the new one logs in
        activity.onBackPressed();
        waitUntil(() -> activity.currentView instanceof StatusView);
        shadowOf(activity).clickMenuItem(R.id.exit_settings);
        waitUntil(() -> activity.currentView instanceof LoginView);
        // Logging in with the old password again must now be rejected by the server.
        login("80123456", "1234");
        waitUntil(() -> inDialog("Contraseña errónea") != null);
        login("80123456", "abcd");
        waitUntil(() -> activity.currentView instanceof StatusView);
    }

    /** The native graphics decode as a device does: a file that is no image gives no bitmap. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aCameraPhotoIsSavedAndAPictureThatCannotBeReadChangesNothing() throws Exception {
        openProfile();
        // A 500-wide picture stands in for the camera output.
        Uri picture = galleryImage("camera", 500);
        // The camera writes its picture to the file it was given and answers without a Uri
        Files.copy(Paths.get(picture.getPath()), new File(activity.getExternalCacheDir(), "tempImage").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        ImageView photo = activity.findViewById(R.id.user_profile_photo);
        photo.performClick();
        // Answering with null leaves the app to take the picture from tempImage in the external
        // cache dir.
        answerStartedActivity(null);

        // Then a file that is no image is picked in the gallery
        File notes = new File(activity.getCacheDir(), "notes.txt");
        // Plain text bytes, which the native decoder cannot turn into a bitmap.
        Files.write(notes.toPath(), "hola".getBytes());
        photo.performClick();
        answerStartedActivity(Uri.fromFile(notes));

        activity.onBackPressed();
        assertTrue(inDialog("¿Deseas guardar tu nueva foto de perfil?") != null);
        clickDialog("Guardar");
        waitUntil(() -> activity.currentView instanceof StatusView);
        // Width 500 shows that the camera picture was saved and that the unreadable pick neither
        // replaced it nor stopped the save.
        assertEquals(500, serverImage(MainActivity.driver.getPhotoUrl()).getWidth());
    }
}
