/*
 * Runs a crop screen for one image. onCreate reads the crop options from the launching intent,
 * gets the source bitmap from the "data" extra or by decoding the intent's Uri, turns it by its
 * stored orientation and builds the views. The user places a HighlightView inside CropImageView,
 * and doCrop copies that rectangle out of mBitmap into a new bitmap, optionally clearing
 * everything outside a circle or scaling it to outputX by outputY. The result is returned inline
 * in the result intent or passed to SaveResultTask, and saveOutput writes it to the output Uri, to
 * the wallpaper or to a new JPEG beside the source file. cropInProgress stops a second crop and
 * stops any reload of the recycled source.
 */
package com.gardenor.photoviewer;

import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.WindowManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

public class CropImage extends ListenerActivity {
   /**
    * When set, onCreate asks for a 1:1 ratio, and doCrop uses an alpha-capable bitmap and clears
    * the pixels outside the inscribed circle.
    */
   boolean circleCrop;
   /**
    * A zero in either aspect value means no fixed ratio; FaceCropTask passes "both non-zero" as
    * the fixed-aspect flag.
    */
   int aspectX;
   int aspectY;
   /**
    * The crop the user chose; doCrop does nothing while this is null.
    */
   HighlightView highlightView;

   final Handler mHandler;

   Runnable faceDetectTask;

   /**
    * Read by CropImageView: while true, touches pick one of several highlights instead of moving
    * or resizing one.
    */
   boolean waitForPick;

   /**
    * Set by doCrop and never cleared here; loadImage and CropImageView.onTouchEvent both check it,
    * so nothing reloads or moves after a crop starts.
    */
   boolean cropInProgress;
   CropImageView cropImageView;

   /**
    * An output size of zero in either dimension means the crop keeps its own size.
    */
   private int outputX;
   private int outputY;
   boolean faceDetection;
   /**
    * Null when the bitmap came from the "data" extra or from a Uri outside the two media store
    * tables; saveOutput then cannot save beside a source file.
    */
   String filePath;
   Context activity;
   Bitmap mBitmap;
   private Bitmap.CompressFormat outputFormat;
   private ContentResolver mContentResolver;
   private boolean scaleToOutput;
   private Uri outputUri;

   private boolean setWallpaper;
   private boolean scaleUpIfNeeded;

   public CropImage() {
      this.outputFormat = Bitmap.CompressFormat.JPEG;
      this.outputUri = null;
      this.setWallpaper = false;
      this.faceDetection = true;
      this.circleCrop = false;
      this.mHandler = new Handler();
      this.scaleUpIfNeeded = true;
      this.faceDetectTask = new FaceCropTask(this);
   }

   @Override
   protected void onPause() {
      super.onPause();
   }

   /**
    * Rebuilt on every configuration change. It reads the display's orientation, wires the two
    * buttons to doCrop's and the cancel listeners, and ends by loading the bitmap into the fresh
    * view.
    */
   private void setupViews() {
      int mScreenOrientation = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay().getOrientation();

      setContentView(R.layout.crop_image);

      this.cropImageView = ((CropImageView)findViewById(R.id.cropImageView));
      this.cropImageView.destroy();
      this.cropImageView.setOrientation(mScreenOrientation);

      findViewById(R.id.btnSet).setOnClickListener(new CropApplyClickListener(this));
      findViewById(R.id.btnCancel).setOnClickListener(
            new CropCancelClickListener(this));

      loadImage();
   }

   @Override
   public void onBackPressed() {
      setResult(RESULT_CANCELED);
      finish();
      overridePendingTransition(0, 0);
   }

