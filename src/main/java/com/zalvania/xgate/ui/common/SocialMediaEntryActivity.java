/*
 * Lets the user write a Facebook or Twitter post and hands it off for sending, with the mode
 * chosen by the "MODE" intent extra. In Facebook mode, the caption, the stored Facebook email and
 * password and an optional photo are built into a MIME message. That message is written as an .eml
 * file into the outgoing mail queue directory, or moved to the big-mail directory when it exceeds
 * the account's outbound size limit. In Twitter mode, the text and the stored OAuth token and
 * secret go to Util.sendControlMessage. A photo comes from the camera or gallery through
 * startActivityForResult, is rotated by its EXIF orientation and passed through resizeImage. The
 * result is kept in the photo field, which is shown in onResume, read when sending and carried
 * through the saved instance state.
 */
package com.zalvania.xgate.ui.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.util.Config;
import com.zalvania.xgate.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.Properties;
import java.util.UUID;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class SocialMediaEntryActivity extends XGateActivity 
{ 
  /**
   * An extra holding neither value skips both setup branches in onCreate, leaving max_length at 0,
   * so the length filter accepts no text.
   */
  public static final int FACEBOOK_MODE = 1;
  public static final int TWITTER_MODE = 2;
  private int mode = 0;
  
  private ImageView socmed_photo = null;
  /**
   * Character limit for the post, set per mode in onCreate; it drives both the input filter and
   * the counter text.
   */
  private int max_length = 0;
  private TextView counttext = null;
  private EditText usertext = null;
  
  /**
   * Last captured or picked image after rotation and resizeImage; it stays null until one is
   * attached, and sending adds a photo part only when it is set.
   */
  private Bitmap photo = null;
  /**
   * Kept in a field so onResume can dismiss the source picker after the user returns from the
   * camera or gallery.
   */
  private AlertDialog dialog = null;
  /**
   * EXIF orientation of the last image, read in onActivityResult and logged by resizeImage.
   */
  private int orientation = 0;
  
  /**
   * Request codes that tell camera results from gallery results in onActivityResult.
   */
  private static final int CAMERA_REQUEST = 1888;
  private static final int ACTIVITY_SELECT_IMAGE = 1889;
  
  @Override
  public void onCreate(Bundle savedInstanceState) 
  {  
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.social_media_entry);
    
    // Falls back to FACEBOOK_MODE when the starting intent has no "MODE" extra.
    mode = getIntent().getIntExtra("MODE", FACEBOOK_MODE);
    
    ImageView socmed_icon = (ImageView)findViewById(R.id.socmed_icon);
    TextView socmed_text = (TextView)findViewById(R.id.socmed_text);
    Button photo_button = (Button)findViewById(R.id.photo_button);
    
    Log.d("@@@", "photo_button="+photo_button);
    usertext = (EditText)findViewById(R.id.usertext);
    socmed_photo = (ImageView)findViewById(R.id.socmed_photo);
    counttext = (TextView)findViewById(R.id.counttext);
    
    if (mode == FACEBOOK_MODE)
    {
      socmed_icon.setImageDrawable(getResources().getDrawable(R.drawable.fb));
      socmed_text.setText("Type or paste your status into the space below");
      
      max_length = 5000;
      
      this.setTitle("Facebook");
      
      photo_button.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          Log.d("@@@", "CREATE DIALOG");
          dialog = new AlertDialog.Builder(SocialMediaEntryActivity.this)
            .setTitle("Attach Photo")
            .setSingleChoiceItems(new String[]{"Camera", "Gallery"}, -1, new DialogInterface.OnClickListener() 
            {
              @Override
              public void onClick(DialogInterface dialogInterface, int which)
              {
                // which is the index into the items array: 0 is the camera and 1 is the gallery.
                if (which == 0)
                {
                  Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                  // The camera writes the full-size image to the fixed file from getTempFile, and
                  // onActivityResult reads it back from that same path.
                  cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFile(SocialMediaEntryActivity.this)));
                  startActivityForResult(cameraIntent, CAMERA_REQUEST);
                }
                else// gallery
                {
                  Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                  startActivityForResult(galleryIntent, ACTIVITY_SELECT_IMAGE);
                }
              }
            })
            .create();
          
          dialog.show();
        }
      });
    }
    else if (mode == TWITTER_MODE)
    {
      socmed_icon.setImageDrawable(getResources().getDrawable(R.drawable.twitter));
      socmed_text.setText("Type or paste text to tweet into space below");
      
      // Twitter mode has no photo attachment, so both the button and the preview are hidden.
      photo_button.setVisibility(View.GONE);
      socmed_photo.setVisibility(View.GONE);
      
      max_length = 140;
      
      this.setTitle("Twitter");
    }
    
    // The filter stops typing or pasting past max_length, so the counter tops out at, for example,
    // "140/140".
    InputFilter[] filters = new InputFilter[1];
    filters[0] = new InputFilter.LengthFilter(max_length);
    usertext.setFilters(filters);
    counttext.setText("0/"+max_length);
    usertext.addTextChangedListener(new TextWatcher()
    {
      public void  afterTextChanged(Editable s)
      {
        // Recomputed after every edit; for example, 12 characters in Twitter mode shows "12/140".
        counttext.setText(usertext.getText().toString().length()+"/"+max_length);
      }
      
      public void  beforeTextChanged(CharSequence s, int start, int count, int after)
      {
        
      }
      
      public void  onTextChanged(CharSequence s, int start, int before, int count)
      {
        
      }
    });
    
    Button socmed_cancel_button = (Button)findViewById(R.id.socmed_cancel_button);
    socmed_cancel_button.setOnClickListener(new View.OnClickListener() 
    {
      @Override
      public void onClick(View view) 
      {
        finish();
      }
    });
    
    Button socmed_ok_button = (Button)findViewById(R.id.socmed_ok_button);
    socmed_ok_button.setOnClickListener(new View.OnClickListener()
    {
      @SuppressWarnings("deprecation")
      @Override
      public void onClick(View view) 
      {
        // With empty text, a toast is shown and the activity stays open without sending.
        if (usertext.getText().toString().length() == 0)
        {
          Toast.makeText(SocialMediaEntryActivity.this, "Please enter some text to send.", Toast.LENGTH_SHORT).show();
        }
        else
        {
          SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
          
          if (mode == FACEBOOK_MODE)
          {
            try
            {
              UserAccount userAccount = new UserAccount();
              Properties props = System.getProperties();
              javax.mail.Session session = javax.mail.Session.getInstance(props, null);
              
              MimeMessage message = new MimeMessage(session);
              // The sender address is the account's username and domain joined by "@".
              String from = userAccount.getUsername() + "@" + userAccount.getDomain();
              message.setFrom(new InternetAddress(from));
              message.addRecipient(Message.RecipientType.TO,
                      new InternetAddress("mailbot@"+XGateApplication.APP_DOMAIN));
              
              message.setSubject("Facebook");
  
              Multipart multipart = new MimeMultipart();
  
              File outputDir = getCacheDir();
              
              // The stored Facebook email and password (empty strings when unset) and the caption
              // are written one per line into a text file, which becomes the inline first body
              // part.
              String fb_email_text = "Email: "+preferences.getString("fb_email", "");
              String fb_password_text = "Key: "+preferences.getString("fb_password", "");
              String fb_caption_text = "Caption: "+usertext.getText().toString();
              
              File authenticationTempFile = File.createTempFile("prefixfbaut", ".txt", outputDir);
              FileWriter writer = new FileWriter(authenticationTempFile);
              writer.append(fb_email_text+System.getProperty("line.separator")
                              +fb_password_text+System.getProperty("line.separator")
                                  +fb_caption_text);
              writer.flush();
              writer.close();
              
              MimeBodyPart mimeBodyPart = new MimeBodyPart();
              mimeBodyPart.setDisposition(MimeBodyPart.INLINE);
              mimeBodyPart.addHeader("Content-Type", "text/plain");
              mimeBodyPart.addHeader("Content-Transfer-Encoding", "8bit");
              mimeBodyPart.attachFile(authenticationTempFile);
              
              multipart.addBodyPart(mimeBodyPart);
              
              // The attached photo is compressed to JPEG at quality 90 into a cache temp file,
              // which is deleted when the VM exits, and added as a second part.
              if (photo != null)
              {
                File outputFile = File.createTempFile("prefixing", "extension", outputDir);
                outputFile.deleteOnExit();
                FileOutputStream out = new FileOutputStream(outputFile);
                photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
  
                // Create another body part
                MimeBodyPart messageBodyPart = new MimeBodyPart();
                DataSource source = new FileDataSource(outputFile);
                messageBodyPart.setDataHandler(new DataHandler(source));
                // Gives the receiver a .jpg name, whatever the temp file is called.
                messageBodyPart.setFileName("image.jpg");
                multipart.addBodyPart(messageBodyPart);     
              }
              
              message.setContent(multipart);

              // A random UUID name keeps each queued post from overwriting another.
              String filename = Config.OUTGOING_MAIL_QUEUE_DIR + UUID.randomUUID().toString() + ".eml";
              
              // SIZE_LIMITS holds limits in KB as strings, indexed by the account's outbound limit
              // level; for example, "100" becomes 102400 bytes.
              int userLimit = Integer.parseInt(Config.SIZE_LIMITS[userAccount.getLimitOutbound()]);
              Log.d("@@@", "userAccount.getLimitOutbound="+userLimit);
              userLimit = userLimit*1024;// KB to bytes
              Log.d("@@@", "2 userAccount.getLimitOutbound="+userLimit);
               
              // The message is written out in full before the size check, because its encoded size
              // is only known from the written file.
              BufferedOutputStream bufferedOutput = new BufferedOutputStream(new FileOutputStream(filename));
              message.writeTo(bufferedOutput);
              bufferedOutput.close();
              
              File file = new File(filename);
              // An oversized message is moved under a fresh UUID name into BIGMAIL_OUT_DIR instead
              // of staying in the normal queue.
              if (file.length() > userLimit)
              {
                File newfile = new File(Config.BIGMAIL_OUT_DIR + UUID.randomUUID().toString() + ".eml");
                file.renameTo(newfile);
              }
            }
            catch (Exception ex)
            {
              ex.printStackTrace();
              Log.e("XGate", "" + ex.getMessage());
              // the screen stays with the post, so it is not lost
              Toast.makeText(SocialMediaEntryActivity.this, "Error while queueing the post", Toast.LENGTH_LONG).show();
              // Returning here skips finish(), so the typed text stays on screen after a failure.
              return;
            }
          }
        
          else if (mode == TWITTER_MODE)
          {
            // The command lists the token, then the secret, then the post after a "post:" line;
            // unset preferences format as the text "null".
            final String format = "token: %s\nsecret: %s\npost:\n%s\n";
            final String command = String.format(format,
              preferences.getString("twitter_oauth_token", null),
              preferences.getString("twitter_oauth_token_secret", null),
              usertext.getText().toString());
            Util.sendControlMessage("Twitter", command);
          }
          
          // Closes the screen after either mode's hand-off, and also when mode matched neither
          // branch.
          finish();
        }
      }
    });
  }
  
  /**
   * Returns the same fixed image.tmp path under external storage each time, so every capture
   * overwrites the last one; mkdir creates only the missing package folder.
   */
  private File getTempFile(Context context)
  {
    File path = new File(Environment.getExternalStorageDirectory(), context.getPackageName());
    
    if (!path.exists())
    {
      path.mkdir();
    }
    
    return new File(path, "image.tmp");
  }
  
  @Override
  protected void onResume() 
  {
    super.onResume();

    if (dialog != null)
    {
      dialog.dismiss();
    }
    
    Log.d("@@@", "ON RESUME photo-->"+photo);
    // After recreation, onRestoreInstanceState restores the field but not the view, so the bitmap
    // is reapplied here.
    if (photo != null)
    {
      socmed_photo.setImageBitmap(photo);
    }
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) 
  {
    // Results other than RESULT_OK, such as a cancel, leave the previous photo untouched.
    if (requestCode == CAMERA_REQUEST) 
    {
      if (resultCode == RESULT_OK)
      {
        File file = getTempFile(this);
        try
        {
          ExifInterface exif = new ExifInterface(file.getAbsolutePath());
          // A missing orientation tag reads as ORIENTATION_NORMAL, which leaves rotate at 0.
          orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
          photo = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(file));
          
          int rotate = 0;
          // Maps the EXIF tag to clockwise degrees, such as ROTATE_90 to 90; any other value,
          // flips included, keeps 0 and an identity matrix.
          switch (orientation) 
          {
            case ExifInterface.ORIENTATION_ROTATE_270:
            {
              rotate = 270;
              break;
            }
            case ExifInterface.ORIENTATION_ROTATE_180:
            {
              rotate = 180;
              break;
            }
            case ExifInterface.ORIENTATION_ROTATE_90:
            {
              rotate = 90;
              break;
            }
          }

          Matrix matrix = new Matrix();
          matrix.setRotate(rotate);
          // Builds a new upright bitmap; for a 90 or 270 turn, the width and height swap.
          photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, false);
            
          resizeImage();
          
          socmed_photo.setImageBitmap(photo);
        }
        catch (Exception e)
        {
          e.printStackTrace();
          Toast.makeText(getBaseContext(), "Error while capturing image", Toast.LENGTH_LONG).show();
        }
      }
    }
    else if (requestCode == ACTIVITY_SELECT_IMAGE)
    {
      if (resultCode == RESULT_OK)
      {
        try
        {
          // The content URI is resolved to a file path through the DATA column, because
          // ExifInterface and decodeFile here take a path.
          Uri selectedImage = data.getData();
          String[] filePathColumn = {MediaStore.Images.Media.DATA};

          Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
          cursor.moveToFirst();

          int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
          String filePath = cursor.getString(columnIndex);
          cursor.close();
          
          ExifInterface exif = new ExifInterface(filePath);
          orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
          photo = BitmapFactory.decodeFile(filePath);
          
          int rotate = 0;
          switch (orientation) 
          {
            case ExifInterface.ORIENTATION_ROTATE_270:
            {
              rotate = 270;
              break;
            }
            case ExifInterface.ORIENTATION_ROTATE_180:
            {
              rotate = 180;
              break;
            }
            case ExifInterface.ORIENTATION_ROTATE_90:
            {
              rotate = 90;
              break;
            }
          }

          Matrix matrix = new Matrix();
          matrix.setRotate(rotate);
          photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, false);
          
          resizeImage();
          
          socmed_photo.setImageBitmap(photo);
        }
        catch (Exception e)
        {
          e.printStackTrace();
          Toast.makeText(getBaseContext(), "Error while capturing image", Toast.LENGTH_LONG).show();
        }
      }
    }
  }
  
  /**
   * When resample_images is on (default true), asks Util.getResizedBitmap for the image_pixels
   * width (default "150") and a height scaled by the same factor; for example, 1200x900 gives a
   * scaleFactor of 0.125 and a height of 112. It then recompresses to JPEG at image_quality
   * (default 60) through a temp file and decodes that file back. A non-numeric image_pixels throws
   * out of here into the caller's catch, while recompression errors are only logged and leave
   * photo unchanged.
   */
  private void resizeImage()
  {
    Log.d("@@@", "GOT ORIG PHOTO WIDTH -->"+photo.getWidth());
    Log.d("@@@", "GOT PHOTO HEIGHT -->"+photo.getHeight());
    Log.d("@@@", "GOT PHOTO ORIENTATION -->"+orientation);
    
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
    if (preferences.getBoolean("resample_images", true))
    {
      String image_pixels = preferences.getString("image_pixels", "150");
      int width = Integer.parseInt(image_pixels);
      
      float scaleFactor = (float)width/photo.getWidth();
      Log.d("@@@", "scaleFactor -->"+scaleFactor);
        
      photo = Util.getResizedBitmap(photo, (int)(photo.getHeight()*scaleFactor), width);
      Log.d("@@@", "1 NEW SIZE w="+photo.getHeight()*scaleFactor+" h="+width);
      Log.d("@@@", "GOT NEW PHOTO WIDTH -->"+photo.getWidth());
    }
    
    try
    {
      int image_quality = preferences.getInt("image_quality", 60);
      
      File imagefile = File.createTempFile(UUID.randomUUID().toString(), ".jpg");
      FileOutputStream fOut = new FileOutputStream(imagefile);
      photo.compress(Bitmap.CompressFormat.JPEG, image_quality, fOut);
      fOut.flush();
      fOut.close();
      // Decoding the JPEG back makes photo carry the quality loss that will be sent.
      photo = BitmapFactory.decodeFile(imagefile.getPath());
      imagefile.delete();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  @Override
  protected void onSaveInstanceState(Bundle outState) 
  {
    super.onSaveInstanceState(outState);
    
    if (photo != null)
    {
      // Bitmap is Parcelable, so the attached photo survives recreation alongside mode.
      outState.putParcelable("photo", photo);
    }
    
    outState.putInt("mode", mode);
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
    
    // Yields null when no photo was saved, which onResume then skips.
    photo = savedInstanceState.getParcelable("photo");
    
    mode = savedInstanceState.getInt("mode");
  }
}
