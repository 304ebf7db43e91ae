package com.bosch.app.cosa.view;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bosch.app.cosa.session.BackgroundService;
import com.bosch.app.cosa.session.BackgroundServiceConnection;

import de.adac.porta.II.R;
import app.model.ResponseData;
import app.model.SecurityHeader;
import app.push.ApiRequest;
import app.push.NetworkTask;
import app.push.ResultListener;
import app.session.AppSession;
import app.util.ViewUtils;

import java.net.URLDecoder;

/**
 * Use the {@link WebViewFragment#newInstanceWithUrl(String, String)} factory method to
 * create an instance of this fragment from an URL.
 * Use the {@link WebViewFragment#newInstanceWithData(String, String)} factory method
 * to create an instance of this fragment with a server response.
 * Or use the {@link WebViewFragment#newDefaultInstance()} factory method
 * to create an empty instance of this fragment.
 */
public class WebViewFragment extends VisibilityFragment implements ResultListener {

    /**
     * Overwritten by every factory method.
     */
    private String encoding = "ISO-8859-1";
    private String url = null;
    private String responseText;
    private WebView webView;

    public WebViewFragment() {
        // Required empty public constructor
    }


    /**
     * Sends a GET through the background service, which must already be bound. The response comes
     * back in publishResult.
     */
    private void sendRequest(String url) {
        BackgroundService service = BackgroundServiceConnection.getInstance().getService();
        final ApiRequest request = new ApiRequest();
        request.setListener(this);
        request.setMethod(NetworkTask.HttpMethod.GET);
        request.setUrl(url);
        request.setSecurityHeader(AppSession.getInstance().getSecurityHeader());
        request.setTag("");
        service.sendRequest(request);
    }

    /**
     * Neither URL nor data is set, so onCreateView loads null content.
     */
    public static WebViewFragment newDefaultInstance() {
        return newInstanceWithData(null, "ISO-8859-1");
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param url  Url for WebView
     * @param encoding Server data encoding
     *
     * @return A new instance of fragment WebViewFragment.
     */
    public static WebViewFragment newInstanceWithUrl(String url, String encoding) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        // url, encoding and responseText live only in fields. The argument bundle stays empty, so
        // they are not restored if the system recreates the fragment.
        fragment.setArguments(args);
        fragment.url = url;
        fragment.encoding = encoding;
        return fragment;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param serverData  Encoded HTML data received from server
     * @param encoding Server data encoding

     *
     * @return A new instance of fragment WebViewFragment.
     */
    public static WebViewFragment newInstanceWithData(String serverData, String encoding) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.responseText = serverData;
        fragment.encoding = encoding;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.webview_fragment, null);
        webView = (WebView) view.findViewById(R.id.webview_fragment_webview);
        // A non-empty URL takes precedence. Otherwise responseText is loaded as given, without URL
        // decoding.
        if ((url != null) && (!url.isEmpty())) {
            webView.loadUrl(url);
        }
        else {
            webView.loadData(responseText, "text/html", encoding);
        }

        return view;
    }

    @Override
    public void publishResult(ResponseData response, SecurityHeader securityResponseHeader) {
        // Failed responses are ignored. The message is expected to be URL-encoded UTF-8. If
        // decoding fails, it is logged and the page stays unchanged. Without a view, the text is
        // only stored.
        if ((null != response) && (response.isSuccessful())) {
            responseText = response.getMessage();
            if (webView != null) {
                ViewUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            webView.loadData(URLDecoder.decode(responseText, "UTF-8"), "text/html; charset="+encoding, null);
                        }
                        catch (Exception e) {
                            Log.e("Encoding", "kapoott");
                        }
                    }
                });
            }
        }
    }

    public void sendTypedRequest(String apiUrl, RequestType requestType, int id) {
        // For example, apiUrl "base", TEILAUFTRAG and 42 give "base/teilauftrag/42".
        sendRequest(apiUrl + "/" + requestType.getPath() + "/" + id);
    }

    public enum RequestType {
        AUFTRAG("auftrag"),
        TEILAUFTRAG("teilauftrag"),
        PKW("pkw")
        ;

        private String path;

        RequestType(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }


}
