package com.prirovio.stand.alone;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.internal.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.json.JSONObject;

/**
 * Wraps network calls in AsyncTasks bound to either an activity or a fragment listener. Results
 * are delivered on the main thread from onPostExecute, tagged with the call ID and type.
 */
public class AsyncCallback {
	AzaParseReceiverAct Actlistener = null;
	AzaParseReceiverFrag Fraglistener = null;
	ParseXml parse;
	public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
	public AsyncCallback(AzaParseReceiverAct listener){
		Actlistener = listener;
	}
	
	public AsyncCallback(AzaParseReceiverFrag listener){
		Fraglistener = listener;
	}
	
	/**
	 * Returns true only for an active network that is connected or connecting. It returns false
	 * when neither listener is set. The fragment path needs the fragment to be attached to an
	 * activity.
	 */
	public boolean isOnline() {
		NetworkInfo netInfo = null;
		ConnectivityManager cm = null;
		if(Actlistener!=null)
			cm = (ConnectivityManager) 	Actlistener.getSystemService(Context.CONNECTIVITY_SERVICE);
		else if(Fraglistener!=null)
			cm = (ConnectivityManager) 	Fraglistener.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		if(cm!=null)
			netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
	
		return false;
	}
	
	
	public void makeCallMultiple(String url, boolean forcenothhtps,int type, Vector<String> params) {
		// The counter is incremented first, and the new value becomes this call's ID that
		// listeners receive.
		Application.AsyncCallID++;
		if(Application.Debug&&Application.DebugLog)
			System.out.println("AZA makeCall "+url);
		// One parser is shared by all tasks started from this instance and must exist before any
		// of them parses.
		if(parse==null)
			parse = new ParseXml();
		call task = new call();
		task.type=type;
		task.force = forcenothhtps;
		task.p=params;
		task.ismulti = true;
		task.id = Application.AsyncCallID;
		ThreadAzaPool.add(task, url);
		
	}
	public int makeCallJson(String url, boolean forcenothhtps,int type) {
		Application.AsyncCallID++;
		if(Application.Debug&&Application.DebugLog)
			System.out.println("AZA makeCall "+url);
		if(parse==null)
			parse = new ParseXml();
		call task = new call();
		task.type=type;
		task.force = forcenothhtps;
		task.id = Application.AsyncCallID;
		ThreadAzaPool.add(task, url);
		return task.id;
		
	}
	/**
	 * To perform a simple synch/asynch call using XML parsings 
	 * This is the basic framework to use Aza
	 * @param String url - the url to call
	 * @param boolean forcenothhtps - to bypass the System to verify https protocol 
	 * (just use vanilla http instead of switching based on the call to https)
	 * @param int type the Identifying code for the call
	 * @param boolean json - Json parsings flag
	 * @return the call ID
	 */
	public int makeCall(String url, boolean forcenothhtps,int type,boolean json, JSONObject ojs) {
		Application.AsyncCallID++;
		if(Application.Debug&&Application.DebugLog)
			System.out.println("AZA makeCall "+url);
		if(parse==null)
			parse = new ParseXml();
		call task = new call();
		task.type=type;
		task.JSONParseFriends=json;
		task.JSONParse = ojs!=null;
		task.o=ojs;
		task.force = forcenothhtps;
		task.id = Application.AsyncCallID;
		ThreadAzaPool.add(task, url);
		return task.id;
		
	}
	/**
	 * To perform a simple synch/asynch call using XML parsings 
	 * This is the basic framework to use Aza
	 * @param String url - the url to call
	 * @param boolean forcenothhtps - to bypass the System to verify https protocol 
	 * (just use vanilla http instead of switching based on the call to https)
	 * @param int type the Identifying code for the call
	 * @return the call ID
	 */
	public int makeCall(String url, boolean forcenothhtps,int type) {
		Application.AsyncCallID++;
		if(Application.Debug&&Application.DebugLog)
			System.out.println("AZA makeCall "+url);
		if(parse==null)
			parse = new ParseXml();
		call task = new call();
		task.type=type;
		task.force = forcenothhtps;
		task.id = Application.AsyncCallID;
		ThreadAzaPool.add(task, url);
		return task.id;
	}
	/**
	 * To perform a simple synch/asynch POST call using XML parsings, for fields such as
	 * passwords that must not travel in the url
	 * @param String url - the url to call
	 * @param boolean forcenothhtps - to bypass the System to verify https protocol
	 * @param int type the Identifying code for the call
	 * @param String... params the form fields of the request body, alternating keys and values
	 * @return the call ID
	 */
	public int makeCallPost(String url, boolean forcenothhtps,int type,String... params) {
		Application.AsyncCallID++;
		if(Application.Debug&&Application.DebugLog)
			System.out.println("AZA makeCall "+url);
		if(parse==null)
			parse = new ParseXml();
		FormEncodingBuilder fb = new FormEncodingBuilder();
		for(int i=0;i<params.length;i++,i++)
			fb.add(params[i], params[i+1]);
		call task = new call();
		task.type=type;
		task.force = forcenothhtps;
		task.form = fb.build();
		task.id = Application.AsyncCallID;
		ThreadAzaPool.add(task, url);
		return task.id;
	}
	/**
	 * To perform a simple synch/asynch CALLDOWNLOAD when url returns a InputStream 
	 * for instance an image, which is then uploaded as profile preview
	 * This is the basic framework to use Aza
	 * @param String url - the url to call
	 * @return the call ID
	 */
	public int makeDownloadUpload(String url) {
		Application.AsyncCallID++;
		if(Application.Debug&&Application.DebugLog)
			System.out.println("AZA makeCall "+url);
		if(parse==null)
			parse = new ParseXml();
		dlup task = new dlup();
		task.id = Application.AsyncCallID;
		ThreadAzaPool.add(task, url);
		return task.id;
		
	}
	/**
	 * To perform a simple synch/asynch POST call on Multiples files  
	 * This is the basic framework to use Aza
	 * @param String url - the url to call - i.e. the upload Address
	 * @param int type the Identifying code for the call
	 * @param Vector<String> files the list of files to upload
	 * @param Vector<String> params the POST key-value pair for the params
	 * @param Uploader the uploader reference callback class for sending progress indication and file name
	 * @param specifies wheter the file uploaed has to be deleted afterwards
	 * @param ImageParName   Name of the Multipart object carrying the image data
	 * @return the call ID
	 */
	public int multipleCallPost(String url,int type,Vector<String> files,Vector<String> params,Uploader up,boolean delete,String ImageParName) {
		Application.AsyncCallID++;
		if(Application.Debug&&Application.DebugLog)
			System.out.println("AZA multipleCallPost "+url);
		if(parse==null)
			parse = new ParseXml();
		callPost task = new callPost();
		task.type=type;
		task.files=files;
		task.p=params;
		task.id = Application.AsyncCallID;
		task.up = up;
		task.imagePart = ImageParName;
		task.delete=delete;
		if(up!=null) 
			up.currentCall = task;
		ThreadAzaPool.add(task, url);
		return Application.AsyncCallID;
	}
	/**
	 * To perform a simple synch/asynch POST call on Multiples files  
	 * This is the basic framework to use Aza
	 * @param String url - the url to call - i.e. the upload Address
	 * @param int type the Identifying code for the call
	 * @param Vector<String> files the list of files to upload
	 * @param Vector<String> params the POST key-value pair for the params
	 * @param Uploader the uploader reference callback class for sending progress indication and file name
	 * @return the call ID
	 */
	public int multipleCallPost(String url,int type,Vector<String> files,Vector<String> params,Uploader up,boolean delete) {
		// Uses "imagedata" as the multipart name for the file part.
		return multipleCallPost(url, type, files, params, up, delete, "imagedata");
	}
	/**
	 * To update Location on server, anfter the application acquires a fix
	 * by querying the odp-updatelocation.jsp servlet
	 * @param boolean toast - whether to show a toast once the location is updated
	 */
	public void updateLocation(boolean toast){
		// Index 0 is sent as lat and index 1 as long.
		double[] paramval = Application.getLocation();
		String url = "https://app.example/odp-updatelocation.jsp;jsessionid="+ Application.getJSessionId()
				+ "?cmd=ODPUpdateLocation&action=GPS&lat="+paramval[0]+"&long="+paramval[1]+"&cx-profile-location-fav-id=0";			
		Application.AsyncCallID++;
		if(Application.Debug&&Application.DebugLog)
			System.out.println("AZA makeCall "+url);
		if(parse==null)
			parse = new ParseXml();
		call task = new call();
		task.type=Application.CALL_TYPE_UPDATELOCATION;
		// The plain client is used for this https URL, and CALL_TYPE_UPDATELOCATION identifies the
		// location update to listeners.
		task.force = true;
		task.toast = toast;
		task.id = Application.AsyncCallID;
		ThreadAzaPool.add(task, url);
	}
	
