/*
 * Caches remote files for the current event on local storage, keeping a map from each URL to a
 * generated local file name that is serialized into a "files" file in the event directory.
 * Downloads go through HttpURLConnection with a TLS socket factory, and some requests carry the
 * auth cookie from user preferences. getFile and saveFile store content AES-encrypted with a fixed
 * key, and readLocalFile decrypts it back. Each use of the map goes through getMappa, which waits
 * until the volatile mappa flag is clear and then sets it, so every caller resets mappa to false
 * right after using the map. Bookmarks and ratings are kept as plain colon-separated lines in
 * per-event files.
 */
package com.raltalix.digivents.synchro;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.application.services.ServiceFactory;
import com.raltalix.digivents.application.services.ServiceResponse;
import com.raltalix.digivents.domain.models.Evento;
import com.raltalix.digivents.exceptions.InternetConnectionException;
import com.raltalix.digivents.ui.components.StatsManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import retrofit2.Call;
import retrofit2.Response;

public class IoUtils {

	/**
	 * Hand-made lock on files: true while a caller holds the map, cleared by that caller once it
	 * is done.
	 */
	private static volatile boolean mappa = false;
	/**
	 * URL to local file name. It stays null until getMappa loads it from disk, and init and
	 * clearCache reset it.
	 */
	private static HashMap<String, String> files = null;

	/**
	 * AES key used by both encrypt and decrypt. Its byte length sets the key size, and files
	 * written by encrypt can only be read back with this same value.
	 */
	private static String KEY = "ACapocchiaRossa9";

	/**
	 * Creates the event directory with mkdir, which makes a single level only, so FILES_DIR must
	 * already exist. The trailing slash lets callers append a file name directly: FILES_DIR
	 * "/d/files" and event 12 give "/d/files/12/".
	 */
	public static String buildPath(ApplicationData_V2 d) {
		String path = d.FILES_DIR + "/" + d.ID_EVENTO();
		File f = new File(path);
		if (!f.exists()) {
			f.mkdir();
		}
		return path + "/";
	}

