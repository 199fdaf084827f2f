/*
 * Shows one stored object in a WebView. It takes a file name from the launching intent, resolves
 * it under Settings.local_objects_dir and refuses names that lead outside that directory. It then
 * reads the file and passes its bytes to Utilities.unzip. The unpacked file is loaded either as a
 * web archive or as HTML whose relative links resolve against the file's own location. onDestroy
 * detaches and destroys the WebView that onCreate looked up.
 */
package dranofen.mapbrowser;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import dranofen.mapbrowser.utils.Utilities;

public class ContentViewActivity extends Activity {

	WebView webView;
	FrameLayout webContainer;
	File web_page;

	private byte[] contentAr;
	
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.html_layout);
        
        
        // Set first so the caller gets CONTENT_VIEW_ACTIVITY_RESULT with the original intent even
        // when onCreate returns early below.
        setResult(ActivityConstants.CONTENT_VIEW_ACTIVITY_RESULT, getIntent());

        webContainer = findViewById(R.id.web_container);
        webView = findViewById(R.id.webView);
        String filename = getIntent().getExtras().getString("filename");

        File f = new File(Settings.local_objects_dir.getPath() + "/" + filename);
        // A name such as "../x" would otherwise leave the directory; when refused, the activity
        // stays open with an empty WebView.
        if (!isInsideDir(Settings.local_objects_dir, f)) {
            return;
        }

        FileInputStream fis;
        byte[] buffer = null;
        try {
            fis = new FileInputStream(f);
            int size = fis.available();
            buffer = new byte[size];
            fis.read(buffer);
            fis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        try {
            File file = new Utilities().unzip(filename, buffer);

            String tmpPath = file.getAbsolutePath();

            // Files whose path holds ".mhtml" or ".mhtm" are loaded as a web archive with no base
            // URL; every other file is loaded as HTML.
            if(tmpPath.contains(".mhtml") || tmpPath.contains(".mhtm")|| tmpPath.equals("")) {
                fis = new FileInputStream(tmpPath);
                int size = fis.available();
                contentAr = new byte[size];
                fis.read(contentAr);
                fis.close();
                String raw_data = new String(contentAr, "UTF-8");
                contentAr = null;
                webView.loadDataWithBaseURL(null,raw_data, "application/x-webarchive-xml", "UTF-8",null);
            }else{
                fis = new FileInputStream(tmpPath);
                int size = fis.available();
                contentAr = new byte[size];
                fis.read(contentAr);
                fis.close();
                String raw_data = new String(contentAr, "UTF-8");

                webView.loadDataWithBaseURL("file://" + tmpPath,raw_data, "text/html", "UTF-8","");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved first; if either path
     * cannot be resolved, the file counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The trailing separator stops prefix matches on sibling names: for dir "/data/objs",
            // "/data/objs2/a" fails while "/data/objs/a" passes.
            if (!dirPath.endsWith(File.separator)) {
                dirPath = dirPath + File.separator;
            }
            return filePath.startsWith(dirPath);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The WebView is removed from its container before destroy() so the layout does not keep a
        // destroyed view.
        webContainer.removeAllViews();
        webView.destroy();
        System.gc();
    }
}