   @Override
   public void onConfigurationChanged(Configuration paramConfiguration) {
      super.onConfigurationChanged(paramConfiguration);
      setupViews();
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      this.activity = this;
      this.mContentResolver = getContentResolver();

      Intent localIntent = getIntent();
      Bundle extras = localIntent.getExtras();

      if (extras != null) {
         // Any non-null string turns circle cropping on; its value is not read.
         if (extras.getString("circleCrop") != null) {
            this.circleCrop = true;
            this.aspectX = (this.aspectY = 1);
         }

         // With an output Uri, "outputFormat" must be a CompressFormat constant name such as
         // "PNG", because valueOf throws for any other name. The wallpaper flag is only read when
         // there is no output Uri.
         outputUri = ((Uri)extras.getParcelable(MediaStore.EXTRA_OUTPUT));
         if (outputUri != null) {
            String format = extras.getString("outputFormat");
            if (format != null) {
               outputFormat = Bitmap.CompressFormat.valueOf(format);
            }
         } else {
            setWallpaper = extras.getBoolean("setWallpaper");
         }

         mBitmap = ((Bitmap)extras.getParcelable("data"));
         aspectX = extras.getInt("aspectX");
         aspectY = extras.getInt("aspectY");
         outputX = extras.getInt("outputX");
         outputY = extras.getInt("outputY");
         this.scaleToOutput = extras.getBoolean("scale", true);
         this.scaleUpIfNeeded = extras.getBoolean("scaleUpIfNeeded", true);
         // Face detection stays on unless the caller passes noFaceDetection as true.
         this.faceDetection = (extras.containsKey("noFaceDetection") ? !extras
               .getBoolean("noFaceDetection") : true);
      }

      if (this.mBitmap == null) {
         Uri uri = localIntent.getData();
         // A file Uri gives its path directly. Media store Uris are resolved to a file path by
         // their row id, and the image is decoded at screen size. Any other Uri is decoded from
         // the resolver with no path.
         if (uri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
            this.filePath = uri.getPath();
            this.mBitmap = ImageUtils.decodeScreenSizedImage(this.filePath);

         } else {
            String uriString = uri.toString();
            if (uriString.startsWith(
                  ImageUtils.externalImageUri
                  .toString())) {
               long l = ContentUris.parseId(uri);
               this.filePath = ImageUtils.getFilePath(
                     this.mContentResolver,
                     ImageUtils.externalImageUri,
                     l);
               this.mBitmap = ImageUtils
                     .decodeScreenSizedImage(this.filePath);
            } else if (uriString
                  .startsWith(MediaStore.Images.Media.INTERNAL_CONTENT_URI
                        .toString())) {
               long l = ContentUris.parseId(uri);
               this.filePath = ImageUtils.getFilePath(
                     this.mContentResolver,
                     MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                     l);
               this.mBitmap = ImageUtils
                     .decodeScreenSizedImage(this.filePath);
            } else {
               this.filePath = null;
               mBitmap = ImageUtils.decodeImage(this.mContentResolver, uri);
            }
         }
      }

      // With no bitmap there is nothing to crop, so the screen closes with the default result.
      if (mBitmap == null) {
         PhotoLog.error("CropImage", "onCreate(): could not get bitmap");
         finish();

      } else {
         // Turned once, as loaded: the crop rectangle is measured on the rotated bitmap, and a
         // device rotation (setupViews again) lays the screen out without turning it again.
         int orient = ImageUtils.getOrientationByPath(
               mContentResolver,
               ImageUtils.externalImageUri,
               this.filePath);
         if (orient > 0) {
            mBitmap = ImageUtils.rotateBitmap(mBitmap, orient);
         }
         setupViews();
         new CropCertCheckThread(this, "checkThread").start();
      }
   }

   /**
    * Puts the bitmap into the view, then runs BitmapSyncRunnable through
    * BitmapLoader.runWithProgress with the "loading" message.
    */
   private void loadImage() {
      // After a crop the source bitmap is recycled, so a device rotation during the save loads
      // nothing.
      if (isFinishing() || cropInProgress) {
         return;
      }

      cropImageView.setImageBitmap(filePath, mBitmap, 0);
      BitmapLoader.runWithProgress(this, null, getResources().getString(
            R.string.cw_str_image_loading), new BitmapSyncRunnable(this),
            mHandler);
   }

