/*
 * Displays an exported HTML file from Data.mPathExport, named by the file_name extra, in a WebView
 * that fills the screen.
 */
package es.fentenia.rpgchars_lib;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.File;

/**
 * Shows the HTML file that ActivityCharacter exported, named by the "file_name" extra.
 */
public class ActivityExportHtml extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Data.mInit) Data.init(this);
        WebView webView = new WebView(this);
        webView.getSettings().setAllowFileAccess(true);
        setContentView(webView);
        webView.loadUrl(Uri.fromFile(new File(Data.mPathExport, getIntent().getStringExtra("file_name"))).toString());
    }
}
