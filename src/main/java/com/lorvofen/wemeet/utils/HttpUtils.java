/*
 * Wraps Apache HttpClient and HttpURLConnection into blocking helpers that send form, multipart
 * and file-upload POSTs, GETs and file downloads, and return response bodies as UTF-8 strings.
 * Every client-based method builds a fresh DefaultHttpClient with the same charset, user-agent and
 * timeout parameters. On HTTP 200, each one stores every set-cookie header through
 * WeMeetApplication.saveCookie. get and postForm send the stored cookie back, so a cookie saved by
 * one call is replayed by later ones. Failures are swallowed: the string methods return an empty
 * string and the downloads return false. postForm and get share the instance's client, request and
 * response fields, so one instance must not run them concurrently.
 */
package com.lorvofen.wemeet.utils;

import com.lorvofen.wemeet.im.core.api.BaseApi;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.im.util.ProgressMultipartEntity;
import com.lorvofen.wemeet.preference.WeMeetApplication;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpUtils {

    /**
     * Receives upload progress from uploadFileWithProgress, tagged with the "type" and "packetid"
     * values read from that call's params map.
     */
    public interface UploadProgressListener{
        public void onProgress(String type,String packetid, long progress, long maxCount);
    }

    /**
     * postForm and get assign these fields so the Callable running on the worker thread can read
     * the request and hand the response back to the calling thread; each call overwrites them.
     */
    private DefaultHttpClient client = null;
    private HttpGet getRequest = null;
    private HttpPost postRequest = null;
    private HttpResponse response = null;

    public HttpUtils() {
        super();
    }
    /**
     * Posts params as UTF-8 text parts, plus the file as a part named paramsName when it exists,
     * and reports bytes sent to listener. timeOut is in milliseconds and is used for both the
     * connect and socket timeouts, with no default for 0. No stored cookie is sent, but cookies
     * from a 200 response are still saved.
     */
    public String uploadFileWithProgress(final WeMeetApplication weMeetApplication, String url, String file , final Map<String,String> params,String paramsName,final UploadProgressListener listener,int timeOut) {

        Logger.logInfo("request-->" + url);
        String result = "";
        HttpParams httpparams = new BasicHttpParams();
        httpparams.setParameter("charset", "UTF-8");
        httpparams.setParameter(CoreProtocolPNames.USER_AGENT, "WeMeet/0.1.0");
        httpparams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
        HttpConnectionParams.setConnectionTimeout(httpparams, timeOut);
        HttpConnectionParams.setSoTimeout(httpparams, timeOut);

        HttpClient client = new DefaultHttpClient(httpparams);
        HttpPost post = new HttpPost(url);

         // The wrapper reads params on every progress tick, so when listener is non-null, params
         // must be non-null even though the part loop below tolerates null.
         ProgressMultipartEntity entity = new ProgressMultipartEntity(new ProgressMultipartEntity.ProgressListener(){
            @Override
            public void onProgress(long progress,long maxCount){
                if (listener != null) {
                    listener.onProgress(params.get("type"),params.get("packetid"),progress ,maxCount);
                }
            }
        });
        try {
            if(params!=null&&!params.isEmpty()){
                for (Map.Entry<String,String> e : params.entrySet()) {
                    entity.addPart(e.getKey(), new StringBody(e.getValue(),Charset.forName("UTF-8")));
                }
            }
            if (file != null) {
                File myFile = new File(file);
                // A missing file is skipped without error, so the request still goes out with only
                // the text parts.
                if(myFile.exists()) {
                    entity.addPart(paramsName, new FileBody(myFile));
                }
            }
            post.setEntity(entity);
            HttpResponse response = client.execute(post);
            if(response==null) return "";
            int statusCode = response.getStatusLine().getStatusCode();
            if(statusCode==HttpStatus.SC_OK){
                result = EntityUtils.toString(response.getEntity(), "UTF-8");
                Header[] headers = response.getHeaders("set-cookie");
                if(headers!=null){
                    for(Header header:headers){
                        weMeetApplication.saveCookie(header.getValue());
                    }
                }
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Logger.logDebug(">>>>>>>>>>>>>>"+result);
        // A new client is built per call, so shutting down its manager here releases the
        // connection; nothing is reused between calls.
        client.getConnectionManager().shutdown();
        return result;
    }

    /**
     * Same multipart upload as uploadFileWithProgress but without progress reporting; a non-200
     * status and an IO error both yield an empty string.
     */
    public String uploadFile(WeMeetApplication application,String url,String file,Map<String,String> params,String paramsName,int timeOut) {
        

        Logger.logInfo("request-->"+url);
        HttpParams httpparams = new BasicHttpParams();
        httpparams.setParameter("charset", "UTF-8");
        httpparams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
        httpparams.setParameter(CoreProtocolPNames.USER_AGENT, "WeMeet/0.1.0");
        HttpConnectionParams.setConnectionTimeout(httpparams, timeOut);
        HttpConnectionParams.setSoTimeout(httpparams, timeOut);
        HttpClient client = new DefaultHttpClient(httpparams);
        HttpPost post = new HttpPost(url);
        MultipartEntity entity = new MultipartEntity();
        String result = "";
        try {
            if(params!=null&&!params.isEmpty()){
                List<NameValuePair> parameters = new ArrayList<NameValuePair>();
                for (Map.Entry<String,String> e : params.entrySet()) {
                    entity.addPart(e.getKey(), new StringBody(e.getValue(),Charset.forName("UTF-8")));
                }
            }
            if(file != null){
                File myFile = new File(file);
                if(myFile.exists()) {
                   entity.addPart(paramsName, new FileBody(myFile));
                 }
            }
            post.setEntity(entity);
       
            HttpResponse response = client.execute(post);

            if(response == null) return result;
            int statusCode = response.getStatusLine().getStatusCode();
            if(statusCode==HttpStatus.SC_OK) {
                result = EntityUtils.toString(response.getEntity(), "UTF-8");
                Header[] headers = response.getHeaders("set-cookie");
                if(headers!=null){
                    for(Header header:headers){
                        application.saveCookie(header.getValue());
                    }
                }
            }else{
                result = "";
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Logger.logDebug(">>>>>>>>>>>>>>"+result);
        client.getConnectionManager().shutdown();
        return result;
    }

    /**
     * Sends data URL-encoded as UTF-8 with the stored cookie. The request runs on a pool thread
     * and the method waits at most timeout ms for it, with 0 meaning 5000. Returns the body on
     * 200, otherwise an empty string.
     */
    public String postForm(WeMeetApplication application,String url,Map<String,String> data,int timeout){
        String result="";
        if(timeout == 0){
            timeout = 5000;
        }
        this.postRequest = new HttpPost(url);
        response = null;
        Logger.logDebug("request-->"+url);
        String cookie = application.getCookie();
        // Replays the cookie saved from earlier responses so the server sees the same session.
        if(cookie!=null&&cookie!=""){
            this.postRequest.setHeader("cookie",cookie);
        }
        try {
            // With null or empty data, the POST carries no body.
            if(data!=null&&!data.isEmpty()){
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            for (Map.Entry<String,String> e : data.entrySet()) {
                   String key = e.getKey();
                   String value = e.getValue();
                   params.add(new BasicNameValuePair(key, value));
            }
            UrlEncodedFormEntity postEntity = new UrlEncodedFormEntity(params,"UTF-8");
            postRequest.setEntity(postEntity);
            }
            HttpParams httpparams = new BasicHttpParams();
            httpparams.setParameter("charset", "UTF-8");
            httpparams.setParameter(CoreProtocolPNames.USER_AGENT, "WeMeet/0.1.0");
            HttpConnectionParams.setConnectionTimeout(httpparams, timeout);
            HttpConnectionParams.setSoTimeout(httpparams, timeout);
            this.client = new DefaultHttpClient(httpparams);

            // the request runs on a worker thread so the whole call is bounded by the timeout
            ExecutorService executor = Executors.newCachedThreadPool();
            // The Callable only stores the response in the shared field and returns an empty
            // string. If execute throws, the exception is logged and response stays null, which is
            // turned into an exception below.
            Future<Object> future = executor.submit(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    return executeRequest();
                }
                public String executeRequest() throws Exception{
                    try {
                        response = client.execute(postRequest);
                    } catch (Exception e) {
                        e.printStackTrace();
                        client.getConnectionManager().shutdown();
                    }
                    return "";
                }
            });
            try {
                // Bounds only the wait for execute, which returns once headers arrive; the body is
                // read afterwards by EntityUtils. On timeout or worker failure, the client's
                // connections are shut down and an empty string is returned at once.
                Object o = future.get(timeout, TimeUnit.MILLISECONDS);
            }catch (Exception e){
                e.printStackTrace();
                client.getConnectionManager().shutdown();
                return "";
            }
            executor.shutdown();
            // A null response means the worker's execute failed. HttpResponseException is a
            // ClientProtocolException, so it lands in the catch below and the method still returns
            // an empty string.
            if(response==null) throw new HttpResponseException(0,null);
            int statusCode = response.getStatusLine().getStatusCode();
            if(statusCode==HttpStatus.SC_OK) {
                result = EntityUtils.toString(response.getEntity(), "UTF-8");
                Header[] headers = response.getHeaders("set-cookie");
                if(headers!=null){
                    for(Header header:headers){
                        application.saveCookie(header.getValue());
                    }
                }
            }else{
                result = "";
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        }catch (IOException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }catch(Exception e){
            e.printStackTrace();
        }
        Logger.logDebug(">>>>>>>>>>>>>>"+result);
        // Reached on every path except the timeout return, which has already shut the client down.
        client.getConnectionManager().shutdown();
        return result;
    }

    /**
     * GET counterpart of postForm, with the same stored cookie, the same 0-to-5000 ms timeout
     * default and the same worker-thread bound; path is the full URL. A non-200 status leaves the
     * empty result.
     */
    public String get(WeMeetApplication application,String path,int timeout){
        getRequest = new HttpGet(path);
        response = null;
        String result="";
        Logger.logDebug("request url--->"+path);
        String cookie = application.getCookie();
        if(cookie!=null&&cookie!=""){
            getRequest.setHeader("cookie",cookie);
        }
        try {
            if(timeout == 0){
                timeout = 5000;
            }
            HttpParams httpparams = new BasicHttpParams();
            httpparams.setParameter("charset", "UTF-8");
            httpparams.setParameter(CoreProtocolPNames.USER_AGENT,"WeMeet/0.1.0");
            HttpConnectionParams.setConnectionTimeout(httpparams, timeout);
            HttpConnectionParams.setSoTimeout(httpparams, timeout);
            this.client = new DefaultHttpClient(httpparams);
            ExecutorService executor = Executors.newCachedThreadPool();
            Future<Object> future = executor.submit(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    return executeRequest();
                }
                public String executeRequest() throws Exception{
                    try {
                        response = client.execute(getRequest);
                    } catch (Exception e) {
                        e.printStackTrace();
                        client.getConnectionManager().shutdown();
                    }
                    return "";
                }
            });
            try {
                Object o = future.get(timeout, TimeUnit.MILLISECONDS);
            }catch (Exception e){
                e.printStackTrace();
                Logger.logDebug(">>>>"+response);
                client.getConnectionManager().shutdown();
                return "";
            }
            executor.shutdown();
            // As in postForm, a failed execute leaves response null, and this throw sends control
            // to the ClientProtocolException catch.
            if(response==null) throw new HttpResponseException(0,null);
            int statusCode = response.getStatusLine().getStatusCode();
            if(statusCode==HttpStatus.SC_OK) {
                result = EntityUtils.toString(response.getEntity(), "UTF-8");
                Header[] headers = response.getHeaders("set-cookie");
                if(headers!=null){
                    for(Header header:headers){
                        application.saveCookie(header.getValue());
                    }
                }
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        }catch (IOException e) {
            e.printStackTrace();
        }
        client.getConnectionManager().shutdown();
        return result;
    }


    /**
     * Streams the body of a 200 GET into saveFile in 1 KB chunks and returns true; any other
     * status, a bad URL or an IO error returns false. Only a 50 s connect timeout is set. callback
     * fires after the last chunk is written but before the streams are flushed and closed.
     */
    public static boolean downloadFile(String fileURL, String saveFile,DownloadCallback callback){//下载文件的核心方法
        boolean result = false;
        try {
            URL url = new URL(fileURL);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setConnectTimeout(50000);
            connection.setRequestMethod("GET");
            int code = connection.getResponseCode();
            if(code == 200){//请求成功
                File file = new File(saveFile);
                FileOutputStream fos = new FileOutputStream(file);//创建写入文件内存流
                BufferedInputStream bis = new BufferedInputStream(connection.getInputStream());
                byte[] buffer = new byte[1024];
                int length;
                int total = 0;
                int size = connection.getContentLength();//文件大小
                // read returns -1 at end of stream; a 0-byte read just loops again.
                while ((length = bis.read(buffer))>=0) {
                    total += length;
                    fos.write(buffer,0,length);
                }
                if(null != callback){
                    callback.onFinished();
                }
                fos.flush();
                fos.close();//关闭流
                bis.close();
                result = true;
                connection.disconnect();
            }
        } catch ( MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Downloads into saveFile + ".tmp" and keeps the data only if the byte count matches
     * Content-Length (when the server sent one) and verifier, if given, accepts it. A kept temp
     * file is renamed onto saveFile; a rejected one is deleted.
     */
    public static boolean downloadFileVerified(String fileURL, String saveFile, DownloadVerifier verifier){//下载文件的核心方法
        HttpURLConnection connection = null;
        BufferedInputStream bis = null;
        FileOutputStream fos = null;
        File file = null;
        boolean result = false;
        try {
            URL url = new URL(fileURL);
            connection = (HttpURLConnection)url.openConnection();
            connection.setConnectTimeout(50000);
            connection.setRequestMethod("GET");
            int code = connection.getResponseCode();
            if(code == 200){//请求成功
                String saveFileTmp = saveFile + ".tmp";
                file = new File(saveFileTmp);
                fos = new FileOutputStream(file);//创建写入文件内存流
                bis = new BufferedInputStream(connection.getInputStream());
                byte[] buffer = new byte[1024];
                int length;
                int total = 0;
                int size = connection.getContentLength();//文件大小
                while ((length = bis.read(buffer))>=0) {
                    total += length;
                    fos.write(buffer,0,length);
                }
                fos.flush();
                fos.close();//关闭流
                bis.close();
                connection.disconnect();
                // getContentLength returns -1 when the length is unknown, which skips the size
                // check. E.g. size 2048 with 2000 bytes read fails, and size -1 with 2000 bytes
                // read passes.
                if(size >= 0 && total != size){
                    result = false;
                }else{
                    result = true;
                    if(verifier != null){
                        // verifier is always passed null as the signature, so it must judge the
                        // file without one.
                        result = verifier.verify(null);
                    }
                }
            }else{
                return false;
            }
        } catch ( MalformedURLException e) {
            e.printStackTrace();
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            return result;
        }

        // Deleting the temp file on failure means a partial or rejected download never replaces
        // saveFile.
        if(!result){
            file.delete();
            return result;
        }
        File saveFileFile = new File(saveFile);
        // The result is whether the rename succeeded, so a download that passed every check can
        // still return false here.
        return file.renameTo(saveFileFile);
    }

    /**
     * Posts data as multipart UTF-8 text parts with no file and no stored cookie. timeout is used
     * as given, without the 0-to-5000 default of postForm and get.
     */
    public String postMultipart(WeMeetApplication application,String url,Map<String,String> data,int timeout){
        Logger.logInfo("request-->"+url);

        HttpParams httpparams = new BasicHttpParams();
        httpparams.setParameter("charset", "UTF-8");
        httpparams.setParameter(CoreProtocolPNames.USER_AGENT,"WeMeet/0.1.0");
        httpparams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,HttpVersion.HTTP_1_1);
        HttpConnectionParams.setConnectionTimeout(httpparams, timeout);
        HttpConnectionParams.setSoTimeout(httpparams, timeout);
        HttpClient client = new DefaultHttpClient(httpparams);
        HttpPost post = new HttpPost(url);
        MultipartEntity entity = new MultipartEntity();
        String result = "";
        try {
            if(data!=null&&!data.isEmpty()){
                List<NameValuePair> parameters = new ArrayList<NameValuePair>();
                for (Map.Entry<String,String> e : data.entrySet()) {
                    entity.addPart(e.getKey(), new StringBody(e.getValue(),Charset.forName("UTF-8")));
                }
            }
            post.setEntity(entity);
            HttpResponse response = client.execute(post);

            if(response == null) return result;
            int statusCode = response.getStatusLine().getStatusCode();
            if(statusCode==HttpStatus.SC_OK) {
                result = EntityUtils.toString(response.getEntity(), "UTF-8");
                Header[] headers = response.getHeaders("set-cookie");
                if(headers!=null){
                    for(Header header:headers){
                        application.saveCookie(header.getValue());
                    }
                }
            }else{
                result = "";
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Logger.logDebug(">>>>>>>>>>>>>>"+result);
        client.getConnectionManager().shutdown();
        return result;
    }

    /**
     * Returns url with its query rewritten when the host matches: the existing query parameters
     * and those from BaseApi.buildJvmParams are merged into one key-sorted map and written back as
     * k=v pairs. On a key clash, the buildJvmParams value wins. Values are written decoded, as
     * parseQuery left them, and are not re-encoded. A malformed URL is returned unchanged.
     */
    public static String signUrl(WeMeetApplication application,String url){
        StringBuilder sb = new StringBuilder();
        try {
            URL urlObj = new URL(url);
            String host = urlObj.getHost();
            // contains, not equals, so any host whose name includes either string matches; every
            // other host returns the URL untouched.
            Boolean signEnabled = host.contains("hostone.example") || host.contains("hosttwo.example");
            if(!signEnabled) return url;
            Map<String,String> mapParams = BaseApi.buildJvmParams(application);

            TreeMap<String,String> params = parseQuery(urlObj);
            for(String k:mapParams.keySet()){
                params.put(k,mapParams.get(k));
            }

            for(String k:params.keySet()){
                String v = params.get(k);
                sb.append(k).append("=").append(v).append("&");
            }
            String queryString = sb.toString();
            // Strips the trailing '&': e.g. b=2 then a=1 in the sorted map builds "a=1&b=2&",
            // which becomes "a=1&b=2". If both maps are empty, the string stays empty.
            if(!queryString.equals("") && queryString.length()>0){
                queryString = queryString.substring(0,queryString.length()-1);//除去最后一个&
            }

            String originQuery = urlObj.getQuery();
            if(originQuery !=null){
                // String.replace swaps every occurrence of the original query text anywhere in the
                // URL. With no query, one is appended, which is a bare "?" when there are no
                // parameters.
                url = url.replace(originQuery,queryString);
            }else{
                url = url + "?" + queryString;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return url;
    }


    /**
     * Splits the raw query on '&' and URL-decodes each key and value as UTF-8 into a TreeMap, so
     * keys come back sorted and a repeated key keeps its last value. E.g. "b=2&a=1&a=3&c" gives
     * {a=3, b=2, c=""}. With no query, the map is empty.
     */
    public static TreeMap<String, String> parseQuery(URL url) throws UnsupportedEncodingException {
        TreeMap<String,String> params = new TreeMap<String, String>();
        String query = url.getQuery();
        if(query!=null){
            final String[] pairs = query.split("&");
            for (String pair : pairs) {
                final int idx = pair.indexOf("=");
                if (idx < 0) {
                    // a parameter without a value
                    params.put(URLDecoder.decode(pair, "UTF-8"), "");
                    continue;
                }
                final String key = URLDecoder.decode(pair.substring(0, idx), "UTF-8");
                // Only the first '=' splits the pair, so "k=a=b" yields key k with value "a=b".
                final String value = URLDecoder.decode(pair.substring(idx + 1), "UTF-8");
                params.put(key,value);
            }
        }
        return params;
    }

    /**
     * Notified by downloadFile once the whole body has been written, just before the streams
     * close.
     */
    public interface DownloadCallback{
        public void onFinished();
    }

    /**
     * Final gate in downloadFileVerified: returning false deletes the temp file and makes the
     * download report failure.
     */
    public interface DownloadVerifier{
        public boolean verify(String fileSignature);
    }
}