   final void doCrop() {
      if ((highlightView == null) || (cropInProgress)) {
         return;
      }

      cropInProgress = true;

      Bitmap b;
      // A fixed output size without scaling takes the centre of the crop at 1:1. For example, a
      // 400x300 crop into 200x200 gives dx=100 and dy=50, so the source shrinks to its central
      // 200x200. A 100x100 crop into 200x200 gives dx=dy=-50, so the destination shrinks to a
      // centred 100x100 and the border keeps the new bitmap's initial pixels.
      if ((outputX != 0) && (outputY != 0) && (!scaleToOutput)) {
         b = Bitmap.createBitmap(outputX, outputY, Bitmap.Config.RGB_565);
         Canvas c = new Canvas(b);
         Rect srcRect = this.highlightView.getCropRect();
         Rect dstRect = new Rect(0, 0, outputX, outputY);

         int dx = (srcRect.width() - dstRect.width()) / 2;
         int dy = (srcRect.height() - dstRect.height()) / 2;

         srcRect.inset(Math.max(0, dx), Math.max(0, dy));
         dstRect.inset(Math.max(0, -dx), Math.max(0, -dy));

         c.drawBitmap(this.mBitmap, srcRect, dstRect, null);

         this.cropImageView.clear();
         // The source is recycled once its pixels are copied. cropInProgress is what keeps
         // loadImage from showing it again.
         this.mBitmap.recycle();

      } else {
         Rect srcRect = this.highlightView.getCropRect();

         int dstWidth = srcRect.width();
         int dstHeight = srcRect.height();

         // Only the circle crop needs an alpha channel; RGB_565 cannot hold transparency.
         b = Bitmap.createBitmap(
               dstWidth,
               dstHeight,
               this.circleCrop ? Bitmap.Config.ARGB_8888
                     : Bitmap.Config.RGB_565);
         Canvas c = new Canvas(b);
         Rect dstRect = new Rect(0, 0, dstWidth, dstHeight);
         c.drawBitmap(this.mBitmap, srcRect, dstRect, null);

         this.cropImageView.clear();
         this.mBitmap.recycle();

         if (this.circleCrop) {
            c = new Canvas(b);
            Path p = new Path();
            p.addCircle(dstWidth / 2.0f, dstHeight / 2.0f, dstWidth / 2.0f,
                  Path.Direction.CW);
            // Clipping to the area outside the circle and clearing it leaves only the disc opaque.
            // The radius is half the width, centred in the bitmap.
            c.clipPath(p, Region.Op.DIFFERENCE);
            c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
         }

         // Scaling to the output size goes through centerCropBitmap, which gets the caller's
         // scaleUpIfNeeded choice.
         if ((outputX != 0) && (outputY != 0) && (scaleToOutput)) {
            b = BitmapLoader.centerCropBitmap(new Matrix(), b, outputX, outputY, scaleUpIfNeeded, false);
         }
      }

      // Shows the result in place of the source and drops the highlights, so no frame is drawn
      // over the crop.
      this.cropImageView.setImageBitmap(this.filePath, b, 0);
      this.cropImageView.clampPosition();
      this.cropImageView.highlights.clear();

      Bundle localBundle = getIntent().getExtras();

      // The crop is returned inline when the caller sent a bitmap in or set "return-data";
      // otherwise it is saved with a "setting wallpaper" or "saving" message.
      if ((localBundle != null)
            && ((localBundle.getParcelable("data") != null) || (localBundle
                  .getBoolean("return-data")))) {
         Bundle bundle = new Bundle();

         bundle.putParcelable("data", b);

         setResult(RESULT_OK,
               new Intent().setAction("inline-data").putExtras(bundle));

         finish();
      } else {
         int messageId = setWallpaper ?
               R.string.cw_str_setting_wallpaper :
               R.string.cw_str_image_saving;
         BitmapLoader.runWithProgress(this, null, getResources().getString(messageId),
               new SaveResultTask(this, b), this.mHandler);
      }
   }

