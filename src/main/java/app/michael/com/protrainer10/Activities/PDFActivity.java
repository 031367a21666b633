/*
 * Displays a document whose address and title arrive as intent extras. It loads the document
 * through an online viewer page inside a WebView, with JavaScript and zoom enabled, and the
 * toolbar back arrow closes the screen.
 */
package app.michael.com.protrainer10.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.michael.com.protrainer10.R;
import app.michael.com.protrainer10.util;

public class PDFActivity extends AppCompatActivity {

    private WebView webViewPDF;
    private Toolbar mToolbar;
    private util util;
    private String url;
    private Intent intent;
    private Bundle params;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf);
        util = new util();
        //Resgata url
        intent = getIntent();
        params = intent.getExtras();
        // The launching intent must carry the extras "url" and "titulo"; the title is shown after
        // "PDF - " in the toolbar.
        url = params.getString("url");
        String titulo = params.getString("titulo");
        //Define a toolbar como Action Bar
        mToolbar = (Toolbar) findViewById(R.id.tb_main);
        //Define titulo barra superior
        mToolbar.setTitle("PDF - "+titulo);
        mToolbar.setTitleTextColor(getResources().getColor(R.color.colorTitulo));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        webViewPDF = (WebView) findViewById(R.id.webViewPDF);
        // Clears the WebView cache so content from a previously opened document is not reused.
        webViewPDF.clearCache(true);
        webViewPDF.getSettings().setJavaScriptEnabled(true);
        webViewPDF.getSettings().setBuiltInZoomControls(true);
        webViewPDF.setWebViewClient(new Callback());
        // The document address is appended as the viewer page's url query parameter.
        webViewPDF.loadUrl("https://docs.google.com/viewer?url="+url);


    }

    //Funçao do botão voltar da barra superior
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }


    // classe para fazer o webview funcionar
    private class Callback extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false keeps every link the viewer follows inside this WebView instead of
            // passing it to another app.
            return (false);
        }

    }
}
