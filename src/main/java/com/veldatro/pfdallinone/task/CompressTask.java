package com.veldatro.pfdallinone.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.veldatro.pfdallinone.R;
import com.veldatro.pfdallinone.utility.FileUtils;
import com.veldatro.pfdallinone.utility.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Rewrites the PDF's images as JPEG, at a quality that falls as the rate rises, into
 * "name-compressed.pdf" beside it, with full compression.
 */
public class CompressTask extends PdfTask<String> {

    private int compressionRate;
    private String inputPath;

    public CompressTask(int compressionRate, Context context) {
        super(context, R.string.compressing);
        this.compressionRate = compressionRate;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        inputPath = paths[0];
        outputPath = inputPath.substring(0, inputPath.lastIndexOf('.')) + "-compressed.pdf";
        // 40% gives quality 60; kept between 5 and 95.
        int quality = Math.max(5, Math.min(95, 100 - compressionRate));
        try {
            PdfReader reader = new PdfReader(inputPath);
            for (int i = 0; i < reader.getXrefSize(); i++) {
                PdfObject object = reader.getPdfObject(i);
                if (object instanceof PRStream && PdfName.IMAGE.equals(((PRStream) object).get(PdfName.SUBTYPE))) {
                    compressImage((PRStream) object, quality);
                }
            }
            PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(outputPath));
            stamper.setFullCompression();
            stamper.close();
            reader.close();
            FileUtils.notifyFileSystemChanged(outputPath, context);
        } catch (IOException | DocumentException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Re-encodes one image XObject as JPEG; one that cannot be decoded, or whose JPEG would be
     * larger, is left as it is.
     */
    private void compressImage(PRStream stream, int quality) throws IOException {
        Bitmap bitmap = decodeImage(stream);
        if (bitmap == null) return;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        bitmap.recycle();
        if (out.size() >= stream.getLength()) return;
        // setData without compression drops the old filter.
        stream.setData(out.toByteArray(), false);
        stream.put(PdfName.FILTER, PdfName.DCTDECODE);
        stream.remove(PdfName.DECODEPARMS);
        stream.remove(PdfName.DECODE);
    }

    /**
     * An RGB image, JPEG as it is or 8-bit after its filters; null for others (gray images and
     * soft masks among them, which must stay gray).
     */
    private Bitmap decodeImage(PRStream stream) throws IOException {
        if (!isRGB(PdfReader.getPdfObject(stream.get(PdfName.COLORSPACE)))) return null;
        if (PdfName.DCTDECODE.equals(stream.get(PdfName.FILTER))) {
            byte[] jpeg = PdfReader.getStreamBytesRaw(stream);
            return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        }
        PdfNumber bits = stream.getAsNumber(PdfName.BITSPERCOMPONENT);
        if (bits == null || bits.intValue() != 8) return null;
        int width = stream.getAsNumber(PdfName.WIDTH).intValue();
        int height = stream.getAsNumber(PdfName.HEIGHT).intValue();
        byte[] data;
        try {
            data = PdfReader.getStreamBytes(stream);
        } catch (RuntimeException e) {
            // A filter OpenPDF does not decode.
            return null;
        }
        if (data.length < width * height * 3) return null;
        int[] pixels = new int[width * height];
        for (int p = 0; p < pixels.length; p++) {
            pixels[p] = 0xff000000 | (data[p * 3] & 0xff) << 16 | (data[p * 3 + 1] & 0xff) << 8 | (data[p * 3 + 2] & 0xff);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /** DeviceRGB, or an ICC-based space of three components (Android's own JPEGs carry one). */
    private static boolean isRGB(PdfObject space) {
        if (PdfName.DEVICERGB.equals(space)) return true;
        if (!(space instanceof PdfArray) || !PdfName.ICCBASED.equals(((PdfArray) space).getPdfObject(0))) return false;
        PdfObject profile = PdfReader.getPdfObject(((PdfArray) space).getPdfObject(1));
        return profile instanceof PdfDictionary && new PdfNumber(3).equals(((PdfDictionary) profile).getAsNumber(PdfName.N));
    }

    /** Both sizes, below the written file's name. */
    @Override
    protected String resultDetails() {
        return "\n" + context.getString(R.string.original_size) + " " + Utils.buildTextFileSize((int) new File(inputPath).length())
                + "\n" + context.getString(R.string.compressed_size) + " " + Utils.buildTextFileSize((int) new File(outputPath).length());
    }
}
