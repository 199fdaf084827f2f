/*
 * Turns each page of a PDF into a PNG sized to the WebView, then shows the images through a
 * bundled image-slider page. One PdfRenderer and one reused bitmap serve all pages. Each page is
 * opened, drawn, saved to the public Pictures folder as imgPDF<index>.png, cleared and closed
 * before the next one. The method returns false, with the WebView untouched, when the file can't
 * be opened or read or PdfRenderer is missing at runtime.
 */
package dranofen.mapbrowser.web;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.webkit.WebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class TNPdfReader {

    
    static String OUTPUTFILE = "c:/temp/ReadPdf.pdf";
    private static final String pdfPath = null;

    public boolean RenderPdf(WebView webView, String pdfPath) {
        File file = new File(pdfPath);
        File mDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        try {
            ParcelFileDescriptor mFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
            // The view must already be laid out, since its current size becomes the bitmap size.
            int RenderWidth = webView.getWidth();
            int RenderHeight = webView.getHeight();
            Rect rect = new Rect(0, 0, RenderWidth, RenderHeight);
            Bitmap bmp = Bitmap.createBitmap(RenderWidth, RenderHeight, Bitmap.Config.ARGB_8888);
            PdfRenderer mPdfRenderer = new PdfRenderer(mFileDescriptor);
            int maxIndex = mPdfRenderer.getPageCount();
            for (int index = 0; index < maxIndex; index++) {
                PdfRenderer.Page currentPage = mPdfRenderer.openPage(index);
                // With no clip and no transform, the page is stretched over the whole bitmap.
                currentPage.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

                File imgfile = new File(mDir, "imgPDF" + index + ".png");


                FileOutputStream imgout = null;
                try {
                    try {
                        imgout = new FileOutputStream(imgfile);
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, imgout);
                    } finally {
                        if (imgout != null) {
                            imgout.close();
                        }
                        bmp.eraseColor(Color.TRANSPARENT); // blank for the next page
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                currentPage.close();
            }
            // A 3-page file yields imgPDF0 to imgPDF2 and removes imgPDF3, so images left by a
            // longer earlier file stop showing.
            new File(mDir, "imgPDF" + maxIndex + ".png").delete(); // the slider shows pages up to the first missing one
            mPdfRenderer.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
            return false;
        }

        webView.loadUrl("file:///android_asset/templates/pdf_images_slider.htm");
        webView.invalidate();


        return true;
    }


}
