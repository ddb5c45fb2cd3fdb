/*
 * Shows one feed entry in a WebView, either as the entry's own HTML or as its linked page.
 * onCreate reads the arguments set by newInstance, sanitizes the description with Jsoup, builds a
 * complete styled HTML page and stores it in htmlContent. onCreateView then configures the WebView
 * and loads either that page or the link, and the refresh menu item repeats the same choice. While
 * a linked page is loading, RssPageClient sets pageLoading and expands or collapses the refresh
 * item. RssPageClient also routes each navigation to the WebView itself or to another app.
 */
package com.melroria.sweepslankanew;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.jsoup.safety.Whitelist;

/**
 * A fragment description item content.
 */
public class RSSContentFragment extends Fragment implements View.OnClickListener {

    private String title = "";
    private String link = "";
    /**
     * Full page built in onCreate and loaded in onCreateView and on refresh; it stays empty if the
     * fragment had no arguments.
     */
    private String htmlContent = "";
    private String formattedDate = "";

    private ExtendedWebView webView = null;

    /**
     * Refresh item found in onCreateOptionsMenu; it stays null until the menu is created, so every
     * use of it is null-checked.
     */
    MenuItem menuRefresh;
    int spareIndex = -1;
    private int spareState = -1;

    /**
     * When true and link is non-empty, the linked page is loaded instead of htmlContent.
     */
    private boolean openLinkInApp = false;

    /**
     * Records a page load that started before the menu existed, so onCreateOptionsMenu can still
     * start the refresh animation.
     */
    private boolean pageLoading = false;


