/*
 * Shows a WebView as its content, loads the HTML from the extra into it, and when the page has
 * finished loading hands the WebView's print adapter to the PrintManager inside a wrapper. The
 * wrapper forwards each callback unchanged and finishes the activity in onFinish.
 */
package com.zalmetix.library.common.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Prints the HTML of the "html" extra under the "title" extra: the page is loaded into a WebView,
 * then the system print dialog is opened on it. The activity finishes once printing is done or
 * cancelled, because the WebView must live until then.
 */
public class PrintDialogActivity extends Activity
{
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Read once and used both as the print job name and as the document name.
        final String title = getIntent().getStringExtra("title");
        mWebView = new WebView(this);
        setContentView(mWebView);

        mWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                // Printing waits for onPageFinished, so the adapter is created only after the HTML
                // has been loaded into the WebView.
                print(title);
            }
        });
        // No base URL is given, and the HTML string is read as UTF-8 text/html.
        mWebView.loadDataWithBaseURL(null, getIntent().getStringExtra("html"), "text/html", "UTF-8", null);
    }

    private void print(String title)
    {
        // A new WebView adapter is created for each print call; the wrapper below delegates to it.
        final PrintDocumentAdapter document = mWebView.createPrintDocumentAdapter(title);
        PrintManager printManager = (PrintManager) getSystemService(PRINT_SERVICE);

        // Passes everything to the WebView's adapter, and finishes when the print job is over.
        printManager.print(title, new PrintDocumentAdapter()
        {
            @Override
            public void onStart()
            {
                document.onStart();
            }

            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras)
            {
                document.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, extras);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback)
            {
                document.onWrite(pages, destination, cancellationSignal, callback);
            }

            @Override
            public void onFinish()
            {
                document.onFinish();
                // Finishes after the WebView adapter's onFinish, so the WebView lives until the
                // print job is done.
                finish();
            }
        }, null);
    }
}
