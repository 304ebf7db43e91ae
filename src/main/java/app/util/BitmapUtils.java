/*
 * Decodes image files into Bitmaps at a reduced size, copies EXIF metadata from one image file to
 * another, and builds an ARGB hex color string from an opacity. decodeSampledBitmap first reads
 * only the image bounds, then asks calculateInSampleSize for a power-of-two divisor before the
 * real decode. scaleBitmap instead decodes at full size and resizes the result to fit a square
 * limit. copyExif hands both absolute paths to copyExifTags, which reads tags from the source and
 * saves them into the target file. The methods keep no state between calls.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;

public abstract class BitmapUtils
{
    /**
     * Doubles the divisor while half of each side, divided by it, still exceeds the requested
     * size, so the decoded image stays at least as large as requested. Example: 4000x3000 asked
     * for 1000x750 gives halves 2000x1500. At 1, both 1500>750 and 2000>1000 hold, so it becomes
     * 2. At 2, 750>750 fails, so 2 is returned. An image already within the request returns 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth)
        {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth)
                inSampleSize *= 2;
        }

        return inSampleSize;
    }

    public static void copyExif(File source, File target)
    {
        BitmapUtils.copyExifTags(source.getAbsolutePath(), target.getAbsolutePath());
    }

    // Copies a fixed set of EXIF tags from the source image to the target image.
    private static void copyExifTags(String sourcePath, String targetPath)
    {
        try
        {
            ExifInterface sourceExif = new ExifInterface(sourcePath);

            String[] attributes = new String[]{
                    "ApertureValue",
                    "DateTime",
                    "DateTimeDigitized",
                    "ExposureTime",
                    "ExposureProgram",
                    "FNumber",
                    "FocalLength",
                    "FocalLengthIn35mmFilm",
                    "ExifVersion",
                    "Flash",
                    "FocalLength",
                    "GPSAltitude",
                    "GPSAltitudeRef",
                    "GPSDateStamp",
                    "GPSLatitude",
                    "GPSLatitudeRef",
                    "GPSLongitude",
                    "GPSLongitudeRef",
                    "GPSProcessingMethod",
                    "GPSTimeStamp",
                    "SensitivityType",
                    "Make",
                    "Model",
                    "Orientation",
                    "SubSecTime",
                    "SubSecTimeDigitized",
                    "SubSecTimeOriginal",
                    "WhiteBalance"};

            ExifInterface targetExif = new ExifInterface(targetPath);

            for(String attribute : attributes)
            {
                String value = sourceExif.getAttribute(attribute);

                // Tags missing from the source are skipped, so the target keeps its own value for
                // them.
                if(value != null)
                    targetExif.setAttribute(attribute, value);
            }

            // Nothing reaches the target file until this call. An IOException here, or when
            // opening either file, is only printed.
            targetExif.saveAttributes();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    public static Bitmap decodeSampledBitmap(File file, int reqWidth, int reqHeight)
    {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, the first decode fills only outWidth and outHeight, so the
        // size is known before any pixels are loaded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * Returns null for a non-positive limit. Otherwise the longer side becomes maxImageSize and
     * the other side follows the aspect ratio: 4000x3000 with 1000 gives ratio 1.33 and a 1000x750
     * result. If either target side would exceed the original, as for 800x600, the decoded image
     * is returned unscaled.
     */
    public static Bitmap scaleBitmap(String path, int maxImageSize)
    {
        if(maxImageSize > 0)
        {
            final int maxSize = maxImageSize;

            BitmapFactory.Options options2 = new BitmapFactory.Options();
            Bitmap src = BitmapFactory.decodeFile(path, options2);

            int width = options2.outWidth;
            int height = options2.outHeight;
            float ratio = (float) width / (float) height;
            int scaleWidth = maxSize;
            int scaleHeight = maxSize;

            if (1 > ratio)
            {
                scaleWidth = (int) (maxSize * ratio);
            }
            else
            {
                scaleHeight = (int) (maxSize / ratio);
            }

            if(scaleHeight <= height && scaleWidth <= width)
            {
                Bitmap resized = Bitmap.createScaledBitmap(src, scaleWidth, scaleHeight, true);
                return resized;
            }
            else
                return src;
        }
        else
            return null;
    }

    /**
     * Opacity is rounded to two decimals, scaled to 0..255 and written as two uppercase hex digits
     * in front of the given RGB text. Example: 0.5 gives 127.5, rounded to 128, so the result is
     * "#80" + rgb. An opacity of 0.02 gives 5, padded to "05".
     */
    public static String toHexColor(double opacity, String rgb)
    {
        opacity = Math.round(opacity * 100.0) / 100.0;
        String alpha = Integer.toHexString((int) Math.round((opacity * 255))).toUpperCase();

        if(alpha.length() == 1) alpha = "0" + alpha;

        return "#" + alpha + rgb;
    }
}