    /**
     * Returns a new instance of this fragment
     */
    public static RSSContentFragment newInstance(String entryTitle, String entryLink, String entryDesc, String formattedDate, boolean openLinkInApp) {
        // Arguments go into a Bundle rather than fields, so they survive when the framework
        // recreates the fragment with the empty constructor.
        RSSContentFragment fragment = new RSSContentFragment();
        Bundle b = new Bundle();
        b.putString("title", entryTitle);
        b.putString("link", entryLink);
        b.putString("description", entryDesc);
        b.putString("FORMATTED_DATE", formattedDate);
        b.putBoolean("OPEN_LINK_IN_APP", openLinkInApp);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Default Mandatory empty constructor
     */
    public RSSContentFragment() {
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // onCreate has already run at this point, so link, openLinkInApp and htmlContent are
        // filled in before the load below.
        View view = inflater.inflate(R.layout.rss_details_fragment, container, false);
        if (view == null)
            return view;


        webView = view.findViewById(R.id.rssContentWebView);
        if (webView == null) {
            return view;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        WebSettings webSettings = webView.getSettings();
        if (webSettings != null) {
            webSettings.setJavaScriptEnabled(true);
            webSettings.setBuiltInZoomControls(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webSettings.setDisplayZoomControls(false);
            }
            webSettings.setSupportZoom(true);
        }


        // Linked pages get overview mode and a wide viewport so they fit the screen width. Only
        // this branch installs RssPageClient, so the loading animation and link routing apply only
        // to linked pages.
        if (openLinkInApp && !link.equals("")) {
            if (webSettings != null) {
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setUseWideViewPort(true);
            }
            webView.setWebChromeClient(new WebChromeClient());
            webView.setWebViewClient(new RssPageClient());
            webView.loadUrl(link);
        } else {
            if (webSettings != null) {
                webSettings.setLoadWithOverviewMode(false);
                webSettings.setUseWideViewPort(false);
                // Local HTML is loaded with caching turned off.
                webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            }
            webView.setWebChromeClient(new WebChromeClient());
            // A null base URL means relative links in the description are not resolved against any
            // site.
            webView.loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null);
        }


        webView.setOnClickListener(this);


        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments every field keeps its default: link is empty, so the view shows the
        // empty htmlContent.
        Bundle args = getArguments();
        if (args == null)
            return;

        title = args.getString("title");
        if (title == null) {
            title = "";
        }

        link = args.getString("link");
        if (link == null) {
            link = "";
        }
        openLinkInApp = args.getBoolean("OPEN_LINK_IN_APP", false);
        String description = args.getString("description");
        if (description == null) {
            // A missing description still yields a page, with the text Unknown as its body.
            description = "Unknown";
        }
        formattedDate = args.getString("FORMATTED_DATE");
        if (formattedDate == null) {
            formattedDate = "";
        }

        // Make protocol-relative embed sources absolute
        description = description.replace("src=\"//www", "src=\"http://www");
        description = description.replace("src=\"//player.vimeo.com", "src=\"http://player.vimeo.com");
        // The relaxed whitelist removes scripts and most attributes; iframes are added so video
        // embeds remain, and only with http or https sources.
        description = Jsoup.clean(description, Whitelist.relaxed()
                .addTags("iframe")
                .addAttributes("iframe", "src", "width", "height", "frameborder", "allowfullscreen")
                .addProtocols("iframe", "src", "http", "https"));


        String titleString = "";
        // The title and date are HTML-encoded, so markup in them is shown as plain text; the date
        // line is only shown together with a title.
        if (title != null && !title.equals("")) {
            titleString = "<p><span><span style=\"font-weight:bold; font-size:20px;\">" + TextUtils.htmlEncode(title) + "</span><br><span style=\"color:#999; font-weight:bold;" +
                    " font-size:16px;\">" + TextUtils.htmlEncode(formattedDate) + "</span></span></p>";
        }


        String linkString = "";
        if (link != null && !link.equals("")) {
            // The link is encoded inside the href so quotes in the URL cannot end the attribute
            // early.
            linkString = "<div id=\"content\"><div class=\"buttons\"><br><a href=\""+TextUtils.htmlEncode(link)+"\" class=\"regular\"><!-- class=\"regular\"-->" + getString(R.string.go_to_original_article)
                    + "</a>" +
                    "</div></div>";
        }

        // In the video-container rule, padding-bottom 56.25% gives a 16:9 box: a 320px-wide
        // container is 180px tall, plus 30px of top padding. The absolutely positioned iframe
        // fills that box.
        htmlContent = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\" /><style type=\"text/css\"> " +
                "body {margin:20px;} img {max-width: 100%; width:auto; height: auto;} div {max-width: 100%; width:auto; height: auto;} " +
                ".video-container { position: relative; padding-bottom: 56.25%; padding-top: 30px; height: 0;} .video-container iframe { position: absolute; top:0; left: 0; width: 100%; height: 100%;}" +
                " #content{ width:230px; margin: auto auto} .buttons a, .buttons button {\tdisplay:block;\tmargin:0 auto;\tbackground-color:#e5e5e5;\tfont-family:\"Lucida Grande\", Tahoma, Arial, Verdana, sans-serif;" +
                "\tfont-size:17px;\tline-height:130%;\ttext-decoration:none;\tfont-weight:bold;\tcolor:#565656;\tcursor:pointer;\tpadding: 18px 15px 15px 13px; /* Links */ text-align: center;}" +
                " .buttons a:active{" +
                "\tbackground-color:#6299c5;\tborder:1px solid #6299c5;\tcolor:#fff;}" +
                " button.regular, .buttons a.regular{ background-color:#e5e5e5;\tcolor:#336699;} .buttons a.regular:active{\tbackground-color:#6299c5;\tborder:1px solid #6299c5;" +
                "\tcolor:#fff;} </style></head><body>" + titleString + description + linkString + "</body></html>";

        // Wrapping runs after cleaning, so the added div and its class are not removed by the
        // whitelist.
        htmlContent = wrapVideoFrames(htmlContent);

        // Without this call onCreateOptionsMenu and onOptionsItemSelected are not invoked for this
        // fragment.
        setHasOptionsMenu(true);
    }

    // Wraps embedded YouTube/Vimeo iframes in a responsive container
    private static String wrapVideoFrames(String text) {
        // parseBodyFragment is tried only if parse returns null; the original text is returned
        // unchanged if neither yields a document.
        Document doc = Jsoup.parse(text);
        if (doc == null) {
            doc = Jsoup.parseBodyFragment(text);
        }
        if (doc != null) {
            // Matches iframes whose src contains youtube.com or player.vimeo.com anywhere, so both
            // http and https sources match.
            Elements videos = doc.select("iframe[src*=youtube.com], iframe[src*=player.vimeo.com]");
            if (videos != null) {
                for (Element e : videos) {
                    e.wrap("<div class=\"video-container\"></div>");
                }
                // Re-serializes the whole document, so the output is Jsoup's normalized form of
                // the page even when no iframe matched.
                text = doc.toString();
            }
        }


        return text;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menuRefresh = menu.findItem(R.id.refresh);
        // Catches up with a load that began before the menu item existed.
        if (pageLoading) {
            startRefreshAnimation();
        }


    }

    @Override
    public void onPause() {
        // Pausing the WebView along with the fragment pauses its timers and media while the
        // fragment is not visible.
        if (webView != null) {
            webView.onPause();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            // Replaces the page so embedded media stops before the fragment is destroyed.
            webView.loadUrl("about:blank");  // stops playback
        }

        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.refresh) {
            if (webView != null) {
                // Uses the same condition as onCreateView, so refresh reloads whichever content
                // was first shown.
                if (openLinkInApp && !link.equals("")) {
                    webView.loadUrl(link);
                } else {
                    webView.loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null);
                }
            }

            return true;
        }