   /**
    * Writes the crop to the caller's Uri, to the wallpaper, or to a new file beside the source,
    * then finishes. With no source file to save beside (a null filePath), it finishes with
    * RESULT_CANCELED.
    */
   final void saveOutput(Bitmap croppedBitmap) {
      if (outputUri != null) {
         OutputStream os = null;
         try {
            os = this.mContentResolver.openOutputStream(outputUri);
            if (os != null) {
               // Compressed at quality 75. An IOException is logged, and the result below is set
               // either way.
               croppedBitmap.compress(outputFormat, 75, os);
            }

         } catch (IOException ex) {
            PhotoLog.errorWithException("CropImage", "saveOutput(): Cannot open file - " + this.outputUri, ex);

         } finally {
            BitmapLoader.closeStream(os);
         }

         Bundle extras = new Bundle();
         // The result intent's action is the output Uri as a string, and its extras are empty.
         setResult(RESULT_OK, new Intent(this.outputUri.toString()).putExtras(extras));

      } else if (this.setWallpaper) {
         try {
            WallpaperManager wm = WallpaperManager.getInstance(this);
            wm.setBitmap(croppedBitmap);
            setResult(RESULT_OK);

         } catch (IOException ex) {
            PhotoLog.errorWithException("CropImage", "saveOutput(): Failed to set wallpaper.", ex);
            setResult(RESULT_CANCELED);
         }
      } else if (this.filePath == null) {
         PhotoLog.error("CropImage", "saveOutput(): 'mFilePath' is null");
         setResult(RESULT_CANCELED);
      } else {
         Bundle extras = new Bundle();
         // The "rect" extra is the crop rectangle in its Rect.toString form.
         extras.putString("rect", highlightView.getCropRect().toString());

         File srcFile = new File(filePath);
         File parent = new File(srcFile.getParent());
         String name = srcFile.getName();
         String prefix = name.substring(0, name.lastIndexOf("."));

         int cnt = 0;
         String fname = null;
         String suffix = "-crop-";
         // Finds the first unused number. For example, photo.png with photo-crop-1.jpg already
         // present is saved as photo-crop-2.jpg, always as a JPEG.
         do {
            cnt++;
            fname = parent.toString() + "/" + prefix + suffix + cnt + ".jpg";
            srcFile = new File(fname);
         } while (srcFile.exists());

         try {
            suffix = "-crop-" + cnt;
            fname = parent.toString() + "/" + prefix + suffix + ".jpg";

            boolean bSuccess = false;
            if (croppedBitmap != null) {
               OutputStream os = null;
               try {
                  File targetFile = new File(fname);
                  os = new FileOutputStream(targetFile);
                  if (os != null) {
                     croppedBitmap.compress(
                           Bitmap.CompressFormat.JPEG, 75, os);
                     os.flush();
                     bSuccess = true;
                  }

               } catch (FileNotFoundException ex) {
                  PhotoLog.error("CropImage", "saveOutput(): FileNotFoundException - " + ex);

               } catch (IOException ex) {
                  PhotoLog.error("CropImage", "saveOutput(): IOException - " + ex);

               } finally {
                  BitmapLoader.closeStream(os);
               }
            }

            if (bSuccess) {
               // Registers the new file with the media store through ImageUtils.insertImage,
               // titled with the name without extension and stamped with the current time; the
               // returned Uri becomes the result intent's action.
               Uri uri = ImageUtils.insertImage(
                     this.mContentResolver,
                     ImageUtils.externalImageUri,
                     prefix + suffix,
                     new Date().getTime(),
                     0,
                     fname);

               setResult(RESULT_OK,
                     new Intent().setAction(uri.toString()).putExtras(extras));

            } else {
               setResult(RESULT_CANCELED);
            }
         } catch (Exception ex) {
            PhotoLog.errorWithException("CropImage", "saveOutput(): Store image fail, continue anyway", ex);
         }
      }
      // PostSaveTask gets the cropped bitmap on the handler, and the screen closes without a
      // transition animation.
      mHandler.post(new PostSaveTask(this, croppedBitmap));
      finish();
      overridePendingTransition(0, 0);
   }
}