	/**
	 * Generic fetcher function from URL
	 * @param address - the URL to get an InputStream from
	 * @param form - the form body to post when there is no JSON object, or null
	 * @return the InputStream
	 */
	public Object fetch(String address, boolean forcenothhtps, JSONObject ojs, RequestBody form) {
		InputStream content = null;
		try {
			long time = System.currentTimeMillis();
			// This branch is taken when "https" appears anywhere in the address and forcenothhtps
			// is false. Every other address uses a default OkHttpClient.
			if(address.contains("https")&&!forcenothhtps){
				// Load CAs from an InputStream
				// (could be from a resource or ByteArrayInputStream or ...)
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				InputStream caInput = new BufferedInputStream(Application.app.getAssets().open("nomadax.crt"));
				Certificate ca;
				try {
				    ca = cf.generateCertificate(caInput);
				    
				    System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
				} finally {
				    caInput.close();
				}
	
				// Create a KeyStore containing our trusted CAs
				String keyStoreType = KeyStore.getDefaultType();
				KeyStore keyStore = KeyStore.getInstance(keyStoreType);
				// Loading with null creates an empty keystore. The keystore must be loaded before
				// setCertificateEntry can be called on it.
				keyStore.load(null, null);
				keyStore.setCertificateEntry("ca", ca);
	
				// Create a TrustManager that trusts the CAs in our KeyStore
				String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
				// The trust manager is built only from this keystore. Servers must present a chain
				// leading to the bundled asset certificate, and the platform's default CAs are not
				// consulted for this client.
				tmf.init(keyStore);
	
				// Create an SSLContext that uses our TrustManager
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, tmf.getTrustManagers(), null);	
				System.out.println("AZA Connection time "+(System.currentTimeMillis() - time));	
				time = System.currentTimeMillis();
				OkHttpClient client = new OkHttpClient();
				// A value of 0 disables the read timeout, so a stalled response keeps this worker
				// thread blocked.
				client.setReadTimeout(0, TimeUnit.MILLISECONDS);
				client.setSslSocketFactory(context.getSocketFactory());
				Request request;
				if(ojs!=null||form!=null){
					RequestBody body = ojs!=null ? RequestBody.create(JSON, ojs.toString()) : form;
					request = new Request.Builder()
					.url(address)
					.post(body)
					.build();
				}
				else {
				   request = new Request.Builder()
					.url(address).build();
				} 
			    Response response = client.newCall(request).execute();
			    String answer = response.body().string();
				if(Application.Debug&&Application.DebugLog)
					System.out.println("AZA answered at " + address);
				if(Application.Debug&&Application.DebugLogAnswer)
					System.out.println("AZA answer"+answer);
				// The whole body is read into a String and re-encoded as UTF-8, so parsers receive
				// an in-memory stream that does not depend on the connection.
				content = new ByteArrayInputStream(answer.getBytes(Charset.forName("UTF-8")));
			}
			else{
				OkHttpClient client = new OkHttpClient();
			    client.setReadTimeout(0, TimeUnit.MILLISECONDS);
			    Request request;
			    if(ojs!=null||form!=null){
			    	RequestBody body = ojs!=null ? RequestBody.create(JSON, ojs.toString()) : form;
					request = new Request.Builder()
					.url(address)
					.post(body)
					.build();
			    }
			    else 
			      request = new Request.Builder()
				  	.url(address)
				  	.build();
			    Response response = client.newCall(request).execute();
			    byte[] answer = response.body().bytes();
				if(Application.Debug&&Application.DebugLogAnswer)
					System.out.println("AZA request and answer"+address+"\n\n\n\n" + new String(answer, Charset.forName("UTF-8")));		    	
				content = new ByteArrayInputStream(answer);
			}

		} catch (final MalformedURLException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			// Only an IOException notifies the current activity of disconnection. Every caught
			// exception leaves content null, which is what gets returned.
			if(Application.instanceAct!=null)
				Application.instanceAct.onDisconnected();
			e.printStackTrace();
		} catch (final CertificateException e) {
				e.printStackTrace();
		} catch (final KeyStoreException e) {
			e.printStackTrace();
		} catch (final NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (final KeyManagementException e) {
			e.printStackTrace();
		}
		return content;
	}
	/**
	 * The call class 
	 * @param String the URL of the getting call
	 * @return the parsed XmlObject of the call
	 */
	@SuppressWarnings("hiding")
	class call extends AsyncTask<String, Void, XmlObject> {
		
