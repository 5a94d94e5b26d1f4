/*
 * Shows a grid of photo thumbnails bundled as app assets and offers a long-press menu to share a
 * photo or set it as wallpaper. onCreate sizes square thumbnails from the display and hands them
 * to PhotoAdapter, whose view holders send taps to onPhotoClick and put the adapter position into
 * each context menu item id. Setting a wallpaper first needs the storage write permission, so the
 * position waits in selectedPosition until applyWallpaper can run. A receiver registered in
 * onCreate and removed in onDestroy confirms success through the wallpaperPending flag.
 */
package com.taltatec.infinitelyrics;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery188612 extends AndromoActivity implements PhotoClickListener {
    /**
     * Static, so it is fixed once per process and also read by PhotoViewHolder; wallpaper actions
     * are offered only when IntentHelper.isSupported() returns false.
     */
    private static boolean wallpaperEnabled = !IntentHelper.isSupported();
    /**
     * Never reassigned, so it stays true; it gates the share menu item and the share branch of
     * onContextItemSelected.
     */
    private static boolean shareEnabled = true;

    private int pendingIndex = -1;
    /**
     * Set just before WallpaperManager.setStream and cleared on an IOException or once
     * WallpaperResultReceiver shows its toast, so the success toast appears only for wallpapers
     * set from here.
     */
    private boolean wallpaperPending = false;

    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired,
     * because unregistering a receiver that was never registered throws.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperResultReceiver();

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /** A RecyclerView field. */
    protected RecyclerView recyclerView;

    protected RecyclerView.LayoutManager layoutManager;
    PhotoAdapter adapter;

    /**
     * Edge length in pixels of each square thumbnail, computed in onCreate before the adapter is
     * built.
     */
    private int thumbnailSize = 0;
    private int columnCount = 0;
    /**
     * 0 selects a linear list and 1 a grid; it is never changed here, so onCreate always builds a
     * GridLayoutManager and adds the spacing decoration.
     */
    private int layoutType = 1;
    int themeId = -1;

    /**
     * Retrieves an array of Java class names that represent all parent activities. 
     * @return The array of java class names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the string array resource activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    /**
     * Gets the string title to use for analytics when each page view for this activity is sent.
     * @return The string title for this activity.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery188612_activity_title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return (super.onOptionsItemSelected(item));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return (super.onCreateOptionsMenu(menu));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    @Override
    protected boolean isParentReachable() {
        return (parentChecker.isReachable(this, "material"));
    }

    @Override
    protected boolean isDetailActivity() {
        return (false);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);

        // Listens for the system wallpaper-changed broadcast so that a wallpaper set through
        // setStream can be confirmed with a toast.
        registerReceiver(wallpaperReceiver, wallpaperFilter);

        // themeId starts at -1, so it is resolved on the first onCreate of each instance.
        if (this.themeId == -1) this.themeId = ActivityStyler.getThemeId(this);

        setToolbarTitle(R.string.Gallery188612_activity_title);
        recyclerView = findViewById(R.id.recycler);
        if (recyclerView!=null) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // A third of the shorter display side is the starting size; for example 1000x1900
            // gives min(333, 633) = 333.
            thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            columnCount = (display.getWidth() / thumbnailSize);
            // Rounds the column count up when the width is not an exact multiple: 1000 / 333 is 3
            // in integer maths, but 3 < 3.003, so 4 columns are used.
            if (columnCount < (double) display.getWidth() / (double) thumbnailSize)
                columnCount++;
            // Shrinks thumbnails so the columns fill the width exactly: 1000 / 4 = 250 pixels,
            // while a 1080x1920 screen gives 360 and exactly 3 columns.
            thumbnailSize = display.getWidth() / columnCount;

            recyclerView.setHasFixedSize(true);

            switch (layoutType) {
                case 0: layoutManager = new LinearLayoutManager(this); break;
                case 1: layoutManager = new GridLayoutManager(this, columnCount); break;

                default: layoutManager = new LinearLayoutManager(this);
            }
            recyclerView.setLayoutManager (layoutManager);
            // The adapter is created only after thumbnailSize is final, because every view holder
            // fixes its thumbnail to that size.
            adapter = new PhotoAdapter(this, thumbnailSize, this);
            // Spacing applies between grid cells, so the decoration is added only in grid mode.
            if (layoutType == 1) recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
            recyclerView.setAdapter(adapter);
        }

        // Ads are loaded into contentAdLayout here and again from onDelayedAdLoad.
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdOptions.AdPosition.NONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperReceiver);
    }

    /**
     * Maps a list position to the asset path of the full-size photo, or returns an empty string
     * when that array entry is empty. Positions come from PhotoAdapter, which reads the photo
     * index array instead, so both arrays must keep the same order and length.
     */
    private String getPhotoAssetPath(int index) {
        final String CONTENT_PATH = "Gallery188612/gallery_903775_721750_188612/";

        String asset = "";

        String[] photoFiles = getResources().getStringArray(R.array.Gallery188612_photo_files);
        if (!"".equals(photoFiles[index])) {
            asset = CONTENT_PATH + photoFiles[index];
        }

        return asset;
    }

    /**
     * Copy the photo directly to the public pictures folder so it can be later registered
     * in the MediaStore.
     * @param index The index of the gallery photo
     * @param useWallpaperPrefs Specifies whether the canonical wallpaper filename should be
     *                          used when exporting the image.
     * @return The URI of the exported file, or null if the photo has no asset path
     */
    private Uri exportPhoto(int index, boolean useWallpaperPrefs) {
        String assetPath = getPhotoAssetPath(index);

        File photoFile = null;
        Uri photoUri = null;
        File pictureDir = null;

        if (assetPath!="") {
            photoUri = Uri.parse(assetPath);
            if (photoUri != null) {
                String filename = photoUri.getLastPathSegment();
                // The extension keeps its leading dot, so photo.png gives .png.
                String extension = filename.substring(filename.lastIndexOf("."));
                String photoPrefixFilename;

                // In wallpaper mode the base name is always wallpaper, so repeated exports become
                // wallpaper.png, wallpaper1.png and so on.
                if (useWallpaperPrefs) {
                    if (filename!=null && !"".equals(filename)) {
                        extension = filename.substring(filename.lastIndexOf("."));
                    } else {
                        extension = ".jpg";
                    }
                    photoPrefixFilename = "wallpaper";
                } else {
                    if (filename!=null && !"".equals(filename)) {
                        photoPrefixFilename = filename;
                    } else {
                        photoPrefixFilename = "image";
                        extension = ".jpg";
                    }
                }

                // Retrieve the public pictures directory
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    // API 8 and above offer the public pictures directory; older releases build a
                    // Pictures folder under external storage by hand.
                    pictureDir = new File(Environment.getExternalStoragePublicDirectory
                            (Environment.DIRECTORY_PICTURES), File.separator + "INFINITE Lyrics");
                } else {
                    pictureDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures"
                            + File.separator + "INFINITE Lyrics");
                }

                if (!pictureDir.exists())
                    pictureDir.mkdirs();

                String photoPath = null;

                // Generate a unique filesystem path for the photo using the given extension
                String basePath = pictureDir.getAbsolutePath();
                if (basePath!=null)
                    photoPath = buildUniqueFilePath(basePath, photoPrefixFilename, extension);

                photoUri = null;
                if (photoPath!=null)
                    photoUri = Uri.parse(photoPath);

                if (photoUri!=null)
                    photoFile = new File(photoUri.getPath());
                else
                    photoFile = null;

                // Copy the photo as-is to the public pictures directory
                if (photoFile!=null) {
                    try {
                        // openFd works only for assets stored uncompressed in the package; a
                        // compressed asset makes it throw an IOException, which is caught below.
                        copyAssetToFile(getResources().getAssets().openFd(assetPath), photoFile);

                        // Tell the media scanner about the new file so that it is
                        // immediately available to the user.
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, photoUri);
                        sendBroadcast(mediaScanIntent);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return photoUri;
    }

    // Build a non-existing unique filename path in the specified basePath
    // using the specified photoFilename and extension

    private static String buildUniqueFilePath(String basePath, String photoFilename, String extension) {
        // Tries the plain name first, then inserts 1, 2, 3 before the extension: with
        // wallpaper.jpg and wallpaper1.jpg present the result is wallpaper2.jpg.
        String filename = photoFilename + extension;
        File pictureFile = new File(basePath, filename);

        int fileIndex = 0;
        while (pictureFile.exists()) {
            fileIndex++;
            filename = photoFilename + fileIndex + extension;
            pictureFile = new File(basePath, filename);
        }

        return "file://" + basePath + File.separator + filename;
    }

    private static void copyAssetToFile(AssetFileDescriptor fd, File destinationFile) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            // Streams the asset in 8 KB chunks so a large photo is never held in memory all at
            // once.
            byte[] buffer = new byte[8192];
            inputStream = new BufferedInputStream(fd.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(destinationFile));

            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Both streams are closed on success and on failure; closing the output stream also
            // flushes the last partial BufferedOutputStream buffer to disk.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
                throw e1;
            }
        }
    }

    /**
     * Does nothing unless wallpaperEnabled. On Gingerbread and above, or when
     * WallpaperHelper.supportsStream() is true, it hands a MediaStore content URI to a system
     * set-as chooser; otherwise it streams the asset straight into WallpaperManager.
     */
    private void applyWallpaper(int index) {
        if (wallpaperEnabled) {

            String assetPath = getPhotoAssetPath(index);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.supportsStream()) {
                if (wallpaperEnabled) {
                    if (assetPath!="") {

                        // Export the photo for use as wallpaper
                        Uri wallpaperUri = exportPhoto(index, wallpaperEnabled);

                        // The MediaStore DATA column holds absolute paths, so the exported file's
                        // absolute path is the lookup key.
                        File wallpaperFile = new File(wallpaperUri.getPath());
                        String wallpaperPathName = wallpaperFile.getAbsolutePath();

                        ContentResolver cr = getContentResolver();
                        Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[]{MediaStore.Images.Media._ID},
                                MediaStore.Images.Media.DATA + "=? ",
                                new String[]{wallpaperPathName}, null);

                        // An existing row is reused by appending its _ID to the images URI, so no
                        // second row is inserted for the same path.
                        if (cur != null && cur.moveToFirst()) {
                            int imageId = cur.getInt(cur.getColumnIndex(MediaStore.MediaColumns._ID));
                            wallpaperUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
                        } else if (wallpaperFile.exists()) {
                            // Register the exported file in the MediaStore
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.MediaColumns.DATA, wallpaperPathName);
                            // Otherwise a new row holding only the path is inserted, and insert
                            // returns its content URI.
                            wallpaperUri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        } else
                            wallpaperUri = null;
                        if (cur != null)
                            cur.close();

                        if (wallpaperUri != null) {
                            // Use the system setas intent (Gingerbread and above)
                            Intent setWallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                            setWallpaperIntent.setDataAndType(wallpaperUri, "image/*");
                            setWallpaperIntent.putExtra("mimeType", "image/*");
                            // The grant flags let whichever app is chosen open the content URI.
                            setWallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            Intent chooserIntent = Intent.createChooser(setWallpaperIntent, getString(R.string.set_as_chooser_title));
                            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            try {
                                startActivity(chooserIntent);
                            } catch (ActivityNotFoundException e) {
                                // When no app handles the chooser, WallpaperHelper's own setter is
                                // tried first, then a direct WallpaperManager.setStream from the
                                // asset.
                                if (WallpaperHelper.hasWallpaperSetter()) {
                                    WallpaperHelper.showWallpaperSetter(this);
                                } else {
                                    try {
                                        if (assetPath != "") {
                                            try (InputStream inputStream = getResources().getAssets().open(assetPath)) {
                                                // Set before setStream so that the wallpaper-changed
                                                // broadcast that follows finds it true.
                                                wallpaperPending = true;

                                                WallpaperManager.getInstance(this).setStream(inputStream);

                                            } catch (IOException exception) {
                                                wallpaperPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException npe) {
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Older platforms without stream support skip the export and MediaStore steps and
                // set the wallpaper from the asset directly.
                if (assetPath!="") {
                    try (InputStream inputStream = getResources().getAssets().open(assetPath)) {
                        wallpaperPending = true;

                        WallpaperManager.getInstance(this).setStream(inputStream);

                    } catch (IOException exception) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the adapter position set in onCreateContextMenu. A holder no longer
        // bound gives RecyclerView.NO_POSITION, which falls through to the default handling.
        int index = item.getItemId();

        if (index == RecyclerView.NO_POSITION) {
            return (super.onContextItemSelected(item));
        }

        // Group ids match onCreateContextMenu: 1 is wallpaper and 3 is share; group 2 is consumed
        // without any action.
        switch (item.getGroupId()) {
            case 1:
                if (wallpaperEnabled) {
                    // Request code 2 must match the case in onRequestPermissionsResult, and the
                    // position is saved because the result arrives in a later callback.
                    permissionRequestCode = 2;
                    selectedPosition = index;

                    // The export writes to shared external storage, so WRITE_EXTERNAL_STORAGE is
                    // needed first; without it the method returns and the wallpaper is applied
                    // after the grant.
                    if (ContextCompat.checkSelfPermission(this,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            String permissionReqMsg = getString(R.string.file_save_permission_request);
                            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancel does nothing; only OK starts the system permission
                                    // request.
                                    if (which != DialogInterface.BUTTON_POSITIVE) {
                                    } else {
                                        ActivityCompat.requestPermissions(Gallery188612.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                    }
                                }
                            };

                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            AlertDialog alertDialog = builder.setMessage(permissionReqMsg).setPositiveButton(android.R.string.ok, onClickListener)
                                    .setNegativeButton(android.R.string.cancel, onClickListener).create();

                            alertDialog.show();
                            return (true);
                        } else {
                            ActivityCompat.requestPermissions(this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                            return (true);
                        }
                    }

                    // Reached only when the permission was already granted.
                    applyWallpaper(selectedPosition);
                }
                return (true);
            case 2:
                return (true);
            case 3:
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (shareEnabled) {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("image/jpeg");

                        // Sharing needs no export: the receiving app gets a content URI built from
                        // the FileAssetProvider authority and the asset path, always typed
                        // image/jpeg.
                        String assetPath = getPhotoAssetPath(index);

                        if (assetPath!="") {
                            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.taltatec.infinitelyrics.provider.FileAssetProvider/"
                                    + assetPath));

                            shareIntent = Intent.createChooser(sendIntent, getString(R.string.share_using));
                        }
                    }

                    // An empty asset path leaves shareIntent null, so nothing is launched.
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return (true);
            default:
                return (super.onContextItemSelected(item));
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdOptions.AdPosition.NONE);
    }

    /**
     * Runs on the main thread for every wallpaper-changed broadcast, including changes made by
     * other apps, but shows a toast only while wallpaperPending is set.
     */
    private final class WallpaperResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast toast = Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG);
                toast.show();
                wallpaperPending = false;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch(requestCode) {
            case 2:
                // An empty grantResults array means the request was cancelled, and it is treated
                // like a denial.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    applyWallpaper(selectedPosition);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Request code of the last permission request; onContextItemSelected always sets it to 2.
     */
    int permissionRequestCode;
    /**
     * Adapter position of the photo whose wallpaper waits for the permission result.
     */
    private int selectedPosition;

    /**
     * Binds each entry of the photo index array to a square thumbnail cell; the item count is that
     * array's length.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private int thumbnailSize;
        Resources resources;
        String[] photoIndexFiles;
        int photoIndexArrayId = R.array.Gallery188612_photo_index_files;
        private ThumbnailLoader imageLoader = null;
        private PhotoClickListener clickListener;

        public PhotoAdapter(Context context, int thumbnailSize, PhotoClickListener listener) {
            this.inflater = LayoutInflater.from(context);
            imageLoader = ThumbnailLoader.create(context);
            resources = context.getResources();
            photoIndexFiles = resources.getStringArray(photoIndexArrayId);
            this.thumbnailSize = thumbnailSize;
            clickListener = listener;
        }

        @Override
        public final int getItemCount() {
            return photoIndexFiles.length;
        }

        @Override
        public final void onBindViewHolder(final RecyclerView.ViewHolder vh, final int position) {
            PhotoViewHolder holder = (PhotoViewHolder) vh;

            if (holder!=null && holder.thumbnail!=null) {
                // Same folder prefix as getPhotoAssetPath, but the file name comes from the index
                // array, so a thumbnail and its full photo can be different assets.
                String thumbnailPath = "Gallery188612/gallery_903775_721750_188612/"
                        + photoIndexFiles[position];

                ThumbnailCallback callback = new ThumbnailCallback(holder.thumbnail, thumbnailPath);
                // The tag records the path this view is waiting for, since recycled views can be
                // rebound before a load ends; it is cleared when a cached drawable is set right
                // away.
                holder.thumbnail.setTag(thumbnailPath);

                // loadBitmap returns a drawable when one is already cached; otherwise it returns
                // null and the image is left to the callback built above.
                BitmapDrawable cachedDrawable = imageLoader.loadBitmap(thumbnailPath, callback);
                if (cachedDrawable!=null) {
                    holder.thumbnail.setImageDrawable(cachedDrawable);
                    holder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);

            return new PhotoViewHolder(view, thumbnailSize, clickListener);
        }

        /**
         * Fixes each thumbnail to a thumbnailSize square and forwards clicks and context menu
         * requests using the holder's current adapter position.
         */
        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
                View.OnCreateContextMenuListener {
            private PhotoClickListener clickListener;

            ImageView thumbnail = null;

            public PhotoViewHolder(final View view, final int thumbnailSize, PhotoClickListener listener) {
                super(view);
                clickListener = listener;

                view.setOnClickListener(this);

                // With both features off no context menu listener is attached, so a long press
                // does nothing.
                if (wallpaperEnabled || shareEnabled)
                    view.setOnCreateContextMenuListener(this);

                thumbnail = view.findViewById(R.id.thumbnail);
                if (thumbnail!=null)
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
            }

            @Override
            public final void onClick(final View view) {
                if (clickListener!=null) {
                    // The position is read at click time, not bind time, so it stays correct after
                    // items move.
                    final int position = getAdapterPosition();
                    clickListener.onPhotoClick(position);
                }
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The position is stored as each menu item's id, which is the only way it reaches
                // onContextItemSelected.
                int position = this.getAdapterPosition();

                menu.setHeaderTitle(R.string.photo_context_menu_title);

                if (wallpaperEnabled) {
                    menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }

                if (shareEnabled) {
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
                }
            }
        }
    }

    @Override
    public void onPhotoClick(final int position) {
        Class<?> contentActivityClass = null;
        try {
            // The detail activity is loaded by name; if the class is missing, the exception is
            // swallowed and the tap does nothing.
            contentActivityClass = Class.forName ("com.taltatec.infinitelyrics.Gallery188612_Content");
            Intent contentIntent = new Intent(this, contentActivityClass);
            // CLEAR_TOP removes activities above an existing instance of the detail screen instead
            // of stacking another copy on top.
            contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The tapped position is passed under the index_position key.
            contentIntent.putExtra("index_position", position);

            ActivityNavigator.launch(this, contentIntent);
        }
        catch (ClassNotFoundException classEx) {
        }
    }
}
