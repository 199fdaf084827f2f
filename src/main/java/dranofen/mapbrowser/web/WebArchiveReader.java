package dranofen.mapbrowser.web;

import android.util.Base64;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Shows a web archive saved by WebView.saveWebArchive in its XML form:
 * Archive / mainResource and subresources, each ArchiveResource holding url, mimeType,
 * textEncoding and base64 data. The sub-resources are answered from the archive while the page
 * loads; onFinished is called when it has loaded.
 */
public abstract class WebArchiveReader {

    class Resource {
        String url;
        String mimeType;
        String encoding;
        byte[] data;
    }

    private Resource mainResource = null;
    private HashMap<String, Resource> subResources = new HashMap<String, Resource>();

    abstract void onFinished(WebView view);

    /**
     * Returns false when the stream holds no archive with a main resource.
     */
    public boolean readWebArchive(InputStream is) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
            NodeList resources = doc.getElementsByTagName("ArchiveResource");
            for (int i = 0; i < resources.getLength(); i++) {
                Element el = (Element) resources.item(i);
                Resource res = new Resource();
                res.url = getChildText(el, "url");
                res.mimeType = getChildText(el, "mimeType");
                res.encoding = getChildText(el, "textEncoding");
                String data = getChildText(el, "data");
                res.data = (data == null) ? new byte[0] : Base64.decode(data, Base64.DEFAULT);
                if (mainResource == null && "mainResource".equals(el.getParentNode().getNodeName()))
                    mainResource = res;
                else if (res.url != null)
                    subResources.put(res.url, res);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return mainResource != null;
    }

    // text of the direct child element of that name, null when there is none
    private String getChildText(Element el, String name) {
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name))
                return n.getTextContent().trim();
        }
        return null;
    }

    /**
     * The page is loaded with its own address as the base, so that its relative links name the
     * addresses its sub-resources were saved under; baseUrl is kept as the history address and
     * is the base when the archive holds no address.
     */
    public void loadToWebView(WebView view, String baseUrl) {
        view.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, String url) {
                Resource res = subResources.get(url);
                if (res == null)
                    return null;
                return new WebResourceResponse(res.mimeType, res.encoding, new ByteArrayInputStream(res.data));
            }

            @Override
            public void onPageFinished(WebView v, String url) {
                super.onPageFinished(v, url);
                onFinished(v);
            }
        });
        String encoding = (mainResource.encoding == null || mainResource.encoding.equals("")) ? "UTF-8" : mainResource.encoding;
        String page;
        try {
            page = new String(mainResource.data, encoding);
        } catch (UnsupportedEncodingException e) {
            encoding = "UTF-8";
            page = new String(mainResource.data);
        }
        String base = (mainResource.url == null || mainResource.url.equals("")) ? baseUrl : mainResource.url;
        view.loadDataWithBaseURL(base, page, mainResource.mimeType, encoding, baseUrl);
    }
}