        return super.onOptionsItemSelected(item);

    }

    protected final void startRefreshAnimation() {
        if (menuRefresh != null) {
            // Expanding the item's action view serves as the loading indicator; onPageFinished
            // collapses it.
            android.support.v4.view.MenuItemCompat.expandActionView(menuRefresh);
        }
    }

    /**
     * Inner class so it can change pageLoading and menuRefresh and call startActivity on the
     * fragment.
     */
    final class RssPageClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (menuRefresh != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(menuRefresh);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {


            // Every branch of this method returns true, so the WebView never loads a URL by
            // itself; each load goes through view.loadUrl or another app. The tel, mailto, geo and
            // market schemes are passed to an app, and if that throws, the URL is loaded in the
            // WebView instead.
            if (url.startsWith("tel:")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } catch (Exception e) {
                    view.loadUrl(url);
                    return true;
                }

            }
            if (url.startsWith("mailto:")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } catch (Exception e) {
                    view.loadUrl(url);
                    return true;
                }

            }

            if (url.startsWith("geo:")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } catch (Exception e) {
                    view.loadUrl(url);
                    return true;
                }
            }
            if (url.startsWith("market://")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } catch (Exception e) {
                    view.loadUrl(url);
                    return true;
                }
            }

            // A hit-test type other than UNKNOWN_TYPE is taken to mean the user touched an
            // element. A redirect with no touch reports UNKNOWN_TYPE and stays in the WebView.
            WebView.HitTestResult hr = view.getHitTestResult();
            boolean linkClicked = false;
            if (hr != null && hr.getType() != WebView.HitTestResult.UNKNOWN_TYPE) {
                linkClicked = true;
            }

            if (linkClicked) {
                try {
                    // Touched links open in an external browser, but asset URLs stay in the
                    // WebView; if no browser activity exists, the page loads here instead.
                    if (!URLUtil.isAssetUrl(url)) {
                        try {
                            BrowserUtils.openInBrowser(view.getContext(), url);
                            return true;
                        } catch (ActivityNotFoundException a) {
                            // Load the url in current browser
                            view.loadUrl(url);
                            return true;
                        }
                    } else {
                        view.loadUrl(url);
                        return true;
                    }
                } catch (Exception e) {
                    // Load the url in current browser
                    view.loadUrl(url);
                    return true;
                }
            } else {
                // Load the url in current browser
                view.loadUrl(url);
                return true;
            }
        }
    }
}
