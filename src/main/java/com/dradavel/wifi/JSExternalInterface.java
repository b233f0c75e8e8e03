/*
 * Runs JavaScript in a WebView by posting a runnable that loads a javascript: URL, so the load
 * happens on the view's UI thread whichever thread calls it.
 */
package com.dradavel.wifi;

import android.webkit.WebView;

public class JSExternalInterface {
    
    protected WebView view;
    
    public JSExternalInterface(WebView wView)
    {
        view = wView;
    }
    
    public void executeJSSnippet(String snippet)
    {
        // With no view the snippet is silently dropped.
        if (null != view)
            view.post(new JSSnippetRunnable(view, snippet));            
    }
    
    class JSSnippetRunnable implements Runnable
    {

        protected WebView view;
        protected String snippet;
        
        public JSSnippetRunnable(WebView webView, String snippetText)
        {
            view = webView;
            snippet = snippetText;
            
        }
        
        @Override
        public void run()
        {
            view.loadUrl("javascript:" + snippet);
        }    
    }    
}