		@Override
	    protected XmlObject doInBackground(String... params) {
			long time = System.currentTimeMillis();
			call = params[0];
			InputStream is;
			// In multi mode, each element of p is appended to the base URL and fetched separately.
			// The parsed answers are discarded and replaced by a synthesized DeleteResult whose
			// status is "failed" if any check failed, otherwise "OK". An empty p yields "OK".
			if(ismulti){
				boolean failed = false;
				for(String str:p){
					is = (InputStream) fetch(params[0]+str, force, o, form);
					if(Application.Debug&&Application.DebugTime)
						System.out.println("AZA AsyncCallback time "+(System.currentTimeMillis() - time));
					if(!Application.check(parse.parseXML(is)))
						failed = true;
				}
				if(failed){	
					XmlObject xml = new XmlObject();
					xml.id = "00000";
					xml.name = "DeleteResult";
					XmlObject status = new XmlObject();
					xml.addData("00001", status);
					status.id = "00001";
					status.name = "status";
					status.text = "failed";
					status.Parent = xml;
					return xml;
				}
				XmlObject temp = new XmlObject();
				temp.id = "00000";
				temp.name = "DeleteResult";
				XmlObject status = new XmlObject();
				temp.addData("00001", status);
				status.id = "00001";
				status.name = "status";
				status.text = "OK";
				status.Parent = temp;
				return temp;
			}
			else 
				is = (InputStream) fetch(params[0], force,o, form);
			if(Application.Debug&&Application.DebugTime)
				System.out.println("AZA AsyncCallback time "+(System.currentTimeMillis() - time));
			// Parse XML stream
			XmlObject  xmlObj = null;
			// The friends flag takes precedence over JSONParse. Its result goes to res, and the
			// returned object stays null.
			if(JSONParseFriends)
				res = parse.parseJsonFriends(is);
			else if(JSONParse)
				xmlObj = parse.parseJson(is); 
			else
				xmlObj =  parse.parseXML(is); 
			return xmlObj;
	    }
		Vector<String>	res;
		String call;
		Vector<String> p;
		JSONObject o;
		RequestBody form;
		int id;
		boolean ismulti = false;
		boolean force = false;
		boolean toast = false;
		int type=0;
		boolean JSONParse=false;
		boolean JSONParseFriends=false;
		@Override
	    protected void onPostExecute(XmlObject obj) {
			// A completed CALL_TYPE_LOGINFULL call triggers a location update without a toast. That
			// update uses CALL_TYPE_UPDATELOCATION, so it does not retrigger itself.
			if(type==Application.CALL_TYPE_LOGINFULL){
				updateLocation(false);
			}
			if(toast){
				Toast toast = Toast.makeText(Application.app, "Loacation updated", Toast.LENGTH_LONG);
				toast.show();
			}
			// A friends result goes only to the fragment listener. Without one, the activity
			// listener receives the null object.
			if(res!=null&&Fraglistener!=null){
				Fraglistener.onDataReceived(res,type,call, force, id);
				return;
			}
			if(Actlistener!=null)
				Actlistener.onDataReceived(obj,type,call, force, id);
			if(Fraglistener!=null)
				Fraglistener.onDataReceived(obj,type,call, force, id);
			return;
	    }
	    
	}
	/**
	 * The callPost class 
	 * @param String the URL to post the files
	 * @return Boolean array reporting otk or not for each call
	 */
	@SuppressWarnings("hiding")
	class callPost extends AsyncTask<String, Void, Vector<Boolean>> {
		
