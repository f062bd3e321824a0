package com.melvenia.iAlert.equipactivities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.RegisterLocatorFragment;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.SelectAssetScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dialog.SimpleDialog;
import com.melvenia.charilaolaliotis.iAlert.form.AssetComponentsListController;
import com.melvenia.charilaolaliotis.iAlert.form.AssetComponentsSectionController;
import com.melvenia.charilaolaliotis.iAlert.form.FieldController;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RegistrationStepFragment extends Fragment implements RegisterLocatorFragment.OnRegistrationNewPlantMapListener,
        RadioGroup.OnCheckedChangeListener,
        FieldController.ITTFieldSelectedOptionDelegate, AssetComponentsSectionController.OnClickListener,
        AssetComponentsListController.OnItemClickListener, SelectAssetScreenHelper.OnSelectAssetListener,
        ScanScreenHelper.ScanScreenAPIsDelegate {
    public int stepNumber;
    public SensorRegistrationActivity myActivity;
    private ImageView assetImage;
    private LinearLayout discardButtonContainer, skipButtonContainer;
    private Uri pickedMediaPhotoUri;
    private ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset selectedAsset;
    private List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> totalAssets;
    private ActivityResultLauncher<PickVisualMediaRequest> pickMedia;
    public static String photoFileName = "assetphoto.jpeg";
    public SimpleDialog dialog;

    private boolean checkForPhotosRequiredPermisions() {
        // From API 29 only the camera grant is required. Earlier versions also need
        // WRITE_EXTERNAL_STORAGE because the photo is written to external storage.
        return ((Build.VERSION.SDK_INT < 29 &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)  ||
                ((Build.VERSION.SDK_INT >= 29 &&
                        ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)));
    }

    private void showPhotosRequiredPermisionsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);
        builder.setTitle(getString(R.string.photos_permissions_dialog_title));
        builder.setMessage(String.format(Locale.getDefault(),"%s", myActivity.getString(R.string.photos_permissions_dialog_message, "https://www.pumpmonitor.example/")));
        builder.setPositiveButton(R.string.register_cloud_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // After dismissal, the stored image is downloaded only for assets that already
                // exist on the server side.
                if (AssetSettings.getInstance().getSelectedAsset() != null && !AssetSettings.getInstance().getSelectedAsset().mustBeCreated()) {
                    doDownloadAssetImage();
                }
            }
        });
        AlertDialog dialog = builder.create();
        // Neither back nor an outside tap closes the dialog. Only the OK button does.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void launchCamera() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            doLaunchCamera();
        } else {
            // Code 1034 is shared with the camera result in onActivityResult. The two are told
            // apart by the callback that receives them.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1034);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1034:
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.camera_permission), Toast.LENGTH_SHORT).show();
                    doLaunchCamera();
                } else {
                    // The denial toast appears only when the system would not show a rationale, as
                    // happens after a denial the user asked not to be asked about again.
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_camera_permission), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case 200:
            case 201:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    doLaunchCamera();
                }
                break;
            case 300:
            case 301:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    doLaunchGallery();
                }
                break;
            case 800:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setUpMap();
                }
                break;
            case 400:
            case 401:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    doDownloadAssetImage();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void doLaunchCamera() {
        // Below API 29, writing to external storage needs a runtime grant. Request code 200 brings
        // the result back here, and the storage check is repeated.
        if (Build.VERSION.SDK_INT < 29 && (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    200);
        } else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri photoFileUri = getPhotoFileUri(photoFileName);
            if (photoFileUri != null) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // With EXTRA_OUTPUT the camera writes the full image to this uri and returns no
                // image in the result, so onActivityResult reads it back from getPhotoFileUri.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, getPhotoFileUri(photoFileName));
                // If no app handles ACTION_IMAGE_CAPTURE, nothing is launched and no message is
                // shown.
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivityForResult(intent, 1034);
                }
            }
        }
    }

    /**
     * registerForActivityResult must run before the fragment reaches STARTED. When the photo
     * picker is unavailable, pickMedia stays null and doLaunchGallery does nothing.
     */
    private void registerForPhotoPickerUse() {
        if (ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(getActivity())) {
            pickMedia = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), pickedMediaPhotoUri -> {
                if (pickedMediaPhotoUri == null) {
                    Toast.makeText(myActivity, "A Picture has not been selected!", Toast.LENGTH_SHORT).show();
                }
                // Stored even when null, so a cancelled pick clears the previously picked uri.
                this.pickedMediaPhotoUri = pickedMediaPhotoUri;
                if (pickedMediaPhotoUri != null) {
                    onPhotoFromGallerySelected(pickedMediaPhotoUri);
                }
            });
        }
    }

    private void doLaunchGallery() {
        if (pickMedia != null) {
            try {
                pickMedia.launch(new PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build());
            } catch (Exception e) {
                Log.d("Error", e.getMessage());
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void onPhotoFromGallerySelected(Uri uri) {
        // Must run first: it stores the bitmap in AssetSettings that the next lines display.
        resizeAssetImage(uri, true);
        try {
            assetImage.setVisibility(View.VISIBLE);
            assetImage.setImageBitmap(AssetSettings.getInstance().getAssetImage());
            skipButtonContainer.setVisibility(View.GONE);
            discardButtonContainer.setVisibility(View.VISIBLE);

            // upload the image right away for an existing asset
            if (stepNumber == 513000) {
                if (AssetSettings.getInstance().getAssetImageUri() != null && !AssetSettings.getInstance().getSelectedAsset().mustBeCreated()) {
                    dialog = new SimpleDialog(this.getActivity());
                    dialog.show();
                    dialog.setMessage(getString(R.string.uploading_image));
                    dialog.setTextSize(18f);
                    List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assetsWithImages = new ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset>();
                    assetsWithImages.add(AssetSettings.getInstance().getSelectedAsset());
                    uploadAssetImage(assetsWithImages);
                }
            }
        } catch (Exception e) {
            Toast.makeText(myActivity, "There was an error when selecting that image!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == 1034) {
            if (resultCode == Activity.RESULT_OK) {
                // Handle the result and display the image
                File file = resizeAssetImage(getPhotoFileUri(photoFileName), false);
                assetImage.setVisibility(View.VISIBLE);
                assetImage.setImageBitmap(AssetSettings.getInstance().getAssetImage());
                skipButtonContainer.setVisibility(View.GONE);
                discardButtonContainer.setVisibility(View.VISIBLE);

                // upload the image right away for an existing asset
                if (stepNumber == 513000) {
                    if (AssetSettings.getInstance().getAssetImageUri() != null && !AssetSettings.getInstance().getSelectedAsset().mustBeCreated()) {
                        dialog = new SimpleDialog(this.getActivity());
                        dialog.show();
                        dialog.setMessage(getString(R.string.uploading_image));
                        dialog.setTextSize(18f);
                        List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assetsWithImages = new ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset>();
                        assetsWithImages.add(AssetSettings.getInstance().getSelectedAsset());
                        uploadAssetImage(assetsWithImages);
                    }
                }
                galleryAddPic(file);
            } else {
                Toast.makeText(getActivity(), "Picture wasn't taken!", Toast.LENGTH_SHORT).show();
            }
        }
        // Results for code 1046 carry the picked image uri in data.getData().
        if (requestCode == 1046) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                onPhotoFromGallerySelected(data.getData());
            } else {
                Toast.makeText(myActivity, "A Picture has not been selected!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Publishes the asset image to the shared Pictures collection. From API 29 an existing entry
     * with the same display name is overwritten instead of adding another one.
     */
    private void galleryAddPic(File file) {
        if (Build.VERSION.SDK_INT < 29) {
            /*
             * Add the photo to the standard 'Pictures' folder for viewing by the user
             * in the Photos app or similar.
             */
            MediaStore.Images.Media.insertImage(myActivity.getContentResolver(),
                    AssetSettings.getInstance().getAssetImage(), file.getName(), "description");
        } else if (file != null) {
            ContentResolver contentResolver = getActivity().getContentResolver();

            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String selection = MediaStore.MediaColumns.DISPLAY_NAME + " == ?";
            String[] selectionArgs = new String[]{file.getName()};
            String sortOrder = MediaStore.MediaColumns.DISPLAY_NAME + " ASC";
            String[] projection = new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME};
            // Looks up entries by display name. Only the first row that yields a uri is
            // overwritten, and the method returns right after it.
            Cursor cursorCheckForFiles = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
            if (cursorCheckForFiles != null) {
                while (cursorCheckForFiles.moveToNext()) {
                    long id = cursorCheckForFiles.getLong(cursorCheckForFiles.getColumnIndex(MediaStore.MediaColumns._ID));
                    Uri contentUri = ContentUris.withAppendedId(uri, id);
                    if (AssetSettings.getInstance().getAssetImageUri() != null) {
                        if (contentUri != null) {
                            // copyImageFromOldToNewFile also deletes its source afterwards when
                            // the source is served by this app's FileProvider.
                            copyImageFromOldToNewFile(AssetSettings.getInstance().getAssetImageUri(), contentUri);
                            return;
                        }
                    }
                }
            }
            // No match was found, so a new JPEG entry is created under Pictures and the asset
            // image is copied into it.
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

            Uri duplicateUri = null;
            try {
                duplicateUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (AssetSettings.getInstance().getAssetImageUri() != null) {
                if (duplicateUri != null) {
                    copyImageFromOldToNewFile(AssetSettings.getInstance().getAssetImageUri(), duplicateUri);
                }
            }
        }
    }

    /**
     * Bounds pass only: inJustDecodeBounds fills outWidth and outHeight without allocating pixels,
     * so the size can be judged before the real decode.
     */
    private File resizeAssetImage(Uri fileUri, boolean galleryPhoto) {
        File file = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        ContentResolver contentResolver = getActivity().getContentResolver();
        InputStream inputStream = null;
        try {
            inputStream = contentResolver.openInputStream(fileUri);

            BitmapFactory.decodeStream(inputStream, null, options);

            if(inputStream != null) {
                inputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        final int photoWidth = options.outWidth;
        final int photoHeight = options.outHeight;
        int angle = 0;

        // Estimated decoded size at 4 bytes per pixel. A 4000x3000 photo gives 48,000,000 bytes,
        // far over the 1 MiB threshold below.
        int imageSize = photoWidth * photoHeight * 4;

        // Zero means the bounds pass never set a size, for example when openInputStream threw and
        // the fields kept their default of 0. The caller then gets a null file.
        if (imageSize == 0) {
            return null;
        }

        // Landscape images are turned 90 degrees so the stored asset image is always portrait.
        if (photoHeight < photoWidth) {
            angle = 90;
        }

        if (imageSize <= 1 * 1024 * 1024) {

            try {
                inputStream = contentResolver.openInputStream(fileUri);

                Bitmap photoBitmap = BitmapFactory.decodeStream(inputStream);
                Bitmap rotatedBitMap;

                Matrix matrix = new Matrix();
                matrix.setRotate(angle);
                // The bounds pass reported the full-size dimensions, so they match the bitmap
                // decoded here without sampling.
                rotatedBitMap = Bitmap.createBitmap(photoBitmap, 0, 0, options.outWidth, options.outHeight, matrix, true);

                AssetSettings.getInstance().setAssetImage(rotatedBitMap);
                // A camera photo is rewritten in place at its own uri. A gallery photo goes to the
                // "resized_" file, so the picker's uri is never written to.
                if (!galleryPhoto) {
                    file = saveRotatedImage(fileUri, false, rotatedBitMap, false);
                    AssetSettings.getInstance().setAssetImageUri(fileUri);
                } else {
                    file = saveRotatedImage(fileUri, true, rotatedBitMap, true);
                }
                if(inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Bitmap initialBitMap = null, resizedBitMap = null;
            final double sizeThreshold =  1 * 1024 * 1024;
            // Bytes grow with area, so the linear factor is the square root of the byte ratio. For
            // 48,000,000 bytes this is sqrt(45.8), about 6.77. The cast truncates it to 6, and the
            // decoder rounds that down to a power of two, 4, giving 1000x750.
            double sampleSize = Math.sqrt((double)imageSize / sizeThreshold);
            options.inJustDecodeBounds = false;
            // A ratio between 1 and 2 truncates to 1, meaning no subsampling. The scaling step
            // below still brings such images under the threshold.
            options.inSampleSize = (int)sampleSize;

            try {
                inputStream = contentResolver.openInputStream(fileUri);

                initialBitMap = BitmapFactory.decodeStream(inputStream, null, options);

                if (initialBitMap == null) {
                    return null;
                }

                Bitmap rotatedBitMap;
                Matrix matrix = new Matrix();
                matrix.setRotate(angle);

                rotatedBitMap = Bitmap.createBitmap(initialBitMap, 0, 0, initialBitMap.getWidth(),
                initialBitMap.getHeight(), matrix, true);
                resizedBitMap = rotatedBitMap;
                AssetSettings.getInstance().setAssetImage(rotatedBitMap);

                if(inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (initialBitMap != null && resizedBitMap != null) {
                final int byteCount = resizedBitMap.getAllocationByteCount();
                // Subsampling only reaches powers of two, so the result can still be too big.
                // Example: 1000x750 rotated to 750x1000 is 3,000,000 bytes, the scale is
                // sqrt(1048576/3000000), about 0.591, and the image becomes 443x591, about
                // 1,047,000 bytes.
                if (byteCount > sizeThreshold) {
                    double scale = Math.sqrt(sizeThreshold / byteCount);
                    resizedBitMap = Bitmap.createScaledBitmap(resizedBitMap, (int)(resizedBitMap.getWidth() * scale), (int)(resizedBitMap.getHeight() * scale), true);
                }
                file = saveRotatedImage(fileUri, galleryPhoto, resizedBitMap, true);
                if (!galleryPhoto) {
                    // Only the camera original is removed once the resized copy is saved. The
                    // gallery source belongs to another app and is left alone.
                    deletePhotoFile(fileUri);
                }
            }
        }
        return file;
    }

    /**
     * Compresses at JPEG quality 100 into memory first. Resized output always goes to the
     * "resized_" file name. Only camera photos get a File back; for gallery photos the result is
     * null.
     */
    private File saveRotatedImage(Uri fileUri, boolean galleryPhoto, Bitmap resizedBitMap, boolean resized) {
        OutputStream outputStream = null;
        File resizedPhotoFile = null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        resizedBitMap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

        if (resized) {
            fileUri = getPhotoFileUri("resized_" + photoFileName);
            if (!galleryPhoto) {
                resizedPhotoFile = getPhotoFile("resized_" + photoFileName);
            }
        } else {
            if (!galleryPhoto) {
                resizedPhotoFile = getPhotoFile(photoFileName);
            }
        }

        if (fileUri != null) {
            try {
                outputStream = getActivity().getContentResolver().openOutputStream(fileUri);
                if (outputStream != null) {
                    outputStream.write(stream.toByteArray());
                    AssetSettings.getInstance().setAssetImageUri(fileUri);
                    outputStream.flush();
                    outputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            AssetSettings.getInstance().setAssetImageUri(null);
            resizedPhotoFile = null;
        }

        return resizedPhotoFile;
    }

    private void setPic(Uri photoUri) {
        int targetW = assetImage.getWidth();
        int targetH = assetImage.getHeight();

        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;

        AssetSettings.getInstance().setAssetImageUri(photoUri);

        String photoPath = photoUri.getPath();

        BitmapFactory.decodeFile(photoPath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Whole-number ratios: 4000x3000 shown in a 1000x500 view gives min(4, 6) = 4.
        int scaleFactor = Math.min(photoW / targetW, photoH / targetH);

        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;

        Bitmap bitmap = BitmapFactory.decodeFile(photoPath, bmOptions);

        AssetSettings.getInstance().setAssetImage(bitmap);

        assetImage.setVisibility(View.VISIBLE);
        assetImage.setImageBitmap(bitmap);
        skipButtonContainer.setVisibility(View.GONE);
        discardButtonContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Returns null when storage is not mounted, no asset is selected, or the directory cannot be
     * created. Files are named by asset id plus fileName.
     */
    private Uri getPhotoFileUri(String fileName) {
        ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset selectedAsset = AssetSettings.getInstance().getSelectedAsset();
        if (isExternalStorageAvailable() && selectedAsset != null) {
            File mediaStorageDir = new File(
                    getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "iALERT2Photos");

            if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
                return null;
            }

            String assetNumber = selectedAsset.number;
            String oldFileName = selectedAsset.getOriginalName() + "" + assetNumber + "_" + fileName;
            String newFileName = selectedAsset.id + "_" + fileName;
            File oldFile = new File(mediaStorageDir, oldFileName);
            File newFile = new File(mediaStorageDir, newFileName);

            // migrate a photo stored under the old name/number naming scheme to the id-based name
            if (oldFile.exists()) {
                // The authority must match the declared FileProvider. Otherwise getUriForFile
                // throws IllegalArgumentException.
                Uri fromFile = FileProvider.getUriForFile(getActivity(), "com.melvenia.exampleauthor.iAlert.provider", oldFile);
                Uri toFile = FileProvider.getUriForFile(getActivity(), "com.melvenia.exampleauthor.iAlert.provider", newFile);
                copyImageFromOldToNewFile(fromFile, toFile);
                oldFile.renameTo(newFile);
            }
            return FileProvider.getUriForFile(getActivity(), "com.melvenia.exampleauthor.iAlert.provider", newFile);
        }

        return null;
    }

    /**
     * Same directory and id-based naming as getPhotoFileUri, but with no migration and as a File
     * instead of a uri.
     */
    private File getPhotoFile(String fileName) {
        File mediaStorageDir = null;
        ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset selectedAsset = AssetSettings.getInstance().getSelectedAsset();
        if (isExternalStorageAvailable() && selectedAsset != null) {
            mediaStorageDir = new File(
                    getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "iALERT2Photos");

            if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
                return null;
            }

            String newFileName = selectedAsset.id + "_" + fileName;

            return new File(mediaStorageDir, newFileName);
        }

        return null;
    }

    /**
     * Copies in 1 KiB chunks. The source is deleted only after the whole stream was copied. If
     * either stream cannot be opened, nothing is copied or deleted.
     */
    private void copyImageFromOldToNewFile(Uri oldFile, Uri newFile) {
        ContentResolver contentResolver = getActivity().getContentResolver();
        try {
            InputStream inputStream = contentResolver.openInputStream(oldFile);
            OutputStream outputStream = contentResolver.openOutputStream(newFile);
            if (inputStream != null && outputStream != null) {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                }
                inputStream.close();
                outputStream.close();
                deletePhotoFile(oldFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the app cache directory and names the file by asset name and number rather than by id.
     */
    private Uri getInternalPhotoFileUri(String fileName) {
        File mediaStorageDir = new File(getActivity().getCacheDir(), "iALERT2Photos");

        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            return null;
        }

        String assetName = AssetSettings.getInstance().getName();
        String assetNumber = AssetSettings.getInstance().getNumber();

        String newFileName = assetName + "" + assetNumber + "_" + fileName;
        File file = new File(mediaStorageDir, newFileName);
        return FileProvider.getUriForFile(getActivity(), "com.melvenia.exampleauthor.iAlert.provider", file);
    }

    /**
     * Deletes only through an in-process FileProvider. For uris served by another process,
     * getLocalContentProvider is null and nothing is deleted.
     */
    private void deletePhotoFile(Uri fileUri) {
        if (isExternalStorageAvailable()) {
            ContentProviderClient client = myActivity.getContentResolver().acquireContentProviderClient(fileUri);
            if (client != null) {
                FileProvider fileProvider = (FileProvider) client.getLocalContentProvider();
                if (fileProvider != null) {
                    fileProvider.delete(fileUri, null, null);
                }
            }
        }
    }

    private boolean isExternalStorageAvailable() {
        return Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * totalAssets must be set before this is called. The input order is kept, and assets without a
     * stored image uri are left out.
     */
    private List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> getAssetsWithImages() {
        List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assetsWithImages = new ArrayList<>();
        for (ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset : totalAssets) {
            if (AssetSettings.getInstance().getAssetImageUri(asset.id) != null) {
                assetsWithImages.add(asset);
            }
        }
        return assetsWithImages;
    }
}
