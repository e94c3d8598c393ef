/*
 * Static helpers that turn a local file path into a view or share Intent, copy bundled assets to
 * disk and guess MIME types. Both intent builders go through getUriFromFile, which yields a
 * FileProvider content URI, or a file URI on early Kindle Fire devices. They then pick a type from
 * URLConnection's name-based guess, then a fixed video/audio extension table, then "application/"
 * plus the extension.
 */
package com.zalmetix.library.common.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.zalmetix.decatur.log.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.List;

public class FileUtils
{
    /**
     * Open the file at the given path using the applications registered for it
     *
     * @param context   - a context
     * @param authority - the FileProvider authority
     * @param path      - the file path to open
     * @param errorMsg  - a toast error message to display if the file cant be opened
     */
    public static void open(Context context, String authority, String path, String errorMsg)
    {
        Intent openIntent = getIntentFromPath(context, authority, path);
        // When no app can handle the intent, the error toast is shown and the exception is logged
        // instead of escaping.
        try
        {
            context.startActivity(openIntent);
        } catch (ActivityNotFoundException e)
        {
            Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
            Log.e(e);
        }
    }

    public static Intent getIntentFromPath(Context context, String authority, String path)
    {
        Intent intent = new Intent();
        // The read grant lets the receiving app open the content URI; NEW_TASK allows starting
        // from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        intent.setAction(Intent.ACTION_VIEW);
        Uri uri = getUriFromFile(context, authority, path);
        // For a null or empty path the intent carries the action and flags but no data or type.
        if (uri != null)
        {
            String type = getFileTypeFromURI(uri);
            if (type == null)
            {
                // Last fallback: "report.xyz" with no earlier match gives "application/xyz". If
                // building that type throws, only the data is set.
                try
                {
                    intent.setDataAndType(uri, "application/" + getFileExtension(uri.getPath()));
                } catch (Exception e)
                {
                    intent.setData(uri);
                }
            } else
            {
                intent.setDataAndType(uri, type);
            }
        }
        return intent;
    }

    public static Intent getShareIntentFromPath(Activity activity, String authority, String path)
    {
        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(activity);
        Intent shareIntent = builder.getIntent();
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);

        Uri resourceUri = getUriFromFile(activity, authority, path);
        if (resourceUri != null)
        {
            shareIntent.putExtra(Intent.EXTRA_STREAM, resourceUri);

            String type = getFileTypeFromURI(resourceUri);
            if (type == null)
            {
                try
                {
                    type = "application/" + getFileExtension(resourceUri.getPath());
                } catch (Exception e)
                {
                    Log.e(e);
                }
            }
            shareIntent.setType(type);

            // Read and write access is granted explicitly to every package whose activity resolves
            // the share intent with MATCH_DEFAULT_ONLY.
            List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);

            for (ResolveInfo resolveInfo : resInfoList)
            {
                String packageName = resolveInfo.activityInfo.packageName;
                activity.grantUriPermission(packageName, resourceUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        return shareIntent;
    }

    public static String getFileExtension(String path)
    {
        // With no dot, lastIndexOf gives -1, so the whole path is returned; "a/b.tar.gz" gives
        // "gz".
        return path.substring(path.lastIndexOf(".") + 1);
    }

    private static String getFileTypeFromURI(Uri uri)
    {
        String ret = URLConnection.guessContentTypeFromName(uri.toString());
        if (ret == null)
        {
            ret = getFileType(uri.toString());
        }
        return ret;
    }

    private static String getFileType(String path)
    {
        String[] arr = path.split("\\.");
        // No dot at all gives null, so the caller falls back to "application/".
        if (arr.length <= 1)
        {
            return null;
        }
        final String ext = arr[arr.length - 1];

        final String[] video = {"AAF", "3GP", "GIF", "ASF", "Divx", "AVCHD", "AVI", "CAM", "DAT", "DSHv", "FLV", "M1V", "M2V", "FLA", "FLR", "SOL", "M4V", "mkv", "WRAP", "MNG",
                "mov", "MPEG", "mpg", "mpe", "MPEG-4", "mp4", "MXF", "ROQ", "NSV", "Ogg", "RM", "SVI", "SMI", "SWF", "WMV"};

        final String[] audio = {"3gp", "aac", "act", "AIFF", "ALAC", "amr", "Au", "awb", "dct", "dss", "dvf", "flac", "gsm", "iklax", "IVS", "m4a", "m4p", "mmf", "mp3", "mpc", "msv",
                "ogg", "Opus", "ra", "raw", "TTA", "vox", "wav", "wv", "wma"};

        for (String aVideo : video)
        {
            if (ext.equalsIgnoreCase(aVideo))
            {
                return "video/*";
            }
        }

        for (String anAudio : audio)
        {
            if (ext.equalsIgnoreCase(anAudio))
            {
                return "audio/*";
            }
        }

        return null;
    }

    public static Uri getUriFromFile(Context context, String authority, String path)
    {
        // A null or empty path, or one equal to the platform's path-list separator, produces no
        // URI.
        if (path == null || File.pathSeparator.equals(path) || path.isEmpty())
        {
            return null;
        }

        Uri uri;
        File file = new File(path);
        if (!isKindleFirePreLollipop())
        {
            // authority must match a FileProvider authority declared by the app. The file must lie
            // inside that provider's configured paths, or getUriForFile throws.
            uri = FileProvider.getUriForFile(context, authority, file);
        } else
        {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    /**
     * True for Amazon devices whose model is exactly "Kindle Fire" on any version, or whose model
     * starts with "KF" below Lollipop.
     */
    private static boolean isKindleFirePreLollipop()
    {
        return Build.MANUFACTURER.equals("Amazon") && (Build.MODEL.equals("Kindle Fire") || (Build.MODEL.startsWith("KF") && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP));
    }

    public static void copyFileFromAssets(Context context, String fileName, String path) throws IOException
    {
        AssetManager assetManager = context.getAssets();

        // Writes to path/fileName, overwriting any file there; the directory must already exist.
        // Both streams close even when the copy throws, and the IOException reaches the caller.
        try (InputStream in = assetManager.open(fileName);
             OutputStream out = new FileOutputStream(new File(path, fileName)))
        {
            copyFile(in, out);
        }
    }

    private static void copyFile(InputStream in, OutputStream out) throws IOException
    {
        // Copies in 1024-byte chunks, writing only the count actually read so the last partial
        // chunk is not padded, until read returns -1 at end of stream.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, read);
        }
    }
}
