/*
 * Runs the gallery on a 720x1280 xhdpi screen under Robolectric, with MediaStoreDouble registered
 * as the media store before each activity is built, then drives it through taps and context-menu
 * items. The tests cover the thumbnail grid and photo screen, exporting photos for the set-as
 * chooser, the permission rationale and refusal, setting the wallpaper directly when no chooser
 * starts, and sharing through FileAssetProvider. Photos are checked by their centre pixel and by
 * comparing exported bytes with the assets.
 */
package com.taltatec.infinitelyrics;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GalleryTest {
    private static final String PHOTOS = "Gallery188612/gallery_903775_721750_188612/";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Gallery188612> controller;
    private Gallery188612 gallery;

    /**
     * A fresh double per test, so inserts starts empty each time.
     */
    private final MediaStoreDouble mediaStore = new MediaStoreDouble();

    /** The device's media store: it takes the exported file by its path, as the app registers it. */
    public static class MediaStoreDouble extends ContentProvider {
        final List<ContentValues> inserts = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Each insert gets its 1-based count as its id, so the second export becomes .../2,
            // which the set-as test expects.
            inserts.add(values);
            return ContentUris.withAppendedId(uri, inserts.size());
        }
    }

    @Before
    public void openGallery() {
        // Registered before the activity is built so every media-store insert the gallery makes
        // lands here.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
        controller = Robolectric.buildActivity(Gallery188612.class).setup().visible();
        gallery = controller.get();
    }

    private ImageView thumbnail(int position) {
        RecyclerView recycler = gallery.findViewById(R.id.recycler);
        return recycler.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.thumbnail);
    }

    private static int centerPixel(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private void selectItem(int group, int position) {
        // The item id is the menu position; together with the group id it selects the action, e.g.
        // group 1 sets as wallpaper and group 3 shares in the tests below.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        assertTrue(gallery.onContextItemSelected(item));
    }

    @Test
    public void opensOnGridOfThumbnailsAndTapOpensThatPhoto() throws Exception {
        // 720x1280 px: a third of the shorter side is 240, so 720 / 240 = 3 columns.
        RecyclerView recycler = gallery.findViewById(R.id.recycler);
        assertEquals(3, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
        assertEquals(3, recycler.getAdapter().getItemCount());
        // Thumbnails decode on the loader's background thread: the loop waits up to 50 rounds of
        // 20 ms, idling the main looper each time so the posted callback can set the drawable.
        for (int i = 0; i < 50 && thumbnail(2).getDrawable() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Expected colours are compared per channel within 8, since JPEG decoding shifts values
        // slightly.
        assertColor(0x1565C0, centerPixel(((BitmapDrawable) thumbnail(2).getDrawable()).getBitmap()));
        View adLayout = gallery.findViewById(R.id.contentAdLayout);
        // GONE means AdLoader got no banner.
        assertEquals(View.GONE, adLayout.getVisibility());

        ((View) thumbnail(1).getParent()).performClick();
        Intent opened = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Gallery188612_Content.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("index_position", -1));

        // The started intent is reused, so the photo screen reads index 1 and shows photo2.
        Gallery188612_Content photo = Robolectric.buildActivity(Gallery188612_Content.class, opened).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) photo.findViewById(R.id.photo)).getDrawable()).getBitmap();
        assertColor(0x2E7D32, centerPixel(shown));
        assertTrue(photo.getActionBar().getDisplayOptions() != 0);
        photo.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(photo.isFinishing());
        // A detail screen's Up only finishes, so no parent screen is started.
        assertNull(shadowOf(photo).getNextStartedActivity());
    }

    @Test
    public void setAsWallpaperExportsEachPhotoAndStartsSetAsChooser() throws Exception {
        // Granted up front so the export runs at once, with no rationale or request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "INFINITE Lyrics");

        // Two exports in a row: the second must not overwrite the first, so it is named
        // wallpaper1.jpg.
        selectItem(1, 0);
        selectItem(1, 2);

        assertArrayEquals(readAsset(PHOTOS + "photo1.jpg"), Files.readAllBytes(new File(folder, "wallpaper.jpg").toPath()));
        assertArrayEquals(readAsset(PHOTOS + "photo3.jpg"), Files.readAllBytes(new File(folder, "wallpaper1.jpg").toPath()));
        // inserts.get(1) is the second export, registered under its absolute file path.
        assertEquals(new File(folder, "wallpaper1.jpg").getAbsolutePath(),
                mediaStore.inserts.get(1).getAsString(MediaStore.MediaColumns.DATA));
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent setAs = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
        // Id 2 ties the chooser's ATTACH_DATA to the second insert, photo3's export.
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2), setAs.getData());
    }

    @Test
    public void photoIsDecodedDownToTextureLimits() {
        // Limits of 7x10 force a sample size of 64 on the 240x320 first photo.
        TextureLimits.maxWidth = 7;
        TextureLimits.maxHeight = 10;
        try {
            Intent intent = new Intent(app, Gallery188612_Content.class).putExtra("index_position", 0);
            ImageView photo = Robolectric.buildActivity(Gallery188612_Content.class, intent).setup().get().findViewById(R.id.photo);
            Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
            // 240x320 over 32 is 7.5x10, which a device's decoder rounds up to 8 wide: too wide, so 64.
            assertEquals(5, shown.getHeight());
            assertTrue(shown.getWidth() <= 7);
        } finally {
            // Restored in finally because the limits are shared statics that other tests read.
            TextureLimits.maxWidth = 2048;
            TextureLimits.maxHeight = 2048;
        }
    }

    @Test
    public void rationaleDialogAsksBeforeRequestingPermission() {
        // With a rationale due, selecting the item must show the dialog and start nothing yet.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        selectItem(1, 0);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(gallery.getString(R.string.file_save_permission_request), shadowOf(dialog).getMessage());
        assertNull(shadowOf(gallery).getNextStartedActivity());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets any work queued by the button run before the check.
        ShadowLooper.idleMainLooper();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(gallery).getNextStartedActivity().getAction());
    }

    @Test
    public void refusedPermissionSetsNothing() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        selectItem(1, 0);
        // The denied result is delivered by hand, as the system would deliver it after the
        // request.
        gallery.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});

        // The only start is the permission request; nothing follows it and nothing was exported.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(gallery).getNextStartedActivity().getAction());
        assertNull(shadowOf(gallery).getNextStartedActivity());
        assertTrue(mediaStore.inserts.isEmpty());
    }

    @Test
    public void withoutChooserSetsWallpaperDirectlyAndToastsOnce() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.SET_WALLPAPER);
        // Makes startActivity throw when no app resolves the intent, so the set-as chooser can't
        // start and the gallery sets the bitmap itself.
        shadowOf(app).checkActivities(true);
        selectItem(1, 1);

        assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        // Two change broadcasts must still give a single toast.
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        ShadowLooper.idleMainLooper();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(gallery.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsPhotoThroughProvider() throws Exception {
        // Group 3 shares; item 1 is photo2, read back below through the content resolver.
        selectItem(3, 1);

        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The type and bytes come from FileAssetProvider through the resolver and must match the
        // asset exactly.
        assertEquals("image/jpeg", app.getContentResolver().getType(stream));
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(readAsset(PHOTOS + "photo2.jpg"), readAll(in));
        }
    }

    private byte[] readAsset(String path) throws Exception {
        try (InputStream in = app.getAssets().open(path)) {
            return readAll(in);
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read answers -1 only at the end of the stream; each pass copies just the n bytes read.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void assertColor(int expected, int actual) {
        // Checks the blue, green and red bytes in turn, each within 8; the alpha byte is never
        // compared.
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(expected >> shift & 0xFF, actual >> shift & 0xFF, 8);
        }
    }
}