		@Override
	    protected Vector<Boolean> doInBackground(String... params) {
			long time = System.currentTimeMillis();
			call = params[0];
			Vector<Boolean> result = new Vector<Boolean>();

			for (String strF:files) {
				try {
					String[] filepath = strF.split("\\|");
					MultipartBuilder mb = new MultipartBuilder().type(MultipartBuilder.FORM);
					// p holds alternating keys and values, and i advances by two. For example,
					// ["cmd","X","id","7"] adds the fields cmd=X and id=7. These fields are
					// repeated in every per-file request.
					for(int i=0;i<p.size();i++,i++) {
					    mb.addFormDataPart(p.elementAt(i), p.elementAt(i+1));
					}
				    File f = new File(filepath[0]);
				    mb.addFormDataPart(imagePart, f.getName(), new CountingFileRequestBody(f, filepath[1]+"/*", up));
				    RequestBody requestBody = mb.build();
				    OkHttpClient client = new OkHttpClient();
				    // Here the certificate pinning depends on the URL starting with "https", and
				    // there is no flag to bypass it.
				    if(call.startsWith("https")) {
						// Load CAs from an InputStream
						// (could be from a resource or ByteArrayInputStream or ...)
						CertificateFactory cf = CertificateFactory.getInstance("X.509");
						InputStream caInput = new BufferedInputStream(Application.app.getAssets().open("nomadax.crt"));
						Certificate ca;
						try {
						    ca = cf.generateCertificate(caInput);
						    
						    System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
						} finally {
						    caInput.close();
						}
			
						// Create a KeyStore containing our trusted CAs
						String keyStoreType = KeyStore.getDefaultType();
						KeyStore keyStore = KeyStore.getInstance(keyStoreType);
						keyStore.load(null, null);
						keyStore.setCertificateEntry("ca", ca);
			
						// Create a TrustManager that trusts the CAs in our KeyStore
						String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
						TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
						tmf.init(keyStore);
			
						// Create an SSLContext that uses our TrustManager
						SSLContext context = SSLContext.getInstance("TLS");
						context.init(null, tmf.getTrustManagers(), null);	
						System.out.println("AZA Connection time "+(System.currentTimeMillis() - time));	
						time = System.currentTimeMillis();
						
						client.setSslSocketFactory(context.getSocketFactory());
				    }
				    Request request = new Request.Builder().tag(id)
						    .url(call)
						    .post(requestBody)
						    .build();
				    client.setWriteTimeout(0, TimeUnit.MILLISECONDS);
				    client.setReadTimeout(0, TimeUnit.MILLISECONDS);
					Response response = client.newCall(request).execute();
					String answer = response.body().string();
					if(Application.Debug&&Application.DebugLog)
						System.out.println("AZA answered at " + call);
					if(Application.Debug&&Application.DebugLogAnswer)
						System.out.println("AZA answer"+answer);
					InputStream is = new ByteArrayInputStream(answer.getBytes(Charset.forName("UTF-8")));
					if(Application.Debug&&Application.DebugTime)
						System.out.println("AZA AsyncCallback time "+(System.currentTimeMillis() - time));
					// Parse XML stream
					XmlObject xml = parse.parseXML(is);
					// Each file that completes adds one Boolean, and a file whose request fails with
					// an I/O error adds false. Other exceptions add nothing.
					if(up!=null) 
						result.add(up.check(xml));
					else 
						result.add(Application.check(xml));
		    	} catch (final IOException e) {
					result.add(false);
					e.printStackTrace();
				} catch (final CertificateException e) {
					e.printStackTrace();
				} catch (final KeyStoreException e) {
					e.printStackTrace();
				} catch (final NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (final KeyManagementException e) {
					e.printStackTrace();
				}
			}
			if(up!=null) 
				up.finalize();
			// Deletion runs after every file has been attempted, whatever its result.
			// up.finalize() has already been called by then.
			if(delete){
				for (String strF:files) {
					String[] filepath = strF.split("\\|");
					File f = new File(filepath[0]);
					if(f!=null&&f.exists())
						f.delete();
				}
			}
			return result;
	    }
		Vector<String> files;
		Vector<String> p;
		boolean delete;
		String call;
		String imagePart = "imagedata";
		int id;
		Uploader up;
		int type=0;
		@Override
	    protected void onPostExecute(Vector<Boolean> obj) {
			if(Actlistener!=null)
				Actlistener.onDataReceived(obj,type,call,files, p,up, id);
			if(Fraglistener!=null)
				Fraglistener.onDataReceived(obj,type,call,files, p,up, id);
			return;
	    }
	    
	}
	/**
	 * The dlup class 
	 * @param String the URL to perform the call
	 * @return Boolean array reporting otk or not for each call
	 */
	class dlup extends AsyncTask<String, Void, Vector<Boolean>> {
		@Override
	    protected Vector<Boolean> doInBackground(String... params) {
			// forcenothhtps is true, so the download always uses the default client. Its answer is
			// then posted as an image/jpeg part.
			InputStream in = (InputStream) fetch(params[0], true, null, null);
			
			String httpget = "https://app.example/odp-uploadprofilepreview.jsp;jsessionid="+ Application.getJSessionId(); 
			Vector<Boolean> result = new Vector<Boolean>();
			if(in==null)
				return result;
			// Prepare a request object
			try {
				MultipartBuilder mb = new MultipartBuilder().type(MultipartBuilder.FORM);
			    mb.addFormDataPart("cmd", "ODPManageUserPreview");
			    mb.addFormDataPart("action", "ADD");
			    MediaType MEDIA_TYPE_JPEG = MediaType.parse("image/jpeg");

			    RequestBody fileBody = RequestBodyUtil.create(MEDIA_TYPE_JPEG, in);
			    mb.addPart(fileBody);
			    RequestBody requestBody = mb.build();

			    OkHttpClient client = new OkHttpClient();
			    Request request = new Request.Builder().tag(id)
					    .url(httpget)
					    .post(requestBody)
					    .build();
			    client.setWriteTimeout(0, TimeUnit.MILLISECONDS);
			    client.setReadTimeout(0, TimeUnit.MILLISECONDS);
			    Response response = client.newCall(request).execute();
			    String answer = response.body().string();
				if(Application.Debug&&Application.DebugLogAnswer)
					System.out.println("AZA answer"+answer);
				InputStream is = new ByteArrayInputStream(answer.getBytes(Charset.forName("UTF-8")));
				// Parse XML stream
				XmlObject xml = parse.parseXML(is);
				result.add(Application.check(xml));
			} catch (final IOException e) {
				e.printStackTrace();
			}
			return result;
	    }
		int id;
		@Override
	    protected void onPostExecute(Vector<Boolean> obj) {
			// Upload results are not delivered to any listener.
			return;
	    }
	    
	}
	/**
	 * Tracks started tasks so later adds can prune finished ones and, on request, cancel the rest.
	 */
	static public class ThreadAzaPool {
		static Vector<AsyncTask> ListAsync = new Vector<AsyncTask>();
		static Vector<AsyncTask> UnBlockableListAsync = new Vector<AsyncTask>();
		@SafeVarargs
		static public<T> void addUnBlockable(AsyncTask<T, ?, ?> task, T... params) {
			for(int i=0;i<UnBlockableListAsync.size();i++){
				AsyncTask temp = UnBlockableListAsync.elementAt(i);
				if(temp==null)
					UnBlockableListAsync.remove(i);
				if(temp.getStatus()==AsyncTask.Status.FINISHED)
					UnBlockableListAsync.remove(i);
			}
			UnBlockableListAsync.add(task);
			executeAsyncTask(task, params);
		}
		