	/**
	 * Loads the whole file into memory, decrypted. decrypt closes bos itself, and closing a
	 * ByteArrayOutputStream has no effect, so toByteArray still returns the data. The finally
	 * block closes fis even when decryption throws.
	 */
	public static byte[] readLocalFile(ApplicationData_V2 d, String filename) throws Exception {
		FileInputStream fis = new FileInputStream(buildPath(d) + filename);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			decrypt(fis, bos);
		} finally {
			fis.close();
		}
		return bos.toByteArray();
	}
	
	public static void saveBookmark(Digivents context, String tipo, String id) throws IOException {
		// Opened in append mode, so each call adds one "tipo:id" line and keeps the earlier
		// entries.
		BufferedWriter bw = new BufferedWriter(new FileWriter(IoUtils.buildPath(context.getApplicationData()) + "bookmarks", true));
		bw.write(tipo + ":" + id);
		bw.newLine();
		bw.flush();
		bw.close();
		
		long idObj = 0;
		try {
			// A non-numeric id leaves idObj at 0, which skips the object lookup below.
			idObj = Long.parseLong(id);
		} catch (Exception e) {}
		String titolo = id;
		if (idObj > 0) {
			Map<String, Object> oggetto = context.getApplicationData().findOggetto(idObj);
			if (oggetto != null) {
				// Collects the values of keys that have a companion key named key + "@@titolo".
				for (String key : oggetto.keySet()) {
					if (oggetto.containsKey(key + "@@titolo")) {
						titolo += oggetto.get(key) + " ";
					}
				}
			}
		}
		// The confirmation toast is shown only after the line has been written.
		String message = context.getString(R.string.successsfully_added);
		Utility.showToast(context, message);
	}
	
	public static void deleteBookmark(Digivents context, String tipo, String id) throws IOException {
		try {
			// A missing file or a line without a colon throws at aa[1]. The catch below only logs
			// it, and the bookmarks file is left unchanged.
			BufferedReader br = new BufferedReader(new FileReader(IoUtils.buildPath(context.getApplicationData()) + "bookmarks"));		
			StringBuffer sb = new StringBuffer();
			String s = null;
			while((s = br.readLine()) != null) {
				// A limit of 2 keeps any further colons inside the id part.
				String [] aa = s.split(":", 2);
				// A line is dropped only when tipo matches exactly and id matches ignoring case.
				// Every other line is kept as it was.
				if (!aa[0].equals(tipo) || !id.equalsIgnoreCase(aa[1])) {
					sb.append(s).append("\n");
				}
			}
			br.close();
			// Overwrites the file (append false) with the kept lines, after the reader has been
			// closed.
			BufferedWriter bw = new BufferedWriter(new FileWriter(IoUtils.buildPath(context.getApplicationData()) + "bookmarks", false));
			bw.write(sb.toString());
			bw.flush();
			bw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each line becomes a map with "tipo" and "id" entries. A missing file gives an empty list,
	 * and an error partway through returns the entries read so far.
	 */
	public static List<Map<String, Object>> readBookmarks(Digivents context) {
		List<Map<String, Object>> res = new ArrayList<Map<String,Object>>();
		try {
			BufferedReader bw = new BufferedReader(new FileReader(IoUtils.buildPath(context.getApplicationData()) + "bookmarks"));		
			String s = null;
			while((s = bw.readLine()) != null) {
				String [] aa = s.split(":", 2);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("tipo", aa[0]);
				map.put("id", aa[1]);
				res.add(map);
			}
			bw.close();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return res;
	}

	public static void saveRates(Digivents context, StatsManager.StatsType tipo, long id, int rate) throws IOException {
		BufferedWriter bw = new BufferedWriter(new FileWriter(IoUtils.buildPath(context.getApplicationData()) + "rates", true));
		// Writes tipo in its string form, then the id and the rate, all separated by colons.
		bw.write(tipo + ":" + id + ":" + rate);
		bw.newLine();
		bw.flush();
		bw.close();
	}

	/**
	 * Keys the result by "tipo:id". Later lines overwrite earlier ones, so the most recent rating
	 * wins: "A:5:3" then "A:5:4" give {"A:5"=4}. Any error stops reading silently and returns what
	 * was parsed so far.
	 */
	public static Map<String, Integer> readRates(Digivents context) {
		Map<String, Integer> res = new HashMap<String, Integer>();
		try {
			BufferedReader bw = new BufferedReader(new FileReader(IoUtils.buildPath(context.getApplicationData()) + "rates"));		
			String s = null;
			while((s = bw.readLine()) != null) {
				String [] aa = s.split(":");
				res.put(aa[0] + ":" + aa[1], Integer.parseInt(aa[2]));
			}
			bw.close();
		} catch (Throwable e) {	}
		return res;
	}

	/**
	 * Replaces the file contents with the encrypted buffer. encrypt closes fos, and the finally
	 * block closes it again in case encryption throws first.
	 */
	public static void saveFile(String filename, byte[] buffer) throws Exception {
		File f = new File(filename);
		if (!f.exists()) {
			Log.d("DIGIVENTS-CREATE_FILE", filename);
			f.createNewFile();
		}
		FileOutputStream fos = new FileOutputStream(f);
		try {
			encrypt(new ByteArrayInputStream(buffer), fos);
		} finally {
			fos.close();
		}
	}

	public static File saveFileToSdCard(Digivents digivents, String url) throws Exception {
		return saveFileToSdCard(digivents, url, null);
	}

	/**
	 * A URL that is already mapped returns its sd-card path without checking that the file is
	 * still there. URLs ending in ".apk" bypass the map, so they are downloaded again under a new
	 * name on every call.
	 */
	public static File saveFileToSdCard(Digivents digivents, String url, String cookie) throws Exception {
		String fileName = getMappa(digivents).get(url);
		mappa = false;
		
		if (url.toLowerCase().endsWith(".apk")) {
			fileName = null;
		}

		if (fileName == null) {
			fileName = UUID.randomUUID().toString() + urlExtension(url);

			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();

			SSLSocketFactory sslSocketFactory = createSslSocketFactory();
			if (con instanceof HttpsURLConnection) {
				((HttpsURLConnection) con).setSSLSocketFactory(sslSocketFactory);
			}

			con.setRequestMethod("GET");

			if (cookie != null && cookie.trim().length() > 0) {
				con.setRequestProperty("Cookie", cookie);
			}

			InputStream is = con.getInputStream();
			FileOutputStream out = null;
			File file;
			try {
				// mkdir creates one level, so the event folder under /sdcard must have a parent
				// that already exists.
				File dir = new File("/sdcard/" + digivents.getApplicationData().ID_EVENTO() + "/");

				if (!dir.exists()) {
					dir.mkdir();
				}

				file = new File("/sdcard/" + digivents.getApplicationData().ID_EVENTO() + "/" + fileName);
				if (!file.exists()) {
					file.createNewFile();
				}
				out = new FileOutputStream(file);
				byte[] buf = new byte[4096];
				int bb = -1; 
				while ( (bb = is.read(buf)) != -1) {
					out.write(buf, 0, bb);
				}
				out.flush();
			} finally {
				is.close();
				con.disconnect();
				if (out != null) {
					out.close();
				}
			}

			// The URL is recorded only after the whole body has been written.
			aggiornaMappa(digivents, url, fileName);
			return file;
		}
		else {
			File file = new File("/sdcard/" + digivents.getApplicationData().ID_EVENTO() + "/" + fileName);
			return file;
		}
	}
	
	/**
	 * Same flow as saveFileToSdCard, but it targets the caller's directory, sends no cookie and
	 * has no ".apk" bypass. The map stores only the name, so a cached hit is resolved against the
	 * path passed in now.
	 */
	public static File downloadFile(Digivents digivents, String url, File path) throws Exception {
		String fileName = getMappa(digivents).get(url);
		mappa = false;
		
		if (fileName == null) {
			fileName = UUID.randomUUID().toString() + urlExtension(url);

			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();

			SSLSocketFactory sslSocketFactory = createSslSocketFactory();
			if (con instanceof HttpsURLConnection) {
				((HttpsURLConnection) con).setSSLSocketFactory(sslSocketFactory);
			}
			
			con.setRequestMethod("GET");
			InputStream is = con.getInputStream();

			if (!path.exists()) {
				// mkdirs creates every missing parent directory, unlike the single mkdir used for
				// the sd card.
				path.mkdirs();
			}

			File file = new File(path, fileName);
			if (!file.exists()) {
				file.createNewFile();
			}
			FileOutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[4096];
			int bb = -1; 
			while ( (bb = is.read(buf)) != -1) {
				out.write(buf, 0, bb);
			}
			is.close();
			con.disconnect();
			out.flush();
			out.close();

			aggiornaMappa(digivents, url, fileName);
			return file;
		}
		else {
			File file = new File(path, fileName);
			return file;
		}
	}

	public static File saveFileToCacheDir(Digivents digivents, String url) throws Exception {
		return saveFileToCacheDir(digivents, url, null);
	}

	/**
	 * Cache-directory variant. Here the socket factory is created only when the connection is
	 * HTTPS.
	 */
	public static File saveFileToCacheDir(Digivents digivents, String url, String cookie) throws Exception {
		String fileName = getMappa(digivents).get(url);
		mappa = false;

		if (url.toLowerCase().endsWith(".apk")) {
			fileName = null;
		}
		
		if (fileName == null) {
			fileName = UUID.randomUUID().toString() + urlExtension(url);
			File dir = digivents.getCacheDir();

			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();

			if (con instanceof HttpsURLConnection) {
				SSLSocketFactory sslSocketFactory = createSslSocketFactory();
				((HttpsURLConnection) con).setSSLSocketFactory(sslSocketFactory);
			}

			con.setRequestMethod("GET");

			if (cookie != null && cookie.trim().length() > 0) {
				con.setRequestProperty("Cookie", cookie);
			}

			InputStream is = con.getInputStream();

			if (!dir.exists()) {
				dir.mkdirs();
			}

			File file = new File(dir, fileName);
			if (!file.exists()) {
				file.createNewFile();
			}
			FileOutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[4096];
			int bb = -1; 
			while ( (bb = is.read(buf)) != -1) {
				out.write(buf, 0, bb);
			}
			is.close();
			con.disconnect();
			out.flush();
			out.close();

			aggiornaMappa(digivents, url, fileName);
			return file;
		}
		else {
			File file = new File(digivents.getCacheDir(), fileName);
			return file;
		}
	}

	/**
	 * Uses Cipher "AES" with the provider's default mode and padding. Closing cos writes the final
	 * padded block and also closes fos; without it the last partial block would be lost. fis is
	 * closed as well, so this method owns both streams.
	 */
	public static void encrypt(InputStream fis, OutputStream fos) throws Exception {
		SecretKeySpec sks = new SecretKeySpec(KEY.getBytes(), "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, sks);

		CipherOutputStream cos = new CipherOutputStream(fos, cipher);
		byte[] d = new byte[8192];
		int b = -1;
		while ( (b = fis.read(d)) != -1) {
			cos.write(d, 0, b);
		}
		cos.flush();
		cos.close();
		fis.close();
	}

	/**
	 * Mirror of encrypt. It closes both fos and cis, and a wrong key or corrupt data shows up as
	 * an exception from read or close.
	 */
	public static void decrypt(InputStream fis, OutputStream fos) throws Exception {
		SecretKeySpec sks = new SecretKeySpec(KEY.getBytes(), "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, sks);

		CipherInputStream cis = new CipherInputStream(fis, cipher);
		byte []  d = new byte[8192];
		int b = -1;
		while ( (b = cis.read(d)) != -1) {
			fos.write(d, 0, b);
		}
		fos.flush();
		fos.close();
		cis.close();
	}

	/**
	 * Runs the login call synchronously on the calling thread. Only when the status is "ok" (in
	 * any case) is the Set-Cookie header stored as the auth cookie through the preference helper.
	 */
	public static void login(Context context) throws Exception {
		Call<ServiceResponse<String>> call = ServiceFactory.getService().login("android", "PASSWORD_PLACEHOLDER");
		Response<ServiceResponse<String>> res = call.execute();
		if (res.body().status.equalsIgnoreCase("ok")) {
			String cookies = res.headers().get("Set-Cookie");
			((Digivents) context.getApplicationContext()).getPrefHelper().authCookie(cookies);
		}
	}

	/**
	 * Reports only whether the map has an entry; it does not check that the file exists. Any error
	 * gives false.
	 */
	public static boolean isUrlInCache(Digivents digivents, String url) {
		boolean res = false;
		try {
			String fileName = getMappa(digivents).get(url);
			mappa = false;
			res = (fileName != null);
		} catch (Exception e) {	}
		return res;
	}
	
	public static byte[] readRemoteFile(Digivents digivents, String httpUrl) throws IOException {
		return readRemoteFile(digivents, httpUrl, null);
	}
	
	/**
	 * Returns an empty array when there is no network, null for a status of 400 or more, and the
	 * body bytes otherwise.
	 */
	public static byte[] readRemoteFile(Digivents digivents, String httpUrl, String postData) throws IOException {

		if (!IoUtils.isNetworkConnected(digivents)) {
			return new byte[0];
		}

		HttpURLConnection con = (HttpURLConnection) new URL(httpUrl).openConnection();
		// An error while setting the headers is only logged, and the request goes ahead without
		// those headers.
		try {
			SSLSocketFactory sslSocketFactory = createSslSocketFactory();
			if (con instanceof HttpsURLConnection) {
				((HttpsURLConnection) con).setSSLSocketFactory(sslSocketFactory);
			}
			
			// Export hosts get the stored auth cookie. The push endpoint gets the key headers and
			// a JSON content type, but only when an event is loaded.
			if (httpUrl.contains("export.eventapp.example") || httpUrl.contains("exporttest.eventapp.example")) {
				String cookie = Utility.loadUserPreference(digivents, "AUTH_COOKIE");
				con.setRequestProperty("Cookie", cookie);
			}
			else if (httpUrl.endsWith("/parse/1/push")) {
				Evento e = digivents.getApplicationData().evento();
				if (e != null) {
					con.setRequestProperty("X-Parse-Application-Id", e.getParseAppKey());
					con.setRequestProperty("X-Parse-Master-Key", e.getParseMasterKey());
					con.setRequestProperty("Content-Type", "application/json");
				}
			}
			con.setRequestProperty("Accept-Language", digivents.getApplicationData().LINGUA);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Connect timeout is 3000 ms.
		con.setConnectTimeout(3000);
		con.setDoInput(true);
		// The method depends on the URL. For example, ".../logo.PNG" lowercases to end in "png"
		// and is sent as GET. ".../api/list" is sent as POST, with a body only when postData is
		// not blank.
		if (httpUrl.toLowerCase().endsWith("png") || 
				httpUrl.toLowerCase().endsWith("jpg") ||
				httpUrl.toLowerCase().endsWith("jpeg") ||
				httpUrl.toLowerCase().endsWith("pdf") ||
				httpUrl.toLowerCase().contains("/public/")) {
			con.setRequestMethod("GET");
		} else {
			con.setRequestMethod("POST");
			
			con.setDoOutput(true);			
			if (postData != null && postData.trim().length() > 0) {
				OutputStream os = con.getOutputStream();
				OutputStreamWriter osw = new OutputStreamWriter(os);
				osw.write(postData);
				osw.flush();
				osw.close();
				os.flush();
				os.close();
			}
			
		}

		// getResponseCode sends the request. Any code below 400, 3xx included, is treated as
		// success.
		if (con.getResponseCode() < 400) {
			InputStream is = con.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int bb = -1; 
			while ( (bb = is.read(buf)) != -1) {
				out.write(buf, 0, bb);
			}
			is.close();
			return out.toByteArray();
		} else {
			return null;
		}
	}

	/**
	 * Tries the decrypted local copy first. Any failure while reading it falls back to downloading
	 * the file again.
	 */
	public static byte[] getFile(Digivents digivents, String url) throws Exception {

		Log.d("DIGIVENTS-READ", "LEGGO FILE " + url);

		String fileName = getMappa(digivents).get(url); 
		mappa = false;

		byte [] buffer = null;

		if (fileName != null) {
			try {
				Log.d("DIGIVENTS-READ", "HO IL FILE IN LOCALE");
				buffer = IoUtils.readLocalFile(digivents.getApplicationData(), fileName);
				return buffer;
			} catch (Throwable t) {
				Log.d("DIGIVENTS-READ", "ERRORE LETTURA IN LOCALE", t);		
				// ripiego sull'httpRequest
			}
		}

		Log.d("DIGIVENTS-READ", "NON HO IL FILE IN LOCALE");
		// Remote content is stored under a random name with no extension, encrypted by saveFile.
		fileName = UUID.randomUUID().toString();
		buffer = readRemoteFile(digivents, url);
		// An offline call returns an empty array, which is neither saved nor mapped.
		if (buffer != null && buffer.length > 0) {
			saveFile(IoUtils.buildPath(digivents.getApplicationData()) + fileName, buffer);
			IoUtils.aggiornaMappa(digivents, url, fileName);

			String urlS = url.substring(0, url.lastIndexOf('.')) + "_s" + url.substring(url.lastIndexOf('.'));
			IoUtils.aggiornaMappa(digivents, urlS, fileName);
		}
		Log.d("DIGIVENTS-READ", "FILE " + (buffer != null && buffer.length > 0 ? "OK" : "KO"));

		return buffer;

	}

	/**
	 * Stores the response bytes as received, unlike saveFile, which encrypts them. readLocalFile
	 * decrypts, so it is not the way to read these files.
	 */
	public static void saveFileNoCrypt(Digivents digivents, String url) throws Exception {

		String fileName = getMappa(digivents).get(url);
		mappa = false;

		if (fileName == null) {
			fileName = UUID.randomUUID().toString();
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod("GET");
			String cookie = Utility.loadUserPreference(digivents, "AUTH_COOKIE");
			con.setRequestProperty("Cookie", cookie);
			InputStream is = con.getInputStream();

			File f = new File(IoUtils.buildPath(digivents.getApplicationData()) + fileName);
			if (!f.exists()) {
				f.createNewFile();
			}
			FileOutputStream out = new FileOutputStream(f);
			byte[] buf = new byte[4096];
			int bb = -1; 
			while ( (bb = is.read(buf)) != -1) {
				out.write(buf, 0, bb);
			}			
			is.close();
			out.flush();
			out.close();  	

			IoUtils.aggiornaMappa(digivents, url, fileName);
		}
	}

	/**
	 * Streams the response through encrypt straight into the file. encrypt closes both streams,
	 * and the mapping is recorded only after it returns.
	 */
	public static void saveFile(Digivents digivents, String url) throws Exception {

		String fileName = getMappa(digivents).get(url); 
		mappa = false;

		if (fileName == null) {
			fileName = UUID.randomUUID().toString();
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod("GET");
			String cookie = Utility.loadUserPreference(digivents, "AUTH_COOKIE");
			con.setRequestProperty("Cookie", cookie);
			InputStream is = con.getInputStream();

			File f = new File(IoUtils.buildPath(digivents.getApplicationData()) + fileName);
			if (!f.exists()) {
				f.createNewFile();
			}
			FileOutputStream out = new FileOutputStream(f);
			IoUtils.encrypt(is, out);
			IoUtils.aggiornaMappa(digivents, url, fileName);
		}
	}


	/**
	 * Deletes any existing local copy, then always downloads a fresh one under a new random name.
	 */
	public static byte[] getFileNoCache(Digivents digivents, String url) throws Exception {
		String fileName = getMappa(digivents).get(url); 
		mappa = false;

		if (fileName != null) {
			File f = new File(IoUtils.buildPath(digivents.getApplicationData()) + fileName);
			f.delete();	
		}

		fileName = UUID.randomUUID().toString();
		byte [] buffer = readRemoteFile(digivents, url);
		if (buffer != null && buffer.length > 0) {
			IoUtils.saveFile(IoUtils.buildPath(digivents.getApplicationData()) + fileName, buffer);
			IoUtils.aggiornaMappa(digivents, url, fileName);
		}
		return buffer;
	}

	/**
	 * The method is synchronized, and it also spins on mappa; the caller holds the flag when this
	 * returns. The map is loaded from "files" only once. An unreadable file is deleted and
	 * replaced by an empty map. The outer catch clears the flag before rethrowing, because the
	 * caller will not reach its own reset.
	 */
	private synchronized static HashMap<String, String> getMappa(Digivents digivents) throws IOException {
		while (mappa) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		mappa = true;
		try {
			if (files == null) { 	
				File f = new File(IoUtils.buildPath(digivents.getApplicationData()) + "files");
				if (f.exists()) {		
					try { 	
						FileInputStream fis = new FileInputStream(f);
						ObjectInputStream ois = new ObjectInputStream(fis);
						files = (HashMap<String, String>) ois.readObject();
						ois.close();
					} catch (Exception e) {
						f.delete();
						files = new HashMap<String, String>();   
					}
				} else {
					files = new HashMap<String, String>();					
				}
			}	
			return files;
		} catch (Exception e) {
			mappa = false;
			throw new IOException(e.toString());
		}
	}

	/**
	 * Empties the map and deletes its file without taking the flag. The cached data files
	 * themselves stay on disk.
	 */
	public static void clearCache(Digivents digivents) {
		files = new HashMap<String, String>();
		File f = new File(IoUtils.buildPath(digivents.getApplicationData()) + "files");
		if (f.exists()) {
			f.delete();
		}
	}

	@SuppressWarnings("unchecked")
	private static void aggiornaMappa(Digivents digivents, String url, String fileName) throws IOException {
		getMappa(digivents).put(url, fileName);     

		// The flag must be released before the second getMappa call below, which would otherwise
		// wait forever on itself.
		mappa = false;

		// Rewrites the whole serialized map on every update, replacing the previous "files"
		// contents.
		FileOutputStream fos = new FileOutputStream(IoUtils.buildPath(digivents.getApplicationData()) + "files");
		try {
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(getMappa(digivents));
			oos.flush();
			fos.flush();
			oos.close();
			fos.close();
		} finally {
			// Releases the flag taken by the second getMappa call, even when writing fails.
			mappa = false;
		}
	}

	/**
	 * True when the map holds at least one entry. The flag is reset even after an error.
	 */
	public static boolean isLocalCacheBuilded(Digivents digivents) {
		boolean res = false;
		try {
			if (getMappa(digivents).size() > 0) {
				res = true;
			} else {
				res = false;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		mappa = false;
		return res;
	}

	public static void checkInternetConnection(Context context) throws InternetConnectionException {
		if (!IoUtils.isNetworkConnected(context)) {
			throw new InternetConnectionException(context.getString(R.string.download_error));		
		}
	}

	/**
	 * True only when there is an active network and it reports itself connected.
	 */
	public static boolean isNetworkConnected(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return (info != null && info.isConnected());
	}

	/**
	 * An unmapped URL gives the event path followed by the text "null" (Java string
	 * concatenation), not a null result.
	 */
	public static String getFileName(Digivents digivents, String url) throws Exception {
		String res = IoUtils.buildPath(digivents.getApplicationData()) + getMappa(digivents).get(url);
		mappa = false;
		return res;
	}

	/**
	 * Makes the next getMappa read the map again from the current event directory.
	 */
	public static void init() {
		files = null;
	}

	/**
	 * Location of index.html inside the folder that unzipAndSave fills when called with this id.
	 */
	public static String getWebArchivePath(Digivents context, long idContenuto) {
		return IoUtils.buildPath(context.getApplicationData()) + idContenuto + "/index.html";
	}

	/**
	 * Relative zip paths are prefixed with BASE_URL. Entries are extracted into the event path
	 * plus id, and entries that resolve outside that folder are skipped. IO errors are only
	 * logged, so extraction may stop partway.
	 */
	public static void unzipAndSave(Digivents context, String id, String zip) throws MalformedURLException, ProtocolException {
		if (!zip.startsWith("http")) {
			zip = ApplicationData_V2.BASE_URL + zip;
		}
		final String basePath = IoUtils.buildPath(context.getApplicationData()) + id + "/";
		File dir = new File(basePath);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		HttpURLConnection con = null;
		ZipInputStream zs = null;
		try {
			con = (HttpURLConnection) new URL(zip).openConnection();
			con.setRequestMethod("GET");
			String cookie = Utility.loadUserPreference(context, "AUTH_COOKIE");
			con.setRequestProperty("Cookie", cookie);

			InputStream is = con.getInputStream();
			zs = new ZipInputStream(is);
			for (ZipEntry ze = zs.getNextEntry(); ze != null; ze = zs.getNextEntry()) {
				File f = resolveZipEntry(dir, basePath + ze.getName());
				if (f == null) {
					continue;
				}
				if (ze.isDirectory()) {
					if (!f.exists()) {
						f.mkdirs();
					}
				} else {
					if (!f.exists()) {
						f.createNewFile();
					}
					FileOutputStream fos = new FileOutputStream(f);
					byte [] buf = new byte[4096];
					// zs.read returns -1 at the end of the current entry, which ends this copy
					// before the next getNextEntry.
					for (int count = zs.read(buf); count > 0; count = zs.read(buf)) {
						fos.write(buf, 0, count);
					}
					fos.flush();
					fos.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (zs != null) {
				try {
					zs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (con != null) {
				con.disconnect();
			}
		}
	}

	/**
	 * Takes the last path segment and returns it from its last dot, dot included, or "" when there
	 * is none. "/docs/report.v2.pdf" gives ".pdf" and "/docs/readme" gives "". getPath excludes
	 * the query string.
	 */
	private static String urlExtension(String url) throws MalformedURLException {
		String name = new URL(url).getPath();
		name = name.substring(name.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot >= 0 ? name.substring(dot) : "";
	}

	/**
	 * Both sides are compared canonically, with a separator appended to the base so a sibling
	 * folder cannot match. Dir "/x/5" and entry "../5b/f" resolve to "/x/5b/f", which does not
	 * start with "/x/5/", so the entry gives null.
	 */
	private static File resolveZipEntry(File dir, String entryPath) throws IOException {
		File f = new File(entryPath);
		String base = dir.getCanonicalPath() + File.separator;
		if (!f.getCanonicalPath().startsWith(base)) {
			return null;
		}
		return f;
	}

	// %d is the event id
	public static String GAMIFICATION_URL = "https://%dgamification.eventapp.example/";

	/**
	 * Runs on a new thread, and the callback is invoked on that thread. A null filter accepts any
	 * code. Otherwise the code must equal the filter or contain it, ignoring case: filter "abc"
	 * accepts "XYZ-ABC-1". Success means the response is exactly "1", and any exception goes to
	 * notifyError.
	 */
	public static void sendGamificationQRCode(final Digivents digivents, final String filter, final String qrCode, final AsyncCallback<Boolean> callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
                try {

                    if (filter == null || qrCode.equalsIgnoreCase(filter)
                            || qrCode.toUpperCase().contains(filter.toUpperCase())) {
                        String url = String.format(GAMIFICATION_URL, digivents.getApplicationData().ID_EVENTO()) + "QRRead.ashx?" +
                                "IdUser=" + digivents.getApplicationData().ID_USER() + "&" +
                                "IdEvento=" + digivents.getApplicationData().ID_EVENTO() + "&" +
                                "QR=" + URLEncoder.encode(qrCode, "UTF-8") + "&" +
                                "DIGIVENTS_LOGGED_USER=" + digivents.getApplicationData().USER();

                        String response = Utility.sendRequestGet(url);

                        callback.notifyComplete(response.equals("1"));
                    } else {
                        callback.notifyComplete(false);
                    }
                }
                catch (Exception e) {
                    callback.notifyError(e);
                }
			}
		}).start();
	}

    /**
     * Builds a new TLS context on every call. Null key managers mean no client certificate is
     * offered.
     */
    public static SSLSocketFactory createSslSocketFactory() throws Exception {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // default trust managers: server certificates are validated
        sslContext.init(null, null, new SecureRandom());

        return sslContext.getSocketFactory();
    }
}
