/*
 * Lets a host activity get a photo from the camera or a gallery picker, optionally crop it square,
 * and receive the result as a file in the app's cache. pick stores its arguments in static fields,
 * clears old temp files and starts the chosen activity. The host must forward its activity results
 * to onPickedResult, which dispatches by request code to the album, camera or crop callback. Those
 * callbacks read the same static state, may start the crop activity as a second round trip, and
 * end by calling the stored handler with a file or a numbered failure. Because the state is
 * static, a new pick overwrites the settings of one still in progress.
 */
package com.torvilia.unityplugin;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoPicker {
	/**
	 * Request codes passed to startActivityForResult and matched in onPickedResult; the host must
	 * forward results with these codes unchanged.
	 */
	public static final int ACTIVITY_REQUEST_CODE_ALBUM = 1;
	public static final int ACTIVITY_REQUEST_CODE_CAMERA = 2;
	public static final int ACTIVITY_REQUEST_CODE_CROP = 3;
	
	public enum EPhotoResource {
		eAlbums,
		eCamera
	}
	
	public enum EPhotoCompressFormat {
		ePNG,
		eJPEG
	}
	
	/**
	 * Callback for the outcome of one pick. onSuccess receives a temp file that the next pick
	 * deletes.
	 */
	public abstract static class PickResultHandler {
		public abstract void onSuccess( File picked );
		public abstract void onFailure( int errorCode, String errDescription );
	}
	
	/**
	 * Set by pick and used by every later step to start activities and to resolve cache paths; the
	 * path helpers return null while it is unset.
	 */
	private static Activity           START_ACTIVITY = null;
	/**
	 * Base name of both temp files; the crop output adds _crop before the extension.
	 */
	private static String             s_TempFileNameWithoutExt = "phototemp";
	private static EPhotoCompressFormat s_CompressFormat;
	private static boolean            s_Crop = false;
	private static int                s_OutputX = 0;
	private static int                s_OutputY = 0;
	private static PickResultHandler  s_Handler = null;
	private static Uri      		  s_PhotoUri = null;
	
	/**
	 * Failure codes passed to the handler: 1 no activity, 2 no album data, 3 bitmap could not be
	 * decoded or read, 4 no URI to crop, 5 cropper wrote no file, 6 camera wrote no file.
	 */
	public static void pick( final Activity activity, final EPhotoResource ePhotoRes, final EPhotoCompressFormat format, final boolean bCrop, final int outputX, final int outputY, PickResultHandler handler ) {
		// With no activity there is nowhere to start a picker, so the handler gets failure 1 and
		// nothing else runs.
		if ( activity == null ) {
			if ( handler != null )
				handler.onFailure( 1, "Start activity is not initialized." );
			
			handler = null;
			return;
		}
		
		START_ACTIVITY = activity;
		s_CompressFormat = format;
		s_Crop = bCrop;
		s_OutputX = outputX;
		s_OutputY = outputY;
		s_Handler = handler;
		
		// Runs after START_ACTIVITY is set, because deleteTempFile returns early without it.
		// Clearing all four temp files means the existence checks in the camera and crop callbacks
		// can only see files written by this pick.
		deleteTempFile();
		
		switch( ePhotoRes )
		{
		case eCamera:
		{
			cameraPickImpl( format );
			break;
		}
		case eAlbums:
		default:
		{
			albumsPickImpl( format );
		}
		}
	}
	
	/**
	 * resultCode is not examined. Cancellation shows up instead as null album data or as a missing
	 * output file.
	 */
	public static void onPickedResult( int requestCode, int resultCode, Intent data ) {
		switch( requestCode )
		{
		case ACTIVITY_REQUEST_CODE_ALBUM:
		{
			albumRequestBack( data );
			break;
		}
		case ACTIVITY_REQUEST_CODE_CAMERA:
		{
			cameraRequestBack();
			break;
		}
		case ACTIVITY_REQUEST_CODE_CROP:
		{
			cropRequestBack( data );
			break;
		}
		default:
			break;
		}
	}
	
	private static void cameraPickImpl( EPhotoCompressFormat format ) {
		// The camera writes its full-size image to this cache path instead of returning it, and
		// cameraRequestBack later checks the same path.
		s_PhotoUri = Uri.fromFile( new File( getPhotoTempPath( format ) ) );
		Intent intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
		intent.putExtra( MediaStore.EXTRA_OUTPUT, s_PhotoUri );
		START_ACTIVITY.startActivityForResult( intent, ACTIVITY_REQUEST_CODE_CAMERA );
	}
	
	private static void albumsPickImpl( EPhotoCompressFormat format ) {
		// ACTION_GET_CONTENT with an image type lets the user pick from any image provider; the
		// chosen item comes back as a Uri in the result's data.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		START_ACTIVITY.startActivityForResult( intent , ACTIVITY_REQUEST_CODE_ALBUM );  
	}
	
	private static void crop( Uri uri ) {
		if ( uri == null ) {
			if ( s_Handler != null )
				s_Handler.onFailure( 4, "Data ready for crop picked from uri is null" );
			
			return;
		}
        
		// Bitmap.CompressFormat name, JPEG or PNG, matching the extension of the crop output path.
		String outputFormat = s_CompressFormat == EPhotoCompressFormat.eJPEG ? Bitmap.CompressFormat.JPEG.toString() : Bitmap.CompressFormat.PNG.toString();
		
		Intent intent = new Intent( "com.android.camera.action.CROP" );
		intent.setDataAndType( uri, "image/*" );
		intent.putExtra("crop", "true");
		// Equal aspect values request a square crop, which is scaled to outputX by outputY.
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", s_OutputX);
		intent.putExtra("outputY", s_OutputY);
		// With return-data false, the cropper writes to the EXTRA_OUTPUT file instead of putting a
		// bitmap in the result intent; cropRequestBack reads that file.
		intent.putExtra("return-data", false);
		intent.putExtra( MediaStore.EXTRA_OUTPUT, Uri.fromFile( new File( getCropPhotoTempPath( s_CompressFormat ) ) ) );
		intent.putExtra("outputFormat", outputFormat);
		START_ACTIVITY.startActivityForResult( intent, ACTIVITY_REQUEST_CODE_CROP );
	}
	
	/**
	 * Writes the bitmap to the non-crop temp path at quality 100, which PNG ignores because it is
	 * lossless. On a stream error the partial file is deleted and the caller is not told.
	 */
	private static void saveBitmap( Bitmap bitmap ) {
		if ( bitmap == null )
			return;
		
		String tempFilePath = getPhotoTempPath( s_CompressFormat );
		File file = new File( tempFilePath );
		
		try {
			FileOutputStream fos = new FileOutputStream( file );
			Bitmap.CompressFormat compressFmt = s_CompressFormat == EPhotoCompressFormat.eJPEG ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
			if ( bitmap.compress( compressFmt, 100, fos ) ) {
				fos.flush();
			}
			
			fos.close();
		} catch ( FileNotFoundException e ) {
			file.delete();
			e.printStackTrace();
		} catch ( IOException e ) {
			file.delete();
			e.printStackTrace();
		}
	}
	
	/**
	 * Example: with external storage mounted and JPEG format, this returns the external cache
	 * directory followed by phototemp.jpg; otherwise the internal cache directory is used.
	 * getCropPhotoTempPath builds the same path with phototemp_crop.
	 */
	private static String getPhotoTempPath( EPhotoCompressFormat format ) {
		if ( START_ACTIVITY == null ) {
			return null;
		}
		
		String photoLocation = "";
		String photoExt = ( format == EPhotoCompressFormat.eJPEG ) ? "jpg" : "png";
		String status = Environment.getExternalStorageState();
		if ( status.equals( Environment.MEDIA_MOUNTED ) ) {
			photoLocation = START_ACTIVITY.getApplicationContext().getExternalCacheDir().getAbsolutePath();
		} else {
			photoLocation = START_ACTIVITY.getApplicationContext().getCacheDir().getAbsolutePath();
		}
		
		photoLocation = photoLocation + File.separator + s_TempFileNameWithoutExt + "." + photoExt;
		return photoLocation;
	}
	
	private static String getCropPhotoTempPath( EPhotoCompressFormat format ) {
		if ( START_ACTIVITY == null ) {
			return null;
		}
		
		String photoLocation = "";
		String photoExt = ( format == EPhotoCompressFormat.eJPEG ) ? "jpg" : "png";
		String status = Environment.getExternalStorageState();
		if ( status.equals( Environment.MEDIA_MOUNTED ) ) {
			photoLocation = START_ACTIVITY.getApplicationContext().getExternalCacheDir().getAbsolutePath();
		} else {
			photoLocation = START_ACTIVITY.getApplicationContext().getCacheDir().getAbsolutePath();
		}
		
		photoLocation = photoLocation + File.separator + s_TempFileNameWithoutExt + "_crop." + photoExt;
		return photoLocation;
	}
	
	private static void albumRequestBack( Intent data ) {
		if ( data == null ) {
			if ( s_Handler != null ) {
				s_Handler.onFailure( 2, "Data picked from album is null" );
			}
			return;
		}
		
		Uri uri = data.getData();
		
		// With cropping on, the picked Uri goes straight to crop, which reports failure 4 if the
		// Uri is null; the handler then hears from cropRequestBack.
		if ( s_Crop ) {
			crop( uri );
		} else {
			ContentResolver resolver = START_ACTIVITY.getContentResolver();
			Bitmap photo = null;
			try {
				photo = MediaStore.Images.Media.getBitmap( resolver, uri );	
				if ( photo == null ) {
					if ( s_Handler != null ) {
						s_Handler.onFailure( 3, "Data picked from camera is null" );
					}
					return;
				}
				
				saveBitmap( photo );
				// recycle frees the pixel memory but leaves photo non-null, so the check below
				// still treats this pick as a success.
				photo.recycle();
			} catch ( FileNotFoundException e ) {
				e.printStackTrace();
			} catch ( IOException e ) {
				e.printStackTrace();
			}
			// photo stays null only when reading the picture threw
			if ( photo == null ) {
				if ( s_Handler != null ) {
					s_Handler.onFailure( 3, "Data picked from album could not be read" );
				}
				return;
			}
			
			if ( s_Handler != null ) {
				// The handler receives the path that saveBitmap wrote, rebuilt from the same
				// format.
				s_Handler.onSuccess( new File( getPhotoTempPath( s_CompressFormat ) ) );
			}
		}
	}
	
	private static void cameraRequestBack( ) {	
		// A cancelled or failed capture leaves no file here, because the temp files were deleted
		// when the pick began; that missing file is reported as failure 6.
		File file = new File( getPhotoTempPath( s_CompressFormat ) );
		if ( !file.exists() ) {
			if ( s_Handler != null ) {
				s_Handler.onFailure( 6, "Data picked from camera is null" );
			}
			return;
		}
		
		if ( s_Crop ) {
			// The captured file goes to the cropper as a file Uri, which starts a second activity
			// round trip ending in cropRequestBack.
			crop( Uri.fromFile( file ) );
		} else {
			if ( s_Handler != null ) {
				s_Handler.onSuccess( file );
			}
		}
	}
	
	private static void cropRequestBack( Intent data ) {
		// A cancelled crop writes no file; the temp files were deleted when the pick began.
		if ( !new File( getCropPhotoTempPath( s_CompressFormat ) ).exists() ) {
			if ( s_Handler != null ) {
				s_Handler.onFailure( 5, "Cropped photo was not saved" );
			}
			return;
		}
		if ( s_Handler != null ) {
			s_Handler.onSuccess( new File( getCropPhotoTempPath( s_CompressFormat ) ) );
		}
	}
	
	/**
	 * Deletes the PNG and JPEG variants of both the plain and the crop temp files, because the
	 * previous pick may have used the other format.
	 */
	private static void deleteTempFile() {
		if ( START_ACTIVITY == null ) {
			return;
		}
		
		File filePngTemp = new File( getPhotoTempPath( EPhotoCompressFormat.ePNG ) );
		if ( filePngTemp.exists() ) filePngTemp.delete();
		
		File fileJpgTemp = new File( getPhotoTempPath( EPhotoCompressFormat.eJPEG ) );
		if ( fileJpgTemp.exists() ) fileJpgTemp.delete();
		
		File filePngTempCrop = new File( getCropPhotoTempPath( EPhotoCompressFormat.ePNG  ) );
		if ( filePngTempCrop.exists() ) filePngTempCrop.delete();
		
		File fileJpgTempCrop = new File( getCropPhotoTempPath( EPhotoCompressFormat.eJPEG  ) );
		if ( fileJpgTempCrop.exists() ) fileJpgTempCrop.delete();
	}
}