		@SafeVarargs
		static public<T> void add(AsyncTask<T, ?, ?> task, T... params) {
			add(false, task, params);
		}

		@SafeVarargs
		static public<T> void add(boolean forceCancel, AsyncTask<T, ?, ?> task, T... params) {
			for(int i=0;i<ListAsync.size();i++){
				AsyncTask temp = ListAsync.elementAt(i);
				if(temp==null)
					ListAsync.remove(i);
				if(temp.getStatus()==AsyncTask.Status.FINISHED)
					ListAsync.remove(i);
			}
			if(forceCancel){
				for(int i=0;i<ListAsync.size();i++){
					AsyncTask temp = ListAsync.elementAt(i);
					if(temp==null) continue;
					if(temp.getStatus()==AsyncTask.Status.FINISHED) continue;
					// cancel(true) may interrupt a running task's thread. A cancelled task gets
					// onCancelled instead of onPostExecute, so its listener is never called.
					if(temp.getStatus()==AsyncTask.Status.PENDING||temp.getStatus()==AsyncTask.Status.RUNNING)
						temp.cancel(true);
				}
				// After a forced add, only the new task is tracked. Tasks in the unblockable list
				// are never cancelled here.
				ListAsync.clear();
			}
			ListAsync.add(task);
			executeAsyncTask(task, params);
		}

		@SafeVarargs
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		static public<T> void executeAsyncTask(AsyncTask<T, ?, ?> task, T... params) {
			// From Honeycomb onward, plain execute() runs tasks one at a time. The thread pool
			// executor lets calls run in parallel, so their results can arrive in any order.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			else
				task.execute(params);
		}
	}
	public  static class RequestBodyUtil {
		  public static RequestBody create(final MediaType mediaType, final InputStream inputStream) {
		    return new RequestBody() {
		      @Override public MediaType contentType() {
		        return mediaType;
		      }

		      @Override
		      public long contentLength() {
		        try {
		          return inputStream.available();
		        } catch (IOException e) {
		          return 0;
		        }
		      }

		      @Override public void writeTo(BufferedSink sink) throws IOException {
		        Source source = null;
		        try {
		          source = Okio.source(inputStream);
		          sink.writeAll(source);
		        } finally {
		          // Closing the Okio source also closes inputStream, so this body can be written
		          // only once.
		          Util.closeQuietly(source);
		        }
		      }
		    };
		  }
	}
}
